/*
 * Shows the end-of-battle scoreboard for one team at a time, with red and blue tab buttons that
 * switch which team's four player rows are displayed. setResult turns on the win or lose message
 * and shows the given team. settingTab then reads players and scores from the
 * PetroneBattleController singleton, fills the rows and ranks each player within the team. Until
 * setResult is called, showMessage stays false, the message line is empty, and the close button
 * sends a landing command to the drone instead of notifying the result listener.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.kr.welletia.common.controller.DroneController;
import co.kr.welletia.common.controller.PetroneBattleController;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.petrone.R;

public class ViewBattleResult extends FrameLayout
{
    /**
     * Rows for team slots 0 to 3, refilled on every tab change.
     */
    ViewBattleResultMemeber[] members = new ViewBattleResultMemeber[4];
    TextView txtWinner;
    Button btnRed;
    Button btnBlue;
    Button btnClose;

    iPetroneBattleResultListener resultListener;
    private boolean isRedTeam;
    /**
     * Compared with the shown tab's flag: the message reads as a win when the two are equal.
     */
    private boolean winner;
    /**
     * False from initView until setResult is called. It decides both the message text and what the
     * close button does.
     */
    private boolean showMessage;

    public ViewBattleResult(Context context)
    {
        super(context);
        initView();
    }

    public ViewBattleResult(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public ViewBattleResult(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView()
    {
        inflate(getContext(), R.layout.view_battle_result, this);

        members[0] = (ViewBattleResultMemeber) findViewById(R.id.result_member1);
        members[1] = (ViewBattleResultMemeber) findViewById(R.id.result_member2);
        members[2] = (ViewBattleResultMemeber) findViewById(R.id.result_member3);
        members[3] = (ViewBattleResultMemeber) findViewById(R.id.result_member4);
        txtWinner = (TextView) findViewById(R.id.text_winner);

        btnRed = (Button) findViewById(R.id.btn_redteam);
        btnBlue = (Button) findViewById(R.id.btn_blueteam);
        btnRed.setOnTouchListener(mButtonListener);
        btnBlue.setOnTouchListener(mButtonListener);

        btnClose = (Button) findViewById(R.id.btn_result_close);
        btnClose.setOnTouchListener(mButtonListener);

        showMessage = false;
    }

    /**
     * With winner true, the red tab reads "Winner!!!" and the blue tab reads "Lose."; with winner
     * false it is the reverse. The tab shown first is the one passed as isRedTeam.
     */
    public void setResult(boolean isRedTeam, boolean winner)
    {
        showMessage = true;
        btnClose.setText("Close");
        this.isRedTeam = isRedTeam;
        this.winner = winner;
        settingTab(isRedTeam);
    }

    /**
     * Redraws the message and all four rows for the chosen team, and selects the matching tab
     * button while deselecting the other.
     */
    private void settingTab(boolean redTab)
    {
        if (showMessage)
        {
            if (redTab != winner)
                txtWinner.setText("Lose.");
            else txtWinner.setText("Winner!!!");
        }
        else
        {
            txtWinner.setText("");
        }

        // A rank of 0 marks a slot with no player (null, or UID not above 0), and the loop below
        // shows it as empty rank text.
        int[] ranks = {0, 0, 0, 0};
        if (redTab)
        {
            btnRed.setSelected(true);
            btnBlue.setSelected(false);

            for (int i = 0; i < 4; i++)
            {
                BattlePlayer player = PetroneBattleController.getInstance().getPlayerWithIndex(true, i);
                // Ties share a rank because only strictly higher scores count: scores 50, 50, 20
                // give ranks 1, 1, 3.
                if (player != null && player.getUID() > 0)
                {
                    members[i].setPlayer(player);
                    ranks[i] = 1;
                    // Rank is 1 plus the number of the team's slots with a higher score; scores
                    // 30, 50, 40 give ranks 3, 1, 2 (an empty slot holds score 0). Every slot of
                    // the team array must be non-null here.
                    for (int j = 0; j < 4; j++)
                    {
                        if (player.getScore() < PetroneBattleController.getInstance().redteam[j].getScore())
                        {
                            ranks[i]++;
                        }
                    }
                }
                else
                {
                    members[i].setPlayer(null);
                }
            }
        }
        else
        {
            // Same steps as the red branch, reading the blue team array both for the players and
            // for the scores they are compared with.
            btnRed.setSelected(false);
            btnBlue.setSelected(true);

            for (int i = 0; i < 4; i++)
            {
                BattlePlayer player = PetroneBattleController.getInstance().getPlayerWithIndex(false, i);
                if (player != null && player.getUID() > 0)
                {
                    members[i].setPlayer(player);
                    ranks[i] = 1;
                    for (int j = 0; j < 4; j++)
                    {
                        if (player.getScore() < PetroneBattleController.getInstance().blueteam[j].getScore())
                        {
                            ranks[i]++;
                        }
                    }
                }
                else
                {
                    members[i].setPlayer(null);
                }
            }
        }

        // The rank text is written directly on the row's view rather than through its setRank.
        for (int i = 0; i < 4; i++)
        {
            if (ranks[i] > 0)
            {
                members[i].txtRank.setText(String.format("%d", ranks[i]));
            }
            else members[i].txtRank.setText("");
        }
    }


    /**
     * A press marks the view hovered. Only a release inside the button's bounds acts, and every
     * event is consumed by returning true.
     */
    public OnTouchListener mButtonListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (v != null)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    v.setHovered(true);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    v.setHovered(false);

                    if (event.getX() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() >= 0 && event.getY() < v.getBottom() - v.getTop())
                    {
                        switch (v.getId())
                        {
                            case R.id.btn_result_close:
                                // After setResult this closes the result through the listener.
                                // Before it, the button instead lands the drone, and no sound
                                // plays.
                                if (showMessage)
                                {
                                    PetroneSoundManager.getInstance().playCancel();

                                    if (resultListener != null)
                                    {
                                        resultListener.pressClose();
                                    }
                                }
                                else
                                {
                                    DroneController.getInstance().sendLanding();
                                }

                                break;


                            // Switching tabs keeps the message on, so the text is recomputed
                            // against winner for the newly shown team.
                            case R.id.btn_blueteam:
                                PetroneSoundManager.getInstance().playMenu();

                                settingTab(false);
                                break;

                            case R.id.btn_redteam:
                                PetroneSoundManager.getInstance().playMenu();

                                settingTab(true);
                                break;
                        }
                    }
                }
            }

            return true;
        }
    };

    public void setResultListener(iPetroneBattleResultListener listener)
    {
        resultListener = listener;
    }
}
