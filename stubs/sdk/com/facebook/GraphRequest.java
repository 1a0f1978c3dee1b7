/*
 * Stand-in for the Facebook SDK's com.facebook.GraphRequest ("me" requests). The Graph API can't
 * be had here: the request answers with the facebook account of stubs/stand-ins.json, giving the
 * fields asked for in the "fields" parameter in the Graph shape (picture as picture.data.url).
 * No host is called.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import dealio.stubs.StandInData;

import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GraphRequest {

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

    /**
     * Answers on the main thread, as the real request does. Without a valid token there is no
     * "me", and the callback gets a null object.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                if (accessToken != null && !accessToken.isExpired()) {
                    me = readMe();
                }
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }

    private JSONObject readMe() {
        JSONObject account = StandInData.get("facebook");
        Map<String, Object> me = new LinkedHashMap<>();
        for (String field : parameters.getString("fields", "id,name").split(",")) {
            // "picture.type(large)" asks for the field "picture"
            String name = field.trim().split("[.({]")[0];
            if (!account.has(name)) {
                continue;
            }
            if (name.equals("picture")) {
                me.put(name, Collections.singletonMap("data", Collections.singletonMap("url", account.optString(name))));
            } else {
                me.put(name, account.opt(name));
            }
        }
        return new JSONObject(me);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
