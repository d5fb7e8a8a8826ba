// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseUser.
package com.google.firebase.auth;

/**
 * Only getUid, of the SDK's many accessors.
 */
public abstract class FirebaseUser {
    public abstract String getUid();
}
