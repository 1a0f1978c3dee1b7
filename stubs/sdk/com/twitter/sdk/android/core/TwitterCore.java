/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterCore (Twitter Kit is
 * discontinued): made by Twitter.initialize; holds the session manager, in memory, and makes API
 * clients that never call a host.
 */
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static TwitterCore instance;

    private final SessionManager sessionManager = new SessionManager();

    private TwitterCore() {
    }

    static void initialize() {
        if (instance == null) {
            instance = new TwitterCore();
        }
    }

    public static TwitterCore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public TwitterApiClient getApiClient(TwitterSession session) {
        return new TwitterApiClient(session);
    }
}
