/*
 * Vertical version of the center-out seek bar: a dark gray track runs down the middle of the view,
 * and the fill grows from its vertical center. Progress below 50 fills downward, progress above 50
 * fills upward, and exactly 50 draws no fill before SeekBar draws the thumb. One Rect and one
 * Paint are reused on every draw.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SeekbarCenterVertical extends SeekBar {
	/**
	 * Track thickness in pixels, centered on the view's horizontal midpoint.
	 */
	private int seekbar_width = 0;
	private Rect rect;
	private Paint paint;
	private int progressColor;

	public SeekbarCenterVertical(Context context) {
		this(context, null);
	}

	// Init drawing objects, bar width and default progress color
	public SeekbarCenterVertical(Context context, AttributeSet attrs) {
		super(context, attrs);

		rect = new Rect();
		paint = new Paint();

		seekbar_width = 24;
		progressColor = Color.CYAN;
	}

	public SeekbarCenterVertical(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		rect = new Rect();
		paint = new Paint();
		seekbar_width = 24;
		progressColor = Color.CYAN;
	}

	protected synchronized void onDraw(Canvas canvas) {
		rect.set(getWidth()/2 - seekbar_width/2, 0 + getThumbOffset(), getWidth()/2 + seekbar_width/2, getHeight() - getThumbOffset());
		paint.setColor(Color.DKGRAY);
		canvas.drawRect(rect, paint);

		if( getProgress() < 50 )
		{
			// The fill grows by getHeight()/100 pixels per step below 50: height 300 and progress
			// 30 give a bottom edge of 150 + 3*20 = 210, less half the thumb offset.
			rect.set(getWidth()/2 - seekbar_width/2, getHeight()/2, getWidth()/2 + seekbar_width/2, getHeight()/2 + (getHeight()/100*(50-getProgress())) - getThumbOffset()/2 );
			paint.setColor( progressColor );
			canvas.drawRect(rect, paint);
		}

		if( getProgress() > 50 )
		{
			rect.set(getWidth()/2 - seekbar_width/2, getHeight()/2 - (getHeight()/100*(getProgress()-50)) + getThumbOffset()/2, getWidth()/2 + seekbar_width/2, getHeight()/2);
			paint.setColor( progressColor );
			canvas.drawRect(rect, paint);
		}

		super.onDraw(canvas);
	}

	public void setProgressColor(int colorValue) {
		progressColor = colorValue;
	}
}
