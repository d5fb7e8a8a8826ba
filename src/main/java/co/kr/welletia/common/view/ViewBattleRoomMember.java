/*
 * Shows one seat in a battle room: a character picture, a "name Lv.n" label and a badge reading
 * MASTER, READY or nothing, all outlined in red or blue by team. setTeam picks the outline.
 * setPlayer then records the user id, notes whether that id is the battle controller's master, and
 * posts the drawing to the view's handler. The posted work pulls nickname, level, ready flag and
 * character code from PetroneBattleController and passes them through setNickname and setReady. A
 * non-positive id instead posts work that empties the seat.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.kr.welletia.common.controller.PetroneBattleController;
import co.kr.welletia.petrone.R;

public class ViewBattleRoomMember extends FrameLayout {
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the view; work posted from setPlayer runs there after the current call returns.
     */
    final Handler handler = new Handler();
    ImageView character;
    TextView nickname;
    TextView ready;
    boolean isRedTeam;
    /**
     * Assigned only in setPlayer and read by setReady, so the MASTER badge depends on setPlayer
     * having run for the controller's current master id.
     */
    boolean isMaster;
    /**
     * Zero or below marks an empty seat; see setPlayer.
     */
    int uid = 0;

    public ViewBattleRoomMember(Context context) {
        super(context);

        initView();
    }

    public ViewBattleRoomMember(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public ViewBattleRoomMember(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_battle_room_member, this);

        character = (ImageView) findViewById(R.id.battle_character);
        nickname = (TextView) findViewById(R.id.battle_text);
        ready = (TextView) findViewById(R.id.battle_ready);
    }

    /**
     * Only swaps the outline drawables. The runnables posted by setPlayer read isRedTeam when they
     * run, so the team must be set by then for their colors to match.
     */
    public void setTeam(boolean redTeam) {
        isRedTeam = redTeam;
        if (isRedTeam) {
            character.setBackgroundResource(R.drawable.red_line);
            nickname.setBackgroundResource(R.drawable.red_line);
            ready.setBackgroundResource(R.drawable.red_line);
        } else {
            character.setBackgroundResource(R.drawable.blue_line);
            nickname.setBackgroundResource(R.drawable.blue_line);
            ready.setBackgroundResource(R.drawable.blue_line);
        }
    }

    public void setPlayer(int userid) {
        uid = userid;

        // A positive id fills the seat; 0 or a negative id takes the clearing branch below.
        if (userid > 0) {
            if (PetroneBattleController.getInstance().master == userid)
                isMaster = true;
            else
                isMaster = false;

            this.handler.post(new Runnable() {

                @Override
                public void run() {
                    // Reads the uid field rather than the method argument, so if setPlayer is
                    // called twice before the first post runs, both runs render the latest player.
                    BattlePlayer player = PetroneBattleController.getInstance().getPlayerInfo(uid);
                    setNickname(player.getNickname(), player.getLevel());
                    setReady(player.getReady());

                    // Character codes 1, 2 and 3 select a drawable; any other value leaves the
                    // previous image in place.
                    switch (player.getCharacter()) {
                        case 1:
                            character.setImageResource(R.drawable.character_tiger);
                            break;
                        case 2:
                            character.setImageResource(R.drawable.character_rhino);
                            break;
                        case 3:
                            character.setImageResource(R.drawable.character_wolf);
                            break;
                        default:
                            break;
                    }
                    character.invalidate();
                }
            });
        } else {
            this.handler.post(new Runnable() {

                @Override
                public void run() {
                    // Blanks the text and image and restores the team outline on the character and
                    // the badge; the nickname background keeps whatever setTeam last set.
                    nickname.setText("");
                    character.setImageResource(0);
                    ready.setText("");
                    if (isRedTeam) {
                        // ARGB with alpha zero, so the color is fully transparent.
                        ready.setBackgroundColor(0x00FFFFFF);
                        character.setBackgroundResource(R.drawable.red_line);
                        ready.setBackgroundResource(R.drawable.red_line);
                    } else {
                        character.setBackgroundResource(R.drawable.blue_line);
                        ready.setBackgroundColor(0x00FFFFFF);
                        ready.setBackgroundResource(R.drawable.blue_line);
                    }
                }
            });
        }
    }

    public void setNickname(String nickname, int level) {
        // For example "Ace" at level 7 becomes "Ace Lv.7".
        this.nickname.setText(String.format("%s Lv.%d", nickname, level));
    }

    public void setReady(boolean is_ready) {
        // Master status outranks the ready flag: the master shows MASTER on a solid team color
        // whatever is_ready says.
        if (isMaster) {
            ready.setText("MASTER");
            if (isRedTeam) {
                ready.setBackgroundColor(Color.RED);
            } else {
                ready.setBackgroundColor(Color.BLUE);
            }
        } else {
            if (is_ready) {
                ready.setText("READY");
                if (isRedTeam) {
                    ready.setBackgroundColor(Color.RED);
                } else {
                    ready.setBackgroundColor(Color.BLUE);
                }

            } else {
                ready.setText("");
                if (isRedTeam) {
                    ready.setBackgroundColor(0x00FFFFFF);
                    ready.setBackgroundResource(R.drawable.red_line);
                } else {
                    ready.setBackgroundColor(0x00FFFFFF);
                    ready.setBackgroundResource(R.drawable.blue_line);
                }
            }
        }
    }
}
