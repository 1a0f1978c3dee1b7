/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.SessionManager (Twitter Kit is
 * discontinued): keeps the active session in memory.
 */
package com.twitter.sdk.android.core;

public class SessionManager {

    private TwitterSession activeSession;

    SessionManager() {
    }

    public TwitterSession getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(TwitterSession session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
