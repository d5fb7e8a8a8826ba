/*
 * Wraps a titled SeekBar with a text label that mirrors its value. Construction inflates the
 * layout and registers this view as the bar's change listener. When XML attributes are given, they
 * then set the title, starting progress, thumb and progress drawable. Progress changes rewrite the
 * label and are passed to the OnSeekListener if one is set.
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

public class SeekbarSetting extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

	TextView txtTitle;
	TextView txtProgress;
	SeekBar barProgress;

	public SeekbarSetting(Context context) {
		super(context);
		initView();
	}

	/**
	 * initView must run before the attributes are read, because setTypeArray writes into the child
	 * views that initView looks up.
	 */
	public SeekbarSetting(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		getAttrs(attrs);
	}

	public SeekbarSetting(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		getAttrs(attrs, defStyle);
	}

	/** XML Layout설정한 속성값을 불러 올수 있습니다. (Attrs.xml에 명시 하며 말머에 'R.styleable.값'이 붙습니다.) */
	private void getAttrs(AttributeSet attrs) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SeekbarSetting);
		setTypeArray(typedArray);
	}

	private void getAttrs(AttributeSet attrs, int defStyle) {
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SeekbarSetting, defStyle, 0);
		setTypeArray(typedArray);
	}

	private void initView() {

		View v = inflate(getContext(), R.layout.seekbar_setting, this);

		txtTitle = (TextView) v.findViewById(R.id.txtSeekTitle);
		txtProgress = (TextView) v.findViewById(R.id.txtSeekValue);
		barProgress = (SeekBar) v.findViewById(R.id.seekbar_progress);
		barProgress.setOnSeekBarChangeListener(this);
	}

	private void setTypeArray(TypedArray typedArray) {

		String text_title = typedArray.getString(R.styleable.SeekbarSetting_settingTitle);
		int progressValue = typedArray.getInt(R.styleable.SeekbarSetting_settingProgress, 0);
		// Unset drawable attributes come back null and are passed to the bar as they are. An unset
		// title gives null text, and an unset progress gives 0.
		Drawable thumID = typedArray.getDrawable(R.styleable.SeekbarSetting_settingThumb);
		Drawable styleID = typedArray.getDrawable(R.styleable.SeekbarSetting_settingProgressDrawable);

		// 적용하기
		txtTitle.setText(text_title);
		txtProgress.setText(Integer.toString(progressValue));
		barProgress.setProgress(progressValue);
		barProgress.setProgressDrawable(styleID);
		barProgress.setThumb(thumID);

		// 작업해제
		typedArray.recycle();
	}

	private OnSeekListener mOnSeekListener;
	public interface OnSeekListener {
		/**
		 * This view does not read the boolean result.
		 */
		public boolean onSeekChange(View v, int progress);
	}

	public void setOnSeekListener(OnSeekListener listener) {
		mOnSeekListener = listener;
	}

	// input value to progress
	// --------------------------------------------------
	public void setProgress(int value) {
		barProgress.setProgress(value);
		// The label is written here as well, so it still matches when the bar reports no change
		// because the value equals the current progress.
		txtProgress.setText(Integer.toString(value));
	}
	// output value
	// --------------------------------------------------

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
		txtProgress.setText(Integer.toString(progress));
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
