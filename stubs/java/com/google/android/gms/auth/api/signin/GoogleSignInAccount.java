// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount:
// the signed-in Google account. setSignedInAccount is the test's way to choose the account the
// next sign-in returns; until it is called, sign-in is cancelled (not signed in).
package com.google.android.gms.auth.api.signin;

/**
 * Unlike the SDK's account, this one keeps no id, photo or granted scopes, only these three parts.
 */
public class GoogleSignInAccount {

    static GoogleSignInAccount sSignedInAccount;

    private final String mEmail;
    private final String mDisplayName;
    private final String mIdToken;

    GoogleSignInAccount(String email, String displayName, String idToken) {
        mEmail = email;
        mDisplayName = displayName;
        mIdToken = idToken;
    }

    /**
     * For tests: the account the Google sign-in screen returns from now on. A null email means
     * no account, so sign-in is cancelled again.
     */
    public static void setSignedInAccount(String email, String displayName, String idToken) {
        sSignedInAccount = email == null ? null : new GoogleSignInAccount(email, displayName, idToken);
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getIdToken() {
        return mIdToken;
    }
}
