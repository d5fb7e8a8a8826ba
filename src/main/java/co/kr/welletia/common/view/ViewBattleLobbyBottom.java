/*
 * Builds the battle lobby's bottom bar from a layout: four item slots whose icons come from item
 * data, plus an inventory button and a character button. Only the inventory and character buttons
 * get the shared touch listener. A release inside either one plays the menu sound and reports the
 * press to the listener set through setBattleLobbyListener; no listener is attached to the item
 * slots here. Every constructor runs initView, so the child references exist before any other
 * method is called.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import co.kr.welletia.common.controller.BattleItemInfo;
import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.petrone.R;

public class ViewBattleLobbyBottom extends FrameLayout
{
    private static final String TAG = ViewBattleLobbyBottom.class.getName();

    /**
     * Receives the character and inventory presses. It stays null until setBattleLobbyListener is
     * called, and until then presses are only sounded, not reported.
     */
    protected iBattleLobbyListener lobbyListener;
    /**
     * Item slot buttons filled by initItems in slot order. The array comes from the field
     * initializer, which runs before the constructor body calls initView.
     */
    ImageButton[] button_item = new ImageButton[4];
    ImageButton button_inventory;
    ImageButton button_character;

    public ViewBattleLobbyBottom(Context context)
    {
        super(context);
        initView();
    }

    public ViewBattleLobbyBottom(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public ViewBattleLobbyBottom(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView()
    {
        // Inflating with this view as root attaches the layout's children to it, so the
        // findViewById calls below search them.
        inflate(getContext(), R.layout.view_battle_lobby_bottom, this);

        button_item[0] = (ImageButton) findViewById(R.id.battle_button_item1);
        button_item[1] = (ImageButton) findViewById(R.id.battle_button_item2);
        button_item[2] = (ImageButton) findViewById(R.id.battle_button_item3);
        button_item[3] = (ImageButton) findViewById(R.id.battle_button_item4);

        button_inventory = (ImageButton) findViewById(R.id.battle_button_inventory);
        button_character = (ImageButton) findViewById(R.id.battle_button_character);

        // mTouchListener is set by a field initializer, so it already exists here: field
        // initializers run after super() returns and before initView is called.
        button_inventory.setOnTouchListener(mTouchListener);
        button_character.setOnTouchListener(mTouchListener);
    }

    /**
     * Sets each slot's icon by looking up a drawable whose resource name is the item's icon sprite
     * string. An array that is null or not exactly four long is ignored as a whole, and a null
     * entry leaves that slot's current image unchanged.
     */
    public void initItems(BattleItemInfo[] arrays)
    {
        if (arrays != null && arrays.length == 4)
        {
            for (int i = 0; i < 4; i++)
            {
                if (arrays[i] != null)
                {
                    int idIcon = getResources().getIdentifier(arrays[i].getIconSprite(), "drawable", getContext().getPackageName());
                    button_item[i].setImageResource(idIcon);
                }
            }
        }
    }

    /**
     * A press marks the view hovered. A release clears the hover and, if the finger is still
     * inside, dispatches by view id. Returning true for every event consumes it, so the button's
     * own touch handling never runs.
     */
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

                    // Event coordinates are local to the view, so right - left and bottom - top
                    // are its width and height; lifting outside the view drops the click.
                    if (event.getX() >= 0 && event.getX() < v.getRight() - v.getLeft() && event.getY() >= 0 && event.getY() < v.getBottom() - v.getTop())
                    {
                        // The sound plays for any release inside the button, even when no listener
                        // is set.
                        PetroneSoundManager.getInstance().playMenu();

                        switch (v.getId())
                        {
                            case R.id.battle_button_character:
                                if (lobbyListener != null)
                                {
                                    lobbyListener.onCharacterClicked();
                                }
                                break;

                            case R.id.battle_button_inventory:
                                if (lobbyListener != null)
                                {
                                    lobbyListener.onInventoryClicked();
                                }
                                break;
                        }
                    }
                }
            }

            return true;
        }
    };

    public void setBattleLobbyListener(iBattleLobbyListener listener)
    {
        lobbyListener = listener;
    }
}
