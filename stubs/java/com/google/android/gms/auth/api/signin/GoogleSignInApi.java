// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi:
// there is no Google account chooser here. The sign-in intent carries the account a test set
// with GoogleSignInAccount.setSignedInAccount (only the parts the options asked for), or none;
// the sign-in screen answers with that same intent, and getSignInResultFromIntent reads the
// account back from it. No account (or no data) means the user cancelled.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_ACCOUNT = "googleSignInAccount";
    /** The status code of a cancelled sign-in. */
    private static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        GoogleSignInAccount account = GoogleSignInAccount.sSignedInAccount;
        if (account != null) {
            GoogleSignInOptions options = client.getSignInOptions();
            Bundle extras = new Bundle();
            extras.putString("displayName", account.getDisplayName());
            if (options.mEmailRequested) {
                extras.putString("email", account.getEmail());
            }
            if (options.mServerClientId != null) {
                extras.putString("idToken", account.getIdToken());
            }
            intent.putExtra(EXTRA_ACCOUNT, extras);
        }
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        Bundle extras = data == null ? null : data.getBundleExtra(EXTRA_ACCOUNT);
        if (extras == null) {
            // Any missing account is reported as a cancel; the SDK can also report other failures,
            // such as SIGN_IN_FAILED.
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(extras.getString("email"),
                extras.getString("displayName"), extras.getString("idToken"));
        return new GoogleSignInResult(account, new Status(0));
    }

    /** Nothing is remembered per app here, so there is no grant to revoke: it always succeeds. */
    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return new PendingResult<Status>(new Status(0));
    }
}
