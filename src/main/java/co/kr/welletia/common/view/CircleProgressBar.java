/*
 * setProgress stores the value from any thread and asks for a redraw. onDraw recomputes the stroke
 * and the circle from the current view size on every pass, so the ring follows layout changes.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress from 0 to 100 drawn as a ring: a dim full circle with a lit arc growing clockwise from
 * the top.
 */
public class CircleProgressBar extends View {
    /**
     * volatile, so a value set on another thread is seen by the next onDraw.
     */
    private volatile float progress = 0;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(0x55FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF29B6F6);
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Safe from any thread: the redraw is posted to the UI thread.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke is a tenth of the smaller side, and the radius keeps half a stroke inside the
        // view so the ring is not clipped. For example, a 200 x 300 view gives stroke 20, radius
        // 90 and a centre at (100, 150).
        float stroke = size / 10;
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);

        float radius = (size - stroke) / 2;
        bounds.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);

        canvas.drawOval(bounds, trackPaint);
        // Starts at -90 degrees, which is the top, because 0 degrees points right. The sweep is
        // proportional, so a progress of 25 gives 90 degrees.
        canvas.drawArc(bounds, -90, 360 * progress / 100, false, progressPaint);
    }
}
