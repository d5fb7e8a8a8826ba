package co.kr.welletia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring around an on-screen lever showing how far it is pushed. GamepadLever reports half the
 * distance in pixels of the finger from the lever's centre; the ring is full at the lever's full
 * deflection, which GamepadLeverListener puts at half the lever's width minus 50 px. The gauge
 * is laid out with the same width as its lever.
 */
public class CircleGauge extends View implements iCircleGaugeListener {
    private int value = 0;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public CircleGauge(Context context, AttributeSet attrs) {
        super(context, attrs);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(0x33FFFFFF);
        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setColor(0xFFFFC107);
    }

    @Override
    public void UpdateValue(int value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 16;
        trackPaint.setStrokeWidth(stroke);
        valuePaint.setStrokeWidth(stroke);

        float radius = (size - stroke) / 2;
        bounds.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        canvas.drawOval(bounds, trackPaint);

        float full = (getWidth() / 2 - 50) / 2f;
        if (full > 0 && value > 0) {
            canvas.drawArc(bounds, -90, 360 * Math.min(value / full, 1f), false, valuePaint);
        }
    }
}
