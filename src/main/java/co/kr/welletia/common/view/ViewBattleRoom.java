/*
 * Runs the battle waiting room: two columns of four member slots, red and blue team buttons, a
 * ready/start button, the local player's stats, an item inventory panel and a character picker.
 * Room and player data come from the PetroneBattleController singleton and are read when the owner
 * calls onUpdateRoominfo and onUpdateMyinfo. onUpdateRoominfo also counts occupied and ready
 * slots, and onUpdateMyinfo uses those counts to decide whether the master may start. Button
 * presses go back to the controller as team change, ready or start requests. The ready button's
 * look changes only when onUpdateReady or onUpdateMasterReady is called.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.kr.welletia.common.controller.BattleItemInfo;
import co.kr.welletia.common.controller.PetroneBattleController;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.petrone.R;

public class ViewBattleRoom extends FrameLayout implements iBattleLobbyListener
{
    /**
     * The bottom bar whose inventory and character presses come back here through the
     * iBattleLobbyListener methods.
     */
    ViewBattleLobbyBottom battleBottom;
    ViewItemInventory inventory;
    ViewPetroneSelectCharacter selectCharacter;
    TextView textRoomID;
    ViewBattleRoomMember[] redMember = new ViewBattleRoomMember[4];
    ViewBattleRoomMember[] blueMember = new ViewBattleRoomMember[4];
    Button btnRed;
    Button btnBlue;
    Button btnReady;
    TextView textName;
    TextView textLevel;
    TextView textAtk;
    TextView textDef;
    TextView textTP;
    TextView textHP;

    /**
     * Told to show progress after a team change or start request. It may be null, in which case no
     * progress is started.
     */
    private iPetroneProgressListener progressListener;

    public ViewBattleRoom(Context context)
    {
        super(context);
        initView();
    }

    public ViewBattleRoom(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public ViewBattleRoom(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView()
    {
        inflate(getContext(), R.layout.view_battle_room, this);
        redMember[0] = (ViewBattleRoomMember) findViewById(R.id.battle_red1);
        redMember[1] = (ViewBattleRoomMember) findViewById(R.id.battle_red2);
        redMember[2] = (ViewBattleRoomMember) findViewById(R.id.battle_red3);
        redMember[3] = (ViewBattleRoomMember) findViewById(R.id.battle_red4);
        blueMember[0] = (ViewBattleRoomMember) findViewById(R.id.battle_blue1);
        blueMember[1] = (ViewBattleRoomMember) findViewById(R.id.battle_blue2);
        blueMember[2] = (ViewBattleRoomMember) findViewById(R.id.battle_blue3);
        blueMember[3] = (ViewBattleRoomMember) findViewById(R.id.battle_blue4);

        for (int i = 0; i < 4; i++)
        {
            // Each slot view is told its side once; later room updates only change the player UID
            // it shows.
            redMember[i].setTeam(true);
            blueMember[i].setTeam(false);
        }

        textRoomID = (TextView) findViewById(R.id.text_battle_roomid);

        battleBottom = (ViewBattleLobbyBottom) findViewById(R.id.battle_room_bottom);
        // Registers this view so the bar's presses reach onInventoryClicked and
        // onCharacterClicked.
        battleBottom.setBattleLobbyListener(this);

        btnRed = (Button) findViewById(R.id.btn_redteam);
        btnBlue = (Button) findViewById(R.id.btn_blueteam);
        btnReady = (Button) findViewById(R.id.btn_ready);
        // Red starts as the selected team, and the team buttons ignore a press on the team already
        // selected.
        btnRed.setSelected(true);
        btnRed.setOnTouchListener(mTouchListener);
        btnBlue.setOnTouchListener(mTouchListener);
        btnReady.setOnTouchListener(mTouchListener);

        textName = (TextView) findViewById(R.id.text_name);
        textLevel = (TextView) findViewById(R.id.text_level);
        textAtk = (TextView) findViewById(R.id.text_attack);
        textDef = (TextView) findViewById(R.id.text_defense);
        textTP = (TextView) findViewById(R.id.text_tp);
        textHP = (TextView) findViewById(R.id.text_hp);
        inventory = (ViewItemInventory) findViewById(R.id.battleonline_inventory);

        // The picker is built in code and added after the inflated children. It therefore fills
        // this frame and is drawn above them when visible.
        selectCharacter = new ViewPetroneSelectCharacter(getContext());
        addView(selectCharacter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Reflects the player's own ready state, where selected means ready. While selected, the next
     * press of the button becomes a cancel request, and the team buttons, inventory and character
     * picker are locked.
     */
    public void onUpdateReady(boolean isReady)
    {
        if (isReady)
        {
            btnReady.setSelected(true);
            btnReady.setText("CANCEL");
            btnReady.setTextColor(Color.RED);
        }
        else
        {
            btnReady.setSelected(false);
            btnReady.setText("READY");
            btnReady.setTextColor(Color.WHITE);
        }
    }

    /**
     * For the master, START enables the button and WAITING disables and greys it. The true branch
     * leaves the text colour as it was.
     */
    public void onUpdateMasterReady(boolean isReady)
    {
        if (isReady)
        {
            btnReady.setEnabled(true);
            btnReady.setText("START");
        }
        else
        {
            btnReady.setEnabled(false);
            btnReady.setText("WAITING");
            btnReady.setTextColor(0xffaaaaaa);
        }
    }

    /**
     * Set when the room master's UID equals the player's own UID in onUpdateMyinfo. When set, the
     * ready button sends a start request.
     */
    private boolean isMaster = false;

    /**
     * Created with no Looper argument, so it runs posted work on the thread that constructed this
     * view.
     */
    final Handler handler = new Handler();

    /**
     * Counts from the most recent onUpdateRoominfo: ready players and occupied slots (UID above 0)
     * across both teams.
     */
    int readyCounter = 0;
    int totalCounter = 0;

    /**
     * Fills the stats on the handler's thread, so it can be called from another thread. The start
     * check uses the counters from the last onUpdateRoominfo, so room info should be updated first
     * for the check to be current.
     */
    public void onUpdateMyinfo()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                textName.setText(PetroneBattleController.getInstance().myinfo.getNickname());
                textLevel.setText(String.format("Lv.%d", PetroneBattleController.getInstance().myinfo.getLevel()));
                textAtk.setText(String.format("%d", PetroneBattleController.getInstance().myinfo.getATK()));
                textDef.setText(String.format("%d", PetroneBattleController.getInstance().myinfo.getDEF()));
                textTP.setText(String.format("%d", PetroneBattleController.getInstance().myinfo.getTP()));
                textHP.setText(String.format("%d", PetroneBattleController.getInstance().myinfo.getHP()));

                if (PetroneBattleController.getInstance().master == PetroneBattleController.getInstance().myinfo.getUID())
                {
                    isMaster = true;

                    // Start needs at least two players with every player but one ready. With 3
                    // players and 2 ready, 2 + 1 == 3 enables START; with 3 players and 1 ready it
                    // shows WAITING.
                    if (totalCounter > 1 && readyCounter + 1 == totalCounter)
                    {
                        onUpdateMasterReady(true);
                    }
                    else
                    {
                        onUpdateMasterReady(false);
                    }
                }
            }
        });
    }

    /**
     * Unlike onUpdateMyinfo, this touches the views directly, so it must run on the thread that
     * owns them. A null team slot is skipped and its member view keeps what it showed. A slot with
     * UID 0 or less is still passed to its member view but adds nothing to either counter.
     */
    public void onUpdateRoominfo()
    {
        textRoomID.setText(String.format("%d", PetroneBattleController.getInstance().roomid));
        // Both counters restart from zero on each call, so they describe only the latest room
        // data.
        readyCounter = 0;
        totalCounter = 0;

        for (int i = 0; i < 4; i++)
        {
            if (PetroneBattleController.getInstance().redteam[i] != null)
            {
                if (PetroneBattleController.getInstance().redteam[i].getUID() > 0)
                {
                    if (PetroneBattleController.getInstance().redteam[i].getReady())
                    {
                        readyCounter++;
                    }
                    if (PetroneBattleController.getInstance().redteam[i].getUID() > 0)
                    {
                        totalCounter++;
                    }
                }

                redMember[i].setPlayer(PetroneBattleController.getInstance().redteam[i].getUID());
            }

            if (PetroneBattleController.getInstance().blueteam[i] != null)
            {
                if (PetroneBattleController.getInstance().blueteam[i].getUID() > 0)
                {
                    if (PetroneBattleController.getInstance().blueteam[i].getReady())
                    {
                        readyCounter++;
                    }

                    if (PetroneBattleController.getInstance().blueteam[i].getUID() > 0)
                    {
                        totalCounter++;
                    }
                }

                blueMember[i].setPlayer(PetroneBattleController.getInstance().blueteam[i].getUID());
            }
        }
    }

    public OnTouchListener mTouchListener = new OnTouchListener()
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

                    // Only a release inside the button acts, and the menu sound then plays even
                    // when the request below is refused.
                    if (event.getX() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() >= 0 && event.getY() < v.getBottom() - v.getTop())
                    {
                        PetroneSoundManager.getInstance().playMenu();

                        switch (v.getId())
                        {
                            case R.id.btn_redteam:
                                // A team change is refused while ready, or when that team is
                                // already selected. The buttons are switched here before the
                                // controller call, not in response to a reply.
                                if (!btnReady.isSelected() && !btnRed.isSelected())
                                {
                                    btnRed.setSelected(true);
                                    btnBlue.setSelected(false);
                                    PetroneBattleController.getInstance().onChangeTeam(true);
                                    if (progressListener != null)
                                    {
                                        progressListener.onStartProgress();
                                    }
                                }
                                break;

                            case R.id.btn_blueteam:
                                if (!btnReady.isSelected() && !btnBlue.isSelected())
                                {
                                    btnRed.setSelected(false);
                                    btnBlue.setSelected(true);
                                    PetroneBattleController.getInstance().onChangeTeam(false);
                                    if (progressListener != null)
                                    {
                                        progressListener.onStartProgress();
                                    }
                                }
                                break;

                            // The master sends a start request. Others send the opposite of the
                            // current ready state, and the button's look is left to a later
                            // onUpdateReady call.
                            case R.id.btn_ready:
                                if (isMaster)
                                {
                                    PetroneBattleController.getInstance().onStartBattle();
                                    if (progressListener != null)
                                    {
                                        progressListener.onStartProgress();
                                    }
                                }
                                else
                                {
                                    PetroneBattleController.getInstance().onReadyBattle(!btnReady.isSelected());
                                }
                                break;
                        }
                    }
                }
            }

            return true;
        }
    };

    /**
     * Sets the bottom bar's item icons and hides the inventory panel.
     */
    public void initItems(BattleItemInfo[] arrays)
    {
        battleBottom.initItems(arrays);

        inventory.setVisibility(INVISIBLE);
    }

    /**
     * Neither panel opens while the player is ready.
     */
    @Override
    public void onInventoryClicked()
    {
        if (!btnReady.isSelected())
        {
            inventory.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onCharacterClicked()
    {
        if (!btnReady.isSelected())
        {
            selectCharacter.setVisibility(VISIBLE);
        }
    }

    /**
     * Hides the character picker; no other code in this class hides it.
     */
    public void onSelectInvisible()
    {
        selectCharacter.setVisibility(INVISIBLE);
    }

    /**
     * These setters pass the listener straight to the child panel, and this view keeps no
     * reference to it.
     */
    public void setCharacterSelectListener(iPetroneCharacterSelectListener listener)
    {
        selectCharacter.setCharacterSelectListener(listener);
    }

    public void SetPetroneInventoryListener(iPetroneInventoryListener listener)
    {
        inventory.SetPetroneInventoryListener(listener);
    }

    public void setProgressListener(iPetroneProgressListener listener)
    {
        progressListener = listener;
    }
}
