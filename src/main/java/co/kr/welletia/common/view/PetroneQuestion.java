/*
 * A yes/no overlay inflated from petrone_question. Cancel plays the cancel sound and removes the
 * view from its parent. The OK button does only what the caller attaches through
 * setOKTouchListener, so closing after OK is up to that listener.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.petrone.R;

public class PetroneQuestion extends FrameLayout {
	TextView message;
	Button buttonOk;
	
	public PetroneQuestion(Context context) {
		super(context);
		initView();
	}

	public PetroneQuestion(Context context,
                           AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PetroneQuestion(Context context,
                           AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}
	
	private void initView()
	{
		inflate(getContext(), R.layout.petrone_question, this);

		this.message = (TextView)findViewById(R.id.txt_question_message);
		this.buttonOk = (Button)findViewById(R.id.button_question_ok);

		Button buttonCancel = (Button)findViewById(R.id.button_question_cancel);
		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClose();
			}
		});
	}

	public void setMessage( int messageID ) {
		// Takes a string resource id for the question label.
		this.message.setText(messageID);
	}

	public void setOKTouchListener(OnTouchListener listener)
	{
		// The OK sound plays once when the listener is attached, not on each touch of OK.
		PetroneSoundManager.getInstance().playOK();
		this.buttonOk.setOnTouchListener(listener);
	}

	public void onClose() {
		PetroneSoundManager.getInstance().playCancel();
		// The view must still have a ViewGroup parent here, because the cast result is used
		// without a check.
		ViewGroup parent = (ViewGroup)this.getParent();
		parent.removeView(this);

	}
}
