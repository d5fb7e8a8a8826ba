// Stand-in for the Facebook SDK's com.facebook.CallbackManager: routes the activity results of
// Facebook requests (by request code) to the callbacks registered for them.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /** @return true if the result belonged to a registered Facebook request */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
