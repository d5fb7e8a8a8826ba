/*
 * Lets the user enter a nickname for the drone whose UDID was set with setTargetUDID. Both buttons
 * share one touch listener, and a release inside a button acts on that button's id. The id ending
 * in ok saves the text through SettingController, notifies the listener and removes the view. The
 * id ending in check only removes the view. If setTargetUDID was never called, targetUDID is still
 * null when it is passed to SettingController.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import co.kr.welletia.common.controller.SettingController;
import co.kr.welletia.common.controller.iPetroneNicknameChangeListener;
import co.kr.welletia.petrone.R;

public class ViewPetroneNickname extends FrameLayout
{
	private String targetUDID;
	private EditText editNickname;
	private Button buttonOK;
	private ViewProgressIndicator progressIndicator;
	private iPetroneNicknameChangeListener listener;

	public ViewPetroneNickname(Context context)	{
		super(context);
		initView();
	}

	public ViewPetroneNickname(Context context, AttributeSet attrs)	{
		super(context, attrs);
		initView();
	}
	
    public ViewPetroneNickname(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		initView();
    }
    
	private void initView()
	{
		inflate(getContext(), R.layout.view_petrone_nickname, this);
		
		((Button)findViewById(R.id.button_nickname_ok)).setOnTouchListener(mTouchListener);

		// This field holds the button whose id ends in check, and in the touch listener that id
		// closes the view without saving.
		buttonOK = (Button)findViewById(R.id.button_nickname_check);
		buttonOK.setOnTouchListener(mTouchListener);

		editNickname = (EditText)findViewById(R.id.edit_nickname);
		
		progressIndicator = (ViewProgressIndicator)findViewById(R.id.progress_loading);
	}
	
	public OnTouchListener mTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (v == null) return true;
			int evt = event.getAction();
			
			if (evt == MotionEvent.ACTION_DOWN) {
				v.setHovered(true);
			}
			else if (evt == MotionEvent.ACTION_UP) {
				// A release outside the button is ignored.
				v.setHovered(false);
				// 버튼 영역 밖에서 손을 뗀 경우는 무시
				if (event.getX() < 0 || event.getY() < 0 || event.getX() >= (v.getRight() - v.getLeft()) || event.getY() >= (v.getBottom() - v.getTop())) {
				} else {
					// A button whose id matches neither case gets only the hover change.
					switch (v.getId())
					{
						case R.id.button_nickname_ok:
							onChangeNickname();
							break;
							
						case R.id.button_nickname_check:
							onClose();
							break;
					}
				}
				return true;
			}
			return true;
		}
	};

	public void setTargetUDID(String udid)
	{
		targetUDID = udid;
	}
	
	public void onChangeNickname()
	{
		// Empty input returns without closing, so the view stays open; only the length is checked,
		// so text made only of spaces is accepted.
		if (editNickname.getText().length() <= 0) return;
		// The nickname is saved before the listener is notified, and the view is removed last.
		SettingController.getInstance().setPetroneNickname(targetUDID, editNickname.getText().toString());
		
		if (listener != null) {
			listener.onPetroneNicknameChanged();
		}
		
		onClose();
	}
	
	/**
	 * If the view has no parent, getParent returns null and removeView throws a
	 * NullPointerException.
	 */
	public void onClose()
	{
		ViewGroup parent = (ViewGroup)this.getParent();
		parent.removeView(this);
	}

	/**
	 * One listener is kept; passing null turns off the change notice.
	 */
	public void onSetNicknameListener(iPetroneNicknameChangeListener listener)	{
		this.listener = listener;
	}
}
