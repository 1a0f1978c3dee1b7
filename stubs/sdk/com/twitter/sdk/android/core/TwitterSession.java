/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterSession (Twitter Kit is
 * discontinued): the session of the twitter account of stubs/stand-ins.json the stand-in sign-in
 * signed in as.
 */
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.User;

public class TwitterSession {

    final User user;

    public TwitterSession(User user) {
        this.user = user;
    }
}
