// Stand-in for OpenCV's org.opencv.android.BaseLoaderCallback: on a failed load it logs and
// closes the activity that asked, as OpenCV's own does after its error dialog.
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
	protected Context mAppContext;

	public BaseLoaderCallback(Context AppContext) {
		mAppContext = AppContext;
	}

	@Override
	public void onManagerConnected(int status) {
		if (status != SUCCESS) {
			Log.e("OpenCVLoader", "OpenCV could not be loaded, status " + status);
			if (mAppContext instanceof Activity) ((Activity) mAppContext).finish();
		}
	}
}
