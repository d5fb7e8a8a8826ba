/*
 * Draws a horizontal seek bar whose fill grows out from the middle of the track, so progress 50
 * shows no fill. Each draw paints the dark gray track, then at most one colored rectangle from the
 * center toward the thumb, and then lets SeekBar draw the thumb on top. One Rect and one Paint are
 * reused on every draw.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SeekbarCenter extends SeekBar {
	/**
	 * Track thickness in pixels, centered on the view's vertical midpoint.
	 */
	private int seekbar_height = 0;
	private Rect rect;
	private Paint paint;
	private int progressColor;

	public SeekbarCenter(Context context) {
		this(context, null);
	}

	// Init drawing objects, bar height and default progress color
	public SeekbarCenter(Context context, AttributeSet attrs) {
		super(context, attrs);

		rect = new Rect();
		paint = new Paint();

		seekbar_height = 24;
		progressColor = Color.CYAN;
	}

	public SeekbarCenter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		rect = new Rect();
		paint = new Paint();
		seekbar_height = 24;
		progressColor = Color.CYAN;
	}

	protected synchronized void onDraw(Canvas canvas) {
		rect.set(0 + getThumbOffset(), getHeight()/2 - seekbar_height/2, getWidth() - getThumbOffset(), getHeight()/2 + seekbar_height/2);
		paint.setColor(Color.DKGRAY);
		canvas.drawRect(rect, paint);

		if( getProgress() > 50 )
		{
			// Each step above 50 adds getWidth()/100 pixels, with integer division: width 400 and
			// progress 75 give a right edge of 200 + 4*25 = 300, less half the thumb offset.
			rect.set(getWidth()/2, getHeight()/2 - seekbar_height/2, getWidth()/2 + (getWidth()/100*(getProgress()-50)) - getThumbOffset()/2, getHeight()/2 + seekbar_height/2);
			paint.setColor( progressColor );
			canvas.drawRect(rect, paint);
		}

		if( getProgress() < 50 )
		{
			rect.set(getWidth()/2 - (getWidth()/100*(50-getProgress())) + getThumbOffset()/2, getHeight()/2 - seekbar_height/2, getWidth()/2, getHeight()/2 + seekbar_height/2);
			paint.setColor( progressColor );
			canvas.drawRect(rect, paint);
		}

		super.onDraw(canvas);
	}

	// Set Progression Color
	public void setProgressColor(int colorValue) {
		progressColor = colorValue;
	}
}
