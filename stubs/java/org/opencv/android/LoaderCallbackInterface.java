// Stand-in for OpenCV's org.opencv.android.LoaderCallbackInterface: the status a loader reports.
package org.opencv.android;

public interface LoaderCallbackInterface {
	int SUCCESS = 0;
	/** No OpenCV Manager service answered (there is none here). */
	int INIT_FAILED = 0xff;

	/**
	 * Unlike OpenCV's interface, this stub has no onPackageInstall method.
	 */
	void onManagerConnected(int status);
}
