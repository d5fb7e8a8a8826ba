/*
 * Shows a row of six item buttons, each slot tied to an item ID, where 0 means empty. addItem
 * fills the first empty slot and reveals its button, and onSelectItem highlights matching slots. A
 * tap that ends inside a button reports that slot's ID to the listener set through the setter.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import co.kr.welletia.common.controller.BattleItemInfo;
import co.kr.welletia.petrone.R;

public class CellInventory extends LinearLayout
{
	/**
	 * Parallel to items: the ID in slot i belongs to button i.
	 */
	int[] itemIDs = {0,0,0,0,0,0};
	ImageButton[]	items = new ImageButton[6];
	protected iPetroneSelectItemListener listener;
	
	public CellInventory(Context context) {
		super(context);
		initView();
	}

	public CellInventory(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CellInventory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		inflate(getContext(), R.layout.cell_items, this);

		items[0] = (ImageButton) findViewById(R.id.cell_item_1);
		items[1] = (ImageButton) findViewById(R.id.cell_item_2);
		items[2] = (ImageButton) findViewById(R.id.cell_item_3);
		items[3] = (ImageButton) findViewById(R.id.cell_item_4);
		items[4] = (ImageButton) findViewById(R.id.cell_item_5);
		items[5] = (ImageButton) findViewById(R.id.cell_item_6);

		for (int i = 0; i < 6; i++) {
			// Buttons stay hidden until their slot is filled.
			items[i].setVisibility(View.INVISIBLE);
			items[i].setOnTouchListener(mButtonTouchListener);
		}
	}

	public boolean addItem(BattleItemInfo item) {
		if (item != null) {
			for (int i = 0; i < 6; i++) {
				if (itemIDs[i] == 0) {
					itemIDs[i] = item.getItemID();
					// The icon drawable is looked up by name at run time; a name with no match
					// yields 0.
					int resID = getResources().getIdentifier(item.getIconSprite(),
							"drawable", getContext().getPackageName());
					items[i].setImageResource(resID);
					items[i].setVisibility(View.VISIBLE);
					return true;
				}
			}
			// Returned when all six slots are full; a null item counts as success and changes
			// nothing.
			return false;
		} else
			return true;
	}

	public void onSelectItem(int itemID) {
		for (int i = 0; i < 6; i++) {
			// Passing 0 selects every empty slot, since empty slots hold 0.
			if (itemIDs[i] == itemID)
				items[i].setSelected(true);
			else
				items[i].setSelected(false);
		}
	}


	public View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (v != null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setHovered(true);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setHovered(false);

					// Only a release inside the button's own bounds counts as a tap, so dragging
					// off cancels it. The listener must be set before this runs.
					if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())) {
						switch (v.getId()) {
							case R.id.cell_item_1:
								listener.selectItem(itemIDs[0]);
								break;
							case R.id.cell_item_2:
								listener.selectItem(itemIDs[1]);
								break;
							case R.id.cell_item_3:
								listener.selectItem(itemIDs[2]);
								break;
							case R.id.cell_item_4:
								listener.selectItem(itemIDs[3]);
								break;
							case R.id.cell_item_5:
								listener.selectItem(itemIDs[4]);
								break;
							case R.id.cell_item_6:
								listener.selectItem(itemIDs[5]);
								break;
						}
					}
				} else {
					v.setHovered(false);
				}
			}
			// Always consumes the event, so the buttons' normal click handling does not run.
			return true;
		}
	};
	public void SetPetroneSelectItemListener(iPetroneSelectItemListener listener) {
		this.listener = listener;
	}
}
