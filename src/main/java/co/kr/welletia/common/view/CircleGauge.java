/*
 * Converts a lever's distance report into a ring fill from 0 to 100.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Ring around an on-screen lever showing how far it is pushed. GamepadLever reports half the
 * distance in pixels of the finger from the lever's centre; the ring is full at the lever's full
 * deflection, which GamepadLeverListener puts at half the lever's width minus 50 px. The gauge
 * is laid out with the same width as its lever.
 */
public class CircleGauge extends CircleProgressBar implements iCircleGaugeListener {

    public CircleGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(0xFFFFC107);
    }

    @Override
    public void UpdateValue(int value) {
        // For example, at width 400 full is (200 - 50) / 2 = 75, so a report of 30 fills 40 and
        // any report of 75 or more fills 100. A width of 100 or less gives full <= 0 and an empty
        // ring.
        float full = (getWidth() / 2 - 50) / 2f;
        setProgress(full > 0 && value > 0 ? 100 * Math.min(value / full, 1f) : 0);
    }
}
