// Stand-in for the Facebook SDK's com.facebook.GraphResponse.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject mGraphObject;

    GraphResponse(JSONObject graphObject) {
        mGraphObject = graphObject;
    }

    @Override
    public String toString() {
        // Always code 200 and no error here, unlike real responses.
        return "{Response:  responseCode: 200, graphObject: " + mGraphObject + ", error: null}";
    }
}
