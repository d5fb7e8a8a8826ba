/*
 * Shows three character cards, tiger, rhino and wolf, each filled with a normal and a selected
 * image, a display name and fixed attack, defense, TP and HP strings. Releasing inside a card
 * plays the menu sound. If that card is not already selected, the press also makes it the only
 * selected card and notifies the iPetroneCharacterSelectListener. The selection lives only in the
 * cards' selected flags, so pressing the selected card again sends nothing.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.petrone.R;

public class ViewPetroneSelectCharacter extends FrameLayout {


    ViewPetroneCharacter btnTiger;
    ViewPetroneCharacter btnRhino;
    ViewPetroneCharacter btnWolf;

    iPetroneCharacterSelectListener listener;

    public ViewPetroneSelectCharacter(Context context) {
        super(context);
        initView();
    }

    public ViewPetroneSelectCharacter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewPetroneSelectCharacter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The layout must contain the three ViewPetroneCharacter ids. Stats are filled in before touch
     * handling is attached, and nothing here selects a card, so the first press on any card
     * notifies the listener.
     */
    private void initView() {

        inflate(getContext(), R.layout.select_character, this);

        btnTiger = (ViewPetroneCharacter) findViewById(R.id.btn_tiger);
        btnRhino = (ViewPetroneCharacter) findViewById(R.id.btn_rhino);
        btnWolf = (ViewPetroneCharacter) findViewById(R.id.btn_wolf);

        initTigerStat();
        initRhinoStat();
        initWolfStat();

        btnTiger.setOnTouchListener(touchListener);
        btnRhino.setOnTouchListener(touchListener);
        btnWolf.setOnTouchListener(touchListener);
    }

    /**
     * Stats are passed as display strings, not numbers. All three characters share 300 HP; tiger
     * has the highest attack (100) and the lowest defense (50).
     */
    private void initTigerStat(){
        btnTiger.setCharacter(ContextCompat.getDrawable(getContext(), R.drawable.character_tiger),
                ContextCompat.getDrawable(getContext(), R.drawable.character_tiger_selected), "Tiger");

        btnTiger.setAttack("100");
        btnTiger.setDefense("50");
        btnTiger.setTP("750");
        btnTiger.setHP("300");
    }

    /**
     * Rhino has the highest defense (100), with 75 attack and the lowest TP (500).
     */
    private void initRhinoStat(){
        btnRhino.setCharacter(ContextCompat.getDrawable(getContext(), R.drawable.character_rhino),
                ContextCompat.getDrawable(getContext(), R.drawable.character_rhino_selected), "Rhino");

        btnRhino.setAttack("75");
        btnRhino.setDefense("100");
        btnRhino.setTP("500");
        btnRhino.setHP("300");
    }

    /**
     * Wolf has the lowest attack (50) but the highest TP (1000).
     */
    private void initWolfStat(){
        btnWolf.setCharacter(ContextCompat.getDrawable(getContext(), R.drawable.character_wolf),
                ContextCompat.getDrawable(getContext(), R.drawable.character_wolf_selected), "Wolf");

        btnWolf.setAttack("50");
        btnWolf.setDefense("75");
        btnWolf.setTP("1000");
        btnWolf.setHP("300");
    }

    public void setCharacterSelectListener(iPetroneCharacterSelectListener listener) {
        this.listener = listener;
    }


    /**
     * Shared by all three cards. It sets hover on ACTION_DOWN and, on ACTION_UP, acts only when
     * the release lies inside the touched card's bounds. Returning true consumes every event.
     */
    private OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setHovered(true);
            }else if(event.getAction() == MotionEvent.ACTION_UP) {
                v.setHovered(false);
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())) {
                    PetroneSoundManager.getInstance().playMenu();

                    // Each branch clears the other two cards before notifying, so at most one card
                    // is selected. For example, with rhino selected, releasing on wolf deselects
                    // rhino, selects wolf and calls onWolfClicked, while releasing on rhino again
                    // only plays the sound.
                    if (v == btnTiger) {
                        if(btnTiger.isSelected() == false) {
                            btnTiger.setSelected(true);
                            btnRhino.setSelected(false);
                            btnWolf.setSelected(false);

                            // The selection changes even when no listener is set; only the
                            // notification is skipped.
                            if(listener != null)
                                listener.onTigerClicked();
                        }
                    } else if (v == btnRhino) {
                        if(btnRhino.isSelected() == false) {
                            btnTiger.setSelected(false);
                            btnRhino.setSelected(true);
                            btnWolf.setSelected(false);

                            if(listener != null)
                                listener.onRhinoClicked();
                        }
                    } else if (v == btnWolf) {
                        if(btnWolf.isSelected() == false) {
                            btnTiger.setSelected(false);
                            btnRhino.setSelected(false);
                            btnWolf.setSelected(true);

                            if(listener != null)
                                listener.onWolfClicked();
                        }
                    }
                }

            }
            return true;
        }
    };
}
