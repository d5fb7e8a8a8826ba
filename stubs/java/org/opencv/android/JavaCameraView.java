// Stand-in for OpenCV's org.opencv.android.JavaCameraView, the camera view a layout names. There
// is no camera here: a run or test plays the camera by calling JavaCameraView.deliverFrame(...).
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;

import org.opencv.core.Mat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JavaCameraView extends CameraBridgeViewBase {

	/** Views between enableView and disableView. */
	private static final List<JavaCameraView> sOpen = new CopyOnWriteArrayList<JavaCameraView>();

	public JavaCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void connectCamera(int width, int height) {
		// No camera is opened; enabling only registers the view for deliverFrame.
		sOpen.add(this);
	}

	@Override
	protected void disconnectCamera() {
		sOpen.remove(this);
	}

	/**
	 * The camera takes a picture: gray holds width * height 8-bit gray pixels, row after row, top
	 * row first. Each enabled view gets it, shrunk by a whole step (every step-th pixel) to fit the
	 * view's max frame size, as a CvCameraViewFrame whose gray() is a CV_8UC1 Mat over those
	 * pixels; the listener's onCameraFrame runs on the caller's thread. Returns how many views
	 * took the frame (0 when no view is enabled).
	 */
	public static int deliverFrame(int width, int height, byte[] gray) {
		int count = 0;
		for (JavaCameraView view : sOpen) {
			int step = 1;
			while ((view.mMaxWidth > 0 && width / step > view.mMaxWidth) || (view.mMaxHeight > 0 && height / step > view.mMaxHeight)) step++;
			int w = width / step;
			int h = height / step;
			byte[] pixels = new byte[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					pixels[y * w + x] = gray[y * step * width + x * step];
			final Mat mat = new Mat(h, w, 0, pixels);
			view.deliverAndDrawFrame(new CvCameraViewFrame() {
				@Override
				public Mat gray() {
					return mat;
				}
			}, w, h);
			count++;
		}
		return count;
	}
}
