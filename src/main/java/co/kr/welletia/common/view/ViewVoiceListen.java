/*
 * Draws a pulsing "listening" indicator: a filled dot centred above a caption band and, while
 * animating, three rings at staggered phases. startUpdates posts a frame runnable that reposts
 * itself. Every 50 ms it advances the shared frame counter and invalidates the view. onDraw reads
 * that counter and the updating flag to size and fade the rings. stopUpdates removes the runnable
 * and resets the counter, so only the dot and caption stay on screen.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import co.kr.welletia.petrone.R;

/**
 * "Listening" indicator shown while the speech recognizer hears: a dot with rings spreading out
 * from it, one new ring every third of a second, and a caption under it.
 */
public class ViewVoiceListen extends View {
    /**
     * FRAME_MILLIS times FRAMES gives 1000 ms for one ring to spread from the dot to the edge.
     */
    private static final long FRAME_MILLIS = 50;
    /** frames for one ring to spread from the dot to the edge */
    private static final int FRAMES = 20;
    private static final int RINGS = 3;

    /**
     * Holds 0 to FRAMES-1. Only the frame runnable and stopUpdates write it, both on the UI
     * thread.
     */
    private int frame = 0;
    /**
     * Guards against posting the runnable twice, and tells onDraw whether to draw rings at all.
     */
    private boolean updating = false;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String caption;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            // Wrapping at FRAMES keeps each ring's spread in [0, 1), so a ring never grows past
            // maxRadius.
            frame = (frame + 1) % FRAMES;
            invalidate();
            // The runnable reposts itself with no end condition; only removeCallbacks in
            // stopUpdates breaks the chain.
            postDelayed(this, FRAME_MILLIS);
        }
    };

    public ViewVoiceListen(Context context, AttributeSet attrs) {
        super(context, attrs);

        dotPaint.setColor(0xFFE53935);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0xFFE53935);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        caption = context.getString(R.string.play_voice_listening);
    }

    /**
     * Starts the animation; a second call while it runs changes nothing. UI thread only.
     */
    public void startUpdates() {
        if (!updating) {
            updating = true;
            post(nextFrame);
        }
    }

    public void stopUpdates() {
        updating = false;
        removeCallbacks(nextFrame);
        // Resetting here means the next startUpdates begins with the first ring at the dot.
        frame = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example for a 300x400 view: textSize 50, cx 150, cy (400 - 75) / 2 = 162.5, maxRadius
        // 150, dotRadius 50, ring stroke 12.5, text baseline at 375.
        float textSize = getHeight() / 8f;
        textPaint.setTextSize(textSize);

        float cx = getWidth() / 2f;
        float cy = (getHeight() - textSize * 1.5f) / 2f;
        float maxRadius = Math.min(cx, cy);
        float dotRadius = maxRadius / 3;

        canvas.drawCircle(cx, cy, dotRadius, dotPaint);

        if (updating) {
            ringPaint.setStrokeWidth(dotRadius / 4);
            for (int i = 0; i < RINGS; i++) {
                // each ring is a third of a spread behind the one before; it fades as it grows
                float spread = ((frame + i * FRAMES / RINGS) % FRAMES) / (float) FRAMES;
                ringPaint.setAlpha((int) (255 * (1 - spread)));
                canvas.drawCircle(cx, cy, dotRadius + (maxRadius - dotRadius) * spread, ringPaint);
            }
        }

        canvas.drawText(caption, cx, getHeight() - textSize / 2, textPaint);
    }
}
