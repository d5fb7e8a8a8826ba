/*
 * Pairs a SeekbarCenter with left and right captions and a label that shows the offset from the
 * center as a signed percentage. The layout and listener are set up first, and then any XML
 * attributes supply the captions, start progress, fill color and thumb. Progress changes refresh
 * the percentage label and reach the OnSeekListener with the raw progress, not the percentage.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import co.kr.welletia.petrone.R;

public class SeekbarTrim extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

	TextView txtTitleLeft;
	TextView txtTitleRight;
	TextView txtProgress;
	SeekbarCenter barProgress;

	public SeekbarTrim(Context context) {
		super(context);
		initView();
	}

	public SeekbarTrim(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		getAttrs(attrs);
	}

	public SeekbarTrim(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		getAttrs(attrs, defStyle);
	}

	/** XML Layout설정한 속성값을 불러 올수 있습니다. (Attrs.xml에 명시 하며 말머에 'R.styleable.값'이 붙습니다.) */
	private void getAttrs(AttributeSet attrs) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SeekbarTrim);
		setTypeArray(typedArray);
	}

	private void getAttrs(AttributeSet attrs, int defStyle) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SeekbarTrim, defStyle, 0);
		setTypeArray(typedArray);
	}

	private void initView() {

		View v = inflate(getContext(), R.layout.seekbar_trim, this);

		txtTitleLeft = (TextView) v.findViewById(R.id.txtSeekLeft);
		txtTitleRight = (TextView) v.findViewById(R.id.txtSeekRight);
		txtProgress = (TextView) v.findViewById(R.id.txtSeekValue);
		barProgress = (SeekbarCenter) v.findViewById(R.id.seekbar_progress);
		barProgress.setOnSeekBarChangeListener(this);
	}

	private void setTypeArray(TypedArray typedArray) {

		String text_left = typedArray.getString(R.styleable.SeekbarTrim_trimLeftText);
		String text_right = typedArray.getString(R.styleable.SeekbarTrim_trimRightText);
		int progressValue = typedArray.getInt(R.styleable.SeekbarTrim_trimProgress, 0);
		// The color is read as a plain integer. A missing trimColor gives 0, which is handed to
		// the bar as its fill color.
		int colorID = typedArray.getInt(R.styleable.SeekbarTrim_trimColor, 0);
		Drawable thumID = typedArray.getDrawable(R.styleable.SeekbarTrim_trimThumb);

		// 적용하기
		txtTitleLeft.setText(text_left);
		txtTitleRight.setText(text_right);
		// The percent is (progress - max/2) * 2: with max 100, progress 75 shows 50%, progress 50
		// shows 0%, and progress 0 shows -100%.
		txtProgress.setText(String.format("%d%%", (progressValue - barProgress.getMax()/2)*2));
		barProgress.setProgress(progressValue);
		barProgress.setProgressColor(colorID);
		barProgress.setThumb(thumID);

		// 작업해제
		typedArray.recycle();
	}

	private OnSeekListener mOnSeekListener;
	public interface OnSeekListener {
		public boolean onSeekChange(View v, int progress);
	}

	public void setOnSeekListener(OnSeekListener listener) {
		mOnSeekListener = listener;
	}

	/**
	 * Sets the bar and the label together. The label is computed from the given value, so it is
	 * right even if the bar's listener does not fire.
	 */
	public void setProgressValue(int value) {
		barProgress.setProgress(value);
		txtProgress.setText(String.format("%d%%", (value - barProgress.getMax()/2)*2));
		invalidate();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
		txtProgress.setText(String.format("%d%%", (progress - barProgress.getMax()/2)*2));
		if (mOnSeekListener != null) {
			mOnSeekListener.onSeekChange(this, progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
