// Stand-in for the Facebook SDK's GraphRequest: the /me request answers, later on the main looper,
// with the profile of the account the access token belongs to, limited to the "fields" asked for.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                if (accessToken != null) {
                    List<String> asked = Arrays.asList(parameters.getString("fields").split(","));
                    me = new JSONObject();
                    try {
                        me.put("id", accessToken.userId);
                        if (asked.contains("name") && accessToken.name != null) {
                            me.put("name", accessToken.name);
                        }
                        // the email is given only when the login was granted the "email" permission
                        if (asked.contains("email") && accessToken.email != null
                                && accessToken.permissions.contains("email")) {
                            me.put("email", accessToken.email);
                        }
                    } catch (JSONException e) {
                        throw new FacebookException(e.getMessage());
                    }
                }
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse());
                }
            }
        });
    }
}
