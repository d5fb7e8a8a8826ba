// Stand-in for the Facebook SDK's com.facebook.GraphRequest: there is no Graph API here, so the
// "me" request is answered from the access token's own user (id, and e-mail when the login got
// it), limited to the requested "fields". The answer comes later on the main thread, as with
// the real executeAsync.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Returns nothing here, where the SDK's returns a GraphRequestAsyncTask; fields other than id
     * and email are dropped, and the response never carries an error.
     */
    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try {
            for (String field : mParameters.getString("fields", "id").split(",")) {
                if (field.equals("id")) {
                    me.put("id", mAccessToken.getUserId());
                } else if (field.equals("email") && mAccessToken.getEmail() != null) {
                    me.put("email", mAccessToken.getEmail());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(me, new GraphResponse(me));
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
