/*
 * Shows a vertical gauge by cropping a drawable resource so that only the filled fraction,
 * measured from the bottom, is visible. The value is kept in mCurrent and clamped to mMin..mMax,
 * which start as 0..100. setImageID must be called before any value change that draws, since every
 * redraw decodes that resource again, keeps its bottom ceil(height × fraction) rows, and clears
 * the image when the fraction is zero.
 */
package co.kr.welletia.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import co.kr.welletia.petrone.R;

public class ViewBattleGauge extends FrameLayout {

    ImageView gaugeImage;

    int mMax;
    int mMin;
    int mCurrent;

    int resourceID;

    public ViewBattleGauge(Context context) {
        super(context);

        initGauge();
    }

    public ViewBattleGauge(Context context, AttributeSet attrs) {
        super(context, attrs);

        initGauge();
    }

    private void initGauge() {
        inflate(getContext(), R.layout.petrone_battle_gauge, this);

        gaugeImage = findViewById(R.id.image_gauge);

        mMax = 100;
        mMin = 0;
    }

    public void setImageID(int id) {
        resourceID = id;
    }

    /**
     * Redraws only when the current value exceeds the new maximum, clamping it to a full gauge.
     * Raising the maximum leaves the image unchanged until the next value update.
     */
    public void setMax(int max) {
        mMax = max;

        if (mCurrent > mMax) {
            mCurrent = mMax;

            float delta = 0.0f;
            if (mMin <= mCurrent) {
                delta = (float)(mMax - mMin);
                if( delta > 0 ) {
                    delta = (float) (mCurrent - mMin) / delta;
                }
            }

            if (delta <= 0) {
                gaugeImage.setImageBitmap(null);
            } else {
                Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), resourceID);
                // Keeps the bottom part of the bitmap: with a height of 200 and a delta of 0.25,
                // it takes 50 rows starting at y = 150.
                mBitmap = Bitmap.createBitmap(mBitmap, 0, mBitmap.getHeight() - (int)Math.ceil((float)mBitmap.getHeight() * delta), mBitmap.getWidth(), (int)Math.ceil((float)mBitmap.getHeight() * delta));
                gaugeImage.setImageBitmap(mBitmap);
            }

            refreshDrawableState();
        }
    }

    /**
     * Neither clamps mCurrent nor redraws; the next addValue or updateValue applies the new
     * minimum.
     */
    public void setMin(int min) {
        mMin = min;
    }

    public int getMax() {
        return mMax;
    }

    public int getCurrent() {
        return mCurrent;
    }

    /**
     * Adds value and then clamps: with min 0, max 100 and current 40, adding 80 gives 100, and
     * adding -50 gives 0, which clears the image.
     */
    public void addValue(int value) {
        mCurrent += value;
        mCurrent = Math.max(mMin, Math.min(mMax, mCurrent));
        float delta = 0.0f;
        if (mMin <= mCurrent) {
            delta = (float) (mMax - mMin);
            if( delta > 0 ) {
                delta = (float) (mCurrent - mMin) / delta;
            }
        }

        if (delta <= 0) {
            gaugeImage.setImageBitmap(null);
        } else {
            Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), resourceID);
            mBitmap = Bitmap.createBitmap(mBitmap, 0, mBitmap.getHeight() - (int)Math.ceil((float)mBitmap.getHeight() * delta), mBitmap.getWidth(), (int)Math.ceil((float)mBitmap.getHeight() * delta));
            gaugeImage.setImageBitmap(mBitmap);
        }

        refreshDrawableState();
    }

    /**
     * Sets the value absolutely, with the same clamping and cropping as addValue, but does not
     * call refreshDrawableState.
     */
    public void updateValue(int value) {
        mCurrent = value;
        mCurrent = Math.max(mMin, Math.min(mMax, mCurrent));
        float delta = 0.0f;
        if (mMin <= mCurrent) {
            float amount = (float) (mMax - mMin);
            if( amount > 0 ) {
                delta = (float) (mCurrent - mMin) / amount;
            }
        }

        if (delta == 0) {
            gaugeImage.setImageBitmap(null);
        } else {
            Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), resourceID);
            mBitmap = Bitmap.createBitmap(mBitmap, 0, mBitmap.getHeight() - (int)Math.ceil((float)mBitmap.getHeight() * delta), mBitmap.getWidth(), (int)Math.ceil((float)mBitmap.getHeight() * delta));
            gaugeImage.setImageBitmap(mBitmap);
        }
    }
}
