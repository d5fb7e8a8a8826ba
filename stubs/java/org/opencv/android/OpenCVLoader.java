// Stand-in for OpenCV's org.opencv.android.OpenCVLoader: initDebug loads the opencv_java3
// stand-in library from java.library.path; there is no OpenCV Manager app to load it from.
package org.opencv.android;

import android.content.Context;

public class OpenCVLoader {
	public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

	public static boolean initDebug() {
		try {
			System.loadLibrary("opencv_java3");
			return true;
		} catch (UnsatisfiedLinkError e) {
			return false;
		}
	}

	/** No OpenCV Manager is installed here, so the callback hears INIT_FAILED at once. */
	public static boolean initAsync(String Version, Context AppContext, LoaderCallbackInterface Callback) {
		// Version and AppContext are ignored, whereas OpenCV's initAsync binds to the OpenCV
		// Manager service.
		Callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
		return false;
	}
}
