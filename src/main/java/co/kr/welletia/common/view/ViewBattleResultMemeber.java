/*
 * One scoreboard row showing a player's name, score, kill count and rank, inflated from its layout
 * by every constructor. setPlayer fills or blanks the first three; the rank is set separately,
 * either through setRank or by writing txtRank directly.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.kr.welletia.petrone.R;

public class ViewBattleResultMemeber extends LinearLayout
{
    TextView txtname;
    TextView txtScore;
    TextView txtKill;
    TextView txtRank;

    public ViewBattleResultMemeber(Context context)
    {
        super(context);
        initView();
    }

    public ViewBattleResultMemeber(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public ViewBattleResultMemeber(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView()
    {
        inflate(getContext(), R.layout.view_battle_result_member, this);

        txtname = (TextView) findViewById(R.id.result_name);
        txtScore = (TextView) findViewById(R.id.result_score);
        txtKill = (TextView) findViewById(R.id.result_kill);
        txtRank = (TextView) findViewById(R.id.result_rank);
    }

    /**
     * A null player clears the name, score and kill texts but leaves the rank text as it was.
     */
    public void setPlayer(BattlePlayer player)
    {
        if (player != null)
        {
            txtname.setText(player.getNickname());
            txtScore.setText(String.format("%d", player.getScore()));
            txtKill.setText(String.format("%d", player.getKill()));
        }
        else
        {
            txtname.setText("");
            txtScore.setText("");
            txtKill.setText("");
        }
    }

    public void setRank(int rank)
    {
        txtRank.setText(String.format("%d", rank));
    }
}
