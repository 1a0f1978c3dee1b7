/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.services.AccountService (Twitter Kit is
 * discontinued; the real one is a Retrofit interface). verifyCredentials answers with the signed-in
 * session's user, with its email only when includeEmail is true, from a small Call of its own
 * instead of Retrofit's. No host is called.
 */
package com.twitter.sdk.android.core.services;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.User;

public class AccountService {

    private final User user;

    public AccountService(User user) {
        this.user = user;
    }

    public Call<User> verifyCredentials(Boolean includeEntities, Boolean skipStatus, Boolean includeEmail) {
        final User answer;
        if (user == null || Boolean.TRUE.equals(includeEmail)) {
            answer = user;
        } else {
            answer = new User(user.name, null, user.profileImageUrl);
        }
        return new Call<User>() {
            @Override
            public void enqueue(final Callback<User> callback) {
                // Answers on the main thread, as Retrofit's enqueue does on Android.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer != null) {
                            callback.success(new Result<>(answer));
                        } else {
                            callback.failure(new TwitterException("No active session"));
                        }
                    }
                });
            }
        };
    }

    public interface Call<T> {
        void enqueue(Callback<T> callback);
    }
}
