/*
 * A dismissible alert overlay inflated from petrone_alert. Its one wired control is the OK button:
 * a click plays the OK sound and removes this view from its parent.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import co.kr.welletia.common.controller.PetroneSoundManager;
import co.kr.welletia.petrone.R;

public class PetroneAlert extends FrameLayout {
	Button buttonOk;

	public PetroneAlert(Context context) {
		super(context);
		initView();
	}

	public PetroneAlert(Context context,
                        AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PetroneAlert(Context context,
                        AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}
	
	private void initView()
	{
		inflate(getContext(), R.layout.petrone_alert, this);

		this.buttonOk = (Button)findViewById(R.id.button_alert_ok);
		this.buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClose();
			}
		});
	}
	
	public void setMessage( int messageID ) {
		// Both setMessage overloads put the text on the OK button itself, not on a separate label.
		this.buttonOk.setText(messageID);
	}

	public void setMessage( String messageID ) {
		this.buttonOk.setText(messageID);
	}

	public void onClose() {
		PetroneSoundManager.getInstance().playOK();
		// The alert must be attached to a ViewGroup when closed, because the parent is cast and
		// used without a check.
		ViewGroup parent = (ViewGroup)this.getParent();
		parent.removeView(this);
	}
}
