/*
 * Shows a help overlay and removes itself from its parent when the OK button is released inside
 * its bounds.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import co.kr.welletia.petrone.R;

public class ViewPetroneFPVManual extends FrameLayout {

	public ViewPetroneFPVManual(Context context) {
		super(context);
		
		initView();
	}

	public ViewPetroneFPVManual(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}
	
	public ViewPetroneFPVManual(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initView();
	}
	
	private void initView() {
		inflate(getContext(), R.layout.view_petronefpv_manual, this);

		Button buttonOK = (Button) findViewById(R.id.buttonHelpOK);
		buttonOK.setOnTouchListener(mButtonTouchListener);
	}

	/**
	 * Casts the parent to ViewGroup, so this view has to be attached to one when this runs.
	 */
	public void onClose() {
		ViewGroup parent = (ViewGroup) getParent();
		parent.removeView(this);
	}

	/**
	 * Returns true for every event, so the button's own click handling never runs and the hover
	 * state alone shows the press.
	 */
	public OnTouchListener mButtonTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v != null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setHovered(true);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setHovered(false);
				
					// A release after dragging off the button falls outside its width or height,
					// leaves the overlay open and only clears the hover.
					if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < (v.getRight() - v.getLeft()) && event.getY() < (v.getBottom() - v.getTop())) {
						switch(v.getId()) {
						case R.id.buttonHelpOK:
							onClose();
							break;
						}
					}
				}
			}
			
			return true;
		}
	};

}
