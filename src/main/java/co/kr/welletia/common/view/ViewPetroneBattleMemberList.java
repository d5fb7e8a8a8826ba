/*
 * Shows two four-slot team panels, red and blue, made of PetroneMemberInfo views taken from the
 * inflated layout. Every slot gets a maximum of 300, a team-specific status image and a starting
 * value of 300, so all members begin full. onUpdateRoominfo takes both teams' player arrays and
 * requests a redraw.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import co.kr.welletia.petrone.R;

public class ViewPetroneBattleMemberList extends FrameLayout {

	/**
	 * Index 0 to 3 holds the layout's red1 to red4 slots, and blue follows the same order.
	 */
	PetroneMemberInfo[] red = new PetroneMemberInfo[4];
	PetroneMemberInfo[] blue = new PetroneMemberInfo[4];

	public ViewPetroneBattleMemberList(Context context) {
		super(context);
		initView();
	}

	public ViewPetroneBattleMemberList(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ViewPetroneBattleMemberList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView(){
		inflate(getContext(), R.layout.petrone_battle_memberlist, this);

		red[0] = (PetroneMemberInfo) findViewById(R.id.battle_member_red1);
		red[1] = (PetroneMemberInfo) findViewById(R.id.battle_member_red2);
		red[2] = (PetroneMemberInfo) findViewById(R.id.battle_member_red3);
		red[3] = (PetroneMemberInfo) findViewById(R.id.battle_member_red4);

		blue[0] = (PetroneMemberInfo) findViewById(R.id.battle_member_blue1);
		blue[1] = (PetroneMemberInfo) findViewById(R.id.battle_member_blue2);
		blue[2] = (PetroneMemberInfo) findViewById(R.id.battle_member_blue3);
		blue[3] = (PetroneMemberInfo) findViewById(R.id.battle_member_blue4);

		// The maximum is set before the value, so the value of 300 below fills each slot
		// completely.
		red[0].setMax(300);
		red[1].setMax(300);
		red[2].setMax(300);
		red[3].setMax(300);

		blue[0].setMax(300);
		blue[1].setMax(300);
		blue[2].setMax(300);
		blue[3].setMax(300);

		// Red slots use battle_status_12 and blue slots use battle_status_11.
		red[0].setImageID(R.drawable.battle_status_12);
		red[1].setImageID(R.drawable.battle_status_12);
		red[2].setImageID(R.drawable.battle_status_12);
		red[3].setImageID(R.drawable.battle_status_12);

		blue[0].setImageID(R.drawable.battle_status_11);
		blue[1].setImageID(R.drawable.battle_status_11);
		blue[2].setImageID(R.drawable.battle_status_11);
		blue[3].setImageID(R.drawable.battle_status_11);

		red[0].updateValue(300);
		red[1].updateValue(300);
		red[2].updateValue(300);
		red[3].updateValue(300);
		blue[0].updateValue(300);
		blue[1].updateValue(300);
		blue[2].updateValue(300);
		blue[3].updateValue(300);
	}

    /**
     * Each array is expected to hold one entry per slot, matching the four-slot panels.
     */
    public void onUpdateRoominfo(BattlePlayer[] member_red, BattlePlayer[] member_blue){
        for(int i = 0; i < 4; i++){

        }

        // Requests a redraw of the whole panel.
        invalidate();
    }

}
