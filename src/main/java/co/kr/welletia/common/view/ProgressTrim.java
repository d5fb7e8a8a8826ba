/*
 * A horizontal trim control. A disabled centre seek bar and a percentage label show a value set
 * from outside. Releasing inside the left or right button reports a step of -10 or +10 to the
 * iPetroneTrimListener. The control never changes its own value; the listener has to call
 * setProgressValue back, as PetroneSimpleTrim does. When inflated with attributes, the title comes
 * from the progressTrimTitle attribute.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import co.kr.welletia.petrone.R;

public class ProgressTrim extends FrameLayout
{
	TextView txtTitle;
	TextView txtProgress;

	SeekbarCenter barProgress;

	private iPetroneTrimListener listener;

	public ProgressTrim(Context context)
	{
		super(context);
		initView();
	}

	public ProgressTrim(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
		// Attributes are read after initView, because setTypeArray writes into txtTitle.
		getAttrs(attrs);
	}

	public ProgressTrim(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
		getAttrs(attrs, defStyle);
	}

	private void getAttrs(AttributeSet attrs) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ProgressTrim);
		setTypeArray(typedArray);
	}

	private void getAttrs(AttributeSet attrs, int defStyle) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ProgressTrim, defStyle, 0);
		setTypeArray(typedArray);
	}

	private void setTypeArray(TypedArray typedArray) {
		String text_title = typedArray.getString(R.styleable.ProgressTrim_progressTrimTitle);
		txtTitle.setText(text_title);
		// Recycling releases the TypedArray, so it must be its last use.
		typedArray.recycle();
	}
	
	private void initView()
	{
		View v =  inflate(getContext(), R.layout.progress_trim, this);

		this.txtTitle = (TextView)v.findViewById(R.id.txtTitle);
		this.txtProgress = (TextView)v.findViewById(R.id.txtSeekValue);
		this.barProgress = (SeekbarCenter)v.findViewById(R.id.seekbar_progress);
		// Disabled so the bar can't be dragged; its position changes only through
		// setProgressValue.
		this.barProgress.setEnabled(false);

		ImageButton button;
		button = (ImageButton)findViewById(R.id.progress_left);
		button.setOnTouchListener(mButtonListener);
		button = (ImageButton)findViewById(R.id.progress_right);
		button.setOnTouchListener(mButtonListener);
	}

	public void setProgressValue(int value)
	{
		// Maps -100..100 onto 25..75 as (value + 200) / 4: -100 gives 25, 0 gives 50, and 100
		// gives 75.
		this.barProgress.setProgress((value - 200 + 400) / 4);
		this.txtProgress.setText(String.format("%d%%", value));
		invalidate();
	}

	public OnTouchListener mButtonListener = new OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			if (v == null)
				return true;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setHovered(true);
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setHovered(false);

				// Releasing outside the button cancels the step.
				if (event.getX() < 0 || event.getY() < 0 || (event.getX() >= v.getRight() - v.getLeft()) || (event.getY() >= v.getBottom() - v.getTop()))
					return true;

				// Both buttons share this listener, and the view id picks the sign of the step;
				// setPetroneTrimListener must be called before the first release.
				switch (v.getId()) {
					case R.id.progress_left:
						listener.updateFlightTrimLeftRight(-10);
						break;
					case R.id.progress_right:
						listener.updateFlightTrimLeftRight(10);
						break;
					default:
						break;
				}
			}

			// Every event is consumed, so the hovered flag set here is the only press feedback.
			return true;
		}
	};

	public void setPetroneTrimListener(iPetroneTrimListener listener)
	{
		this.listener = listener;
	}
}
