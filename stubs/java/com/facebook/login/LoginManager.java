// Stand-in for the Facebook SDK's com.facebook.login.LoginManager: there is no Facebook app or
// web login here. The login intent carries the account a test set with setAccount, or none;
// the login screen answers with that same intent (RESULT_OK), and the result gives the
// callback that account's token, or a cancel when there is no account.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {

    /** The request code of the login screen (the real SDK's 0xface). */
    public static final int REQUEST_CODE = 0xface;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";

    private static LoginManager sInstance;
    private static String sEmail;
    private static String sUserId;
    private static String sToken;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * For tests: the Facebook account the login screen signs in from now on. A null token means
     * no account, so logins are cancelled again.
     */
    public static void setAccount(String email, String userId, String token) {
        sEmail = email;
        sUserId = userId;
        sToken = token;
    }

    /** No token is kept here (each login's token goes only to its callback), so nothing to clear. */
    public void logOut() {
    }

    /**
     * The cast means only managers from CallbackManager.Factory work; the SDK's manager also sets
     * the current AccessToken, which this one never does.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String token = data == null ? null : data.getStringExtra("access_token");
                // Any result other than RESULT_OK with a token is reported as a cancel, and
                // onError is never called, unlike the SDK.
                if (resultCode != Activity.RESULT_OK || token == null) {
                    callback.onCancel();
                    return true;
                }
                callback.onSuccess(new LoginResult(new AccessToken(token, data.getStringExtra("user_id"), data.getStringExtra("email"))));
                return true;
            }
        });
    }

    /** The e-mail is given only when "email" is among the permissions. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        if (sToken != null) {
            intent.putExtra("access_token", sToken);
            intent.putExtra("user_id", sUserId);
            if (permissions.contains("email")) {
                intent.putExtra("email", sEmail);
            }
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
