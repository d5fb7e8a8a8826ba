// Stand-in for Google Play services' com.google.android.gms.common.api.Status: a status code,
// 0 or below meaning success.
package com.google.android.gms.common.api;

/**
 * Lacks the SDK's getStatusCode and status message.
 */
public final class Status {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }
}
