/*
 * Inventory panel that lets the user place battle items into four slots. At construction it builds
 * rows of six items each from BattleItemManager's item map and registers itself as every row's
 * selection listener. Picking an item shows its title and description, highlights it in all rows
 * and enables the slots unless the item is already equipped. Pressing a slot then shows the item's
 * icon there, stores its id in equipedItems and locks the slots again. The close button hides the
 * panel and passes the equipped ids to the iPetroneInventoryListener when one is set.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.kr.welletia.common.controller.BattleItemInfo;
import co.kr.welletia.common.controller.BattleItemManager;
import co.kr.welletia.common.controller.DroneStatus;
import co.kr.welletia.petrone.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewItemInventory extends FrameLayout implements iPetroneSelectItemListener {
    /**
     * Keyed by item id; read by keys 1 through size when building rows and by the reported id on
     * selection.
     */
    HashMap<Integer, BattleItemInfo> itemList;
    ArrayList<CellInventory> inventoryCells;

    TextView txtItemTitle;
    TextView txtItemDescription;
    ImageView imageBG;
    LinearLayout itemLayout;
    FrameLayout frameItems;

    int selectedItemID;
    /**
     * Item id per slot, indexed like buttonItems; every slot starts at 0.
     */
    int[] equipedItems = {0, 0, 0, 0};
    ImageButton[] buttonItems = new ImageButton[4];

    /**
     * Item waiting to be placed: set only by selectItem for an item that is not yet equipped, and
     * cleared by disableSelectedItem.
     */
    private BattleItemInfo selectedItem = null;

    iPetroneInventoryListener listener;

    public ViewItemInventory(Context context) {
        super(context);

        initView();
    }

    public ViewItemInventory(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public ViewItemInventory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_item_inventory, this);

        inventoryCells = new ArrayList<CellInventory>();

        imageBG = (ImageView) findViewById(R.id.image_inven_bg);
        itemLayout = (LinearLayout) findViewById(R.id.layout_item_list);

        buttonItems[0] = (ImageButton) findViewById(R.id.button_slot_item1);
        buttonItems[1] = (ImageButton) findViewById(R.id.button_slot_item2);
        buttonItems[2] = (ImageButton) findViewById(R.id.button_slot_item3);
        buttonItems[3] = (ImageButton) findViewById(R.id.button_slot_item4);

        Button btn = (Button) findViewById(R.id.btn_inventory_close);
        btn.setOnTouchListener(mButtonTouchListener);

        // Slots start disabled so nothing can be placed before an item is picked; the null check
        // lets the layout leave out a slot id here.
        for (int i = 0; i < 4; i++) {
            if (buttonItems[i] != null) {
                buttonItems[i].setOnTouchListener(mButtonTouchListener);
                buttonItems[i].setEnabled(false);
            }
        }

        itemList = BattleItemManager.getInstance().getItemList();

        // (n + 5) / 6 is integer ceiling division, and Math.round receives an int that is already
        // whole. Example: 13 items give 18 / 6 = 3 rows holding 6, 6 and 1 items; 0 items give no
        // rows.
        int count = Math.round((itemList.size() + 5) / 6);
        for (int i = 0; i < count; i++) {
            CellInventory newLine = new CellInventory(getContext());
            for (int j = 0; j < 6; j++) {
                if (i * 6 + j < itemList.size()) {
                    // Position i*6+j is read from key i*6+j+1, so the items are expected under ids
                    // 1 through size: row 0 holds ids 1–6, row 1 ids 7–12.
                    newLine.addItem(itemList.get(i * 6 + j + 1));
                }
            }

            // Each row reports a pick back through selectItem on this view.
            newLine.SetPetroneSelectItemListener(this);
            itemLayout.addView(newLine);
            inventoryCells.add(newLine);
        }

        txtItemTitle = (TextView) findViewById(R.id.text_item_title);
        txtItemDescription = (TextView) findViewById(R.id.text_item_description);

        txtItemTitle.setText("");
        txtItemDescription.setText("");

        // Chosen once at construction from the drone's mode at that moment.
        if (DroneStatus.getInstance().isFlightMode()) {
            imageBG.setImageResource(R.drawable.petrone_flight);
        } else {
            imageBG.setImageResource(R.drawable.anim_drive_00);
        }
    }

    /**
     * Clearing selectedItem along with disabling the slots means a slot press does nothing until a
     * new item is selected.
     */
    public void disableSelectedItem() {
        for (int i = 0; i < 4; i++) {
            buttonItems[i].setEnabled(false);
        }

        selectedItem = null;
    }

    public void enableSelectedItem() {
        for (int i = 0; i < 4; i++) {
            buttonItems[i].setEnabled(true);
        }
    }

    @Override
    public void selectItem(int itemID) {
        // An id missing from the map is ignored and leaves the labels and the current selection
        // unchanged.
        BattleItemInfo itemInfo = itemList.get(itemID);
        if (itemInfo != null) {
            this.txtItemTitle.setText(itemInfo.getTitle());
            this.txtItemDescription.setText(itemInfo.getDescription());

            // Every row receives the id, so the highlight moves across the whole grid and not just
            // within the row that reported the pick.
            for (int i = 0; i < inventoryCells.size(); i++) {
                inventoryCells.get(i).onSelectItem(itemID);
            }

            // An item already in any slot cannot be placed again: the slots lock and the pending
            // selection is dropped. Example: with {3, 0, 0, 0} equipped, selecting 3 disables the
            // slots and selecting 5 enables them.
            for (int i = 0; i < 4; i++) {
                if (equipedItems[i] == itemID) {
                    this.disableSelectedItem();
                    return;
                }
            }

            selectedItem = itemInfo;
            enableSelectedItem();
        }
    }

    public void SetPetroneInventoryListener(iPetroneInventoryListener listener) {
        this.listener = listener;
    }

    private OnTouchListener mButtonTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setHovered(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setHovered(false);

                    if (event.getX() >= 0 && event.getX() < (v.getRight() - v.getLeft())) {
                        if (event.getY() >= 0 && event.getY() < (v.getBottom() - v.getTop())) {

                            int resId = 0;

                            switch (v.getId()) {
                                case R.id.button_slot_item1:
                                    if (selectedItem != null) {
                                        // getIdentifier looks up a drawable in this app's package
                                        // by the name from getIconSprite; it returns 0 when no
                                        // drawable has that name, and setImageResource(0) leaves
                                        // the slot without an image.
                                        resId = getResources().getIdentifier(selectedItem.getIconSprite(), "drawable", getContext().getPackageName());

                                        buttonItems[0].setImageResource(resId);
                                        // Overwrites whatever id the slot held, so the item that
                                        // was there becomes selectable and placeable again.
                                        equipedItems[0] = selectedItem.getItemID();

                                        // Slots lock after a placement until another item is
                                        // picked.
                                        disableSelectedItem();
                                    }
                                    break;
                                case R.id.button_slot_item2:
                                    if (selectedItem != null) {
                                        resId = getResources().getIdentifier(selectedItem.getIconSprite(), "drawable", getContext().getPackageName());

                                        buttonItems[1].setImageResource(resId);
                                        equipedItems[1] = selectedItem.getItemID();

                                        disableSelectedItem();
                                    }
                                    break;
                                case R.id.button_slot_item3:
                                    if (selectedItem != null) {
                                        resId = getResources().getIdentifier(selectedItem.getIconSprite(), "drawable", getContext().getPackageName());

                                        buttonItems[2].setImageResource(resId);
                                        equipedItems[2] = selectedItem.getItemID();

                                        disableSelectedItem();
                                    }
                                    break;
                                case R.id.button_slot_item4:
                                    if (selectedItem != null) {
                                        resId = getResources().getIdentifier(selectedItem.getIconSprite(), "drawable", getContext().getPackageName());

                                        buttonItems[3].setImageResource(resId);
                                        equipedItems[3] = selectedItem.getItemID();

                                        disableSelectedItem();
                                    }
                                    break;
                                case R.id.btn_inventory_close:
                                    // Only hides the panel; the view stays attached and keeps its
                                    // slot icons and ids.
                                    setVisibility(INVISIBLE);

                                    if (listener != null) {
                                        // The listener receives the same array this view keeps
                                        // writing into, not a copy.
                                        listener.onUpdateInventoryItems(equipedItems);
                                    }
                                    break;
                                default:
                                    break;

                            }
                        }
                    }
                }
            }
            return true;
        }
    };
}
