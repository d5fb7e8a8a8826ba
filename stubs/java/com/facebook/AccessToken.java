// Stand-in for the Facebook SDK's com.facebook.AccessToken: the token a Facebook login returns.
// It also carries the e-mail of its user (empty if the login did not get the "email"
// permission), which is what GraphRequest's "me" answers with here, as there is no Graph API.
package com.facebook;

public final class AccessToken {

    private final String mToken;
    private final String mUserId;
    private final String mEmail;

    /**
     * The SDK's constructor also takes the application id, permissions and expiry.
     */
    public AccessToken(String token, String userId, String email) {
        mToken = token;
        mUserId = userId;
        mEmail = email;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    String getEmail() {
        return mEmail;
    }
}
