// Stand-in for the Facebook SDK's GraphRequest: the "me" request answers, on the main thread,
// the requested fields of the current Profile (none without a profile or a token).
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

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Unlike the SDK, which sends the request to the Graph API, this stub builds the answer in the
     * process from Profile.getCurrentProfile(), posted to the main thread.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = new JSONObject();
                Profile profile = Profile.getCurrentProfile();
                if (profile != null && mAccessToken != null) {
                    try {
                        JSONObject all = new JSONObject()
                                .put("id", profile.getId())
                                .put("name", profile.getName())
                                .put("first_name", profile.getFirstName())
                                .put("last_name", profile.getLastName());
                        for (String field : mParameters.getString("fields", "id,name").split(",")) {
                            me.putOpt(field, all.opt(field));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mCallback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
