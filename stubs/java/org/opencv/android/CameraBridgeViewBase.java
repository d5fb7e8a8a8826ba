// Stand-in for OpenCV's org.opencv.android.CameraBridgeViewBase: a View that passes camera frames
// to its listener and shows the Mat the listener returns (8-bit gray), scaled to the view.
// The camera itself is the subclass (JavaCameraView), which is handed frames by the run or test.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.core.Mat;

/**
 * A plain View here, where OpenCV's is a SurfaceView that draws from its own camera thread.
 */
public abstract class CameraBridgeViewBase extends View {

	public interface CvCameraViewListener2 {
		void onCameraViewStarted(int width, int height);

		void onCameraViewStopped();

		/** Returns the Mat to show, or null to keep showing the previous one. */
		Mat onCameraFrame(CvCameraViewFrame inputFrame);
	}

	public interface CvCameraViewFrame {
		/**
		 * Only gray() here; OpenCV's frame also gives rgba().
		 */
		Mat gray();
	}

	/** Largest frame size the camera delivers; -1 means no limit. */
	protected int mMaxWidth = -1;
	protected int mMaxHeight = -1;
	protected int mCameraIndex = -1;
	private CvCameraViewListener2 mListener;
	private boolean mEnabled;
	private boolean mStarted;
	private Bitmap mCacheBitmap;

	public CameraBridgeViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCvCameraViewListener(CvCameraViewListener2 listener) {
		mListener = listener;
	}

	public void setMaxFrameSize(int maxWidth, int maxHeight) {
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
	}

	public void setCameraIndex(int cameraIndex) {
		mCameraIndex = cameraIndex;
	}

	/** Opens the camera: frames reach the listener from now on. */
	public void enableView() {
		if (!mEnabled) {
			mEnabled = true;
			connectCamera(mMaxWidth, mMaxHeight);
		}
	}

	/** Closes the camera; the listener hears onCameraViewStopped if it had frames. */
	public void disableView() {
		if (mEnabled) {
			mEnabled = false;
			disconnectCamera();
			if (mStarted && mListener != null) mListener.onCameraViewStopped();
			mStarted = false;
		}
	}

	protected abstract void connectCamera(int width, int height);

	protected abstract void disconnectCamera();

	/** The first frame after enableView also brings onCameraViewStarted with the frame size. */
	protected void deliverAndDrawFrame(CvCameraViewFrame frame, int width, int height) {
		Mat shown = frame.gray();
		if (mListener != null) {
			if (!mStarted) {
				mStarted = true;
				// OpenCV reports the start when the camera connects, before any frame; here it
				// waits for the first frame.
				mListener.onCameraViewStarted(width, height);
			}
			shown = mListener.onCameraFrame(frame);
		}
		if (shown == null) return;

		// Only one-channel 8-bit Mats are converted here; OpenCV's view uses matToBitmap, which
		// also takes RGBA.
		byte[] gray = new byte[shown.rows() * shown.cols()];
		shown.get(0, 0, gray);
		int[] pixels = new int[gray.length];
		for (int i = 0; i < gray.length; i++) {
			int g = gray[i] & 0xff;
			pixels[i] = 0xff000000 | (g << 16) | (g << 8) | g;
		}
		Bitmap bitmap = Bitmap.createBitmap(shown.cols(), shown.rows(), Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, shown.cols(), 0, 0, shown.cols(), shown.rows());
		mCacheBitmap = bitmap;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bitmap = mCacheBitmap;
		if (bitmap != null) canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
	}
}
