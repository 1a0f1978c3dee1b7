/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.identity.TwitterAuthClient (Twitter Kit
 * is discontinued). Twitter's sign-in screen can't be had here: authorising signs in at once as the
 * twitter account of stubs/stand-ins.json and makes its session the active one. No host is called.
 */
package com.twitter.sdk.android.core.identity;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import dealio.stubs.StandInData;

import org.json.JSONObject;

public class TwitterAuthClient {

    private final TwitterCore twitterCore;

    public TwitterAuthClient() {
        twitterCore = TwitterCore.getInstance();
    }

    /**
     * Calls back on the main thread, after the caller returns, as the real result arrives.
     */
    void authorize(final Callback<TwitterSession> callback) {
        JSONObject account = StandInData.get("twitter");
        User user = new User(account.optString("name"), account.optString("email"), account.optString("profileImageUrl"));
        final TwitterSession session = new TwitterSession(user);
        twitterCore.getSessionManager().setActiveSession(session);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.success(new Result<>(session));
            }
        });
    }
}
