/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.Twitter (Twitter Kit is discontinued):
 * initialize makes the stand-in TwitterCore, which, as in the real kit, must exist before a
 * TwitterAuthClient or login button is made.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {

    private Twitter() {
    }

    public static void initialize(Context context) {
        TwitterCore.initialize();
    }
}
