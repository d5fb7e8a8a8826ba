// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: there
// is no Play services process to connect to; sign-in is answered in this process (see
// GoogleSignInApi), so connecting cannot fail and the failure listeners are never called.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    private final GoogleSignInOptions mSignInOptions;

    private GoogleApiClient(GoogleSignInOptions signInOptions) {
        mSignInOptions = signInOptions;
    }

    /** The options given with Auth.GOOGLE_SIGN_IN_API, or the default ones. */
    public GoogleSignInOptions getSignInOptions() {
        return mSignInOptions;
    }

    /** Nothing is held open, so there is nothing to release. */
    public void disconnect() {
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private GoogleSignInOptions mSignInOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;

        public Builder(Context context) {
        }

        /**
         * Ignores the activity and the listener, where the SDK's connects and disconnects with the
         * activity's lifecycle and reports failures to the listener.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * Only GoogleSignInOptions are kept; other APIs are accepted and ignored.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            if (options instanceof GoogleSignInOptions) {
                mSignInOptions = (GoogleSignInOptions) options;
            }
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mSignInOptions);
        }
    }
}
