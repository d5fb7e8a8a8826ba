// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuth: the app never
// signs in to Firebase (it only listens), so there is no current user and the state never
// changes after the first report to each listener.
package com.google.firebase.auth;

/**
 * No sign-in methods at all here, unlike the SDK's FirebaseAuth.
 */
public class FirebaseAuth {

    private static FirebaseAuth sInstance;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    /** Always null: nothing signs in to Firebase here. */
    public FirebaseUser getCurrentUser() {
        return null;
    }

    /**
     * The listener hears the current state at once, as with the real library. It is not kept,
     * since the state never changes.
     */
    public void addAuthStateListener(AuthStateListener listener) {
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
    }

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }
}
