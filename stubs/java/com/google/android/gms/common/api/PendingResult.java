// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: here every
// call completes at once, so the callback gets the result as soon as it is set.
package com.google.android.gms.common.api;

/**
 * Concrete here, without the await and cancel of the SDK's abstract class.
 */
public class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}
