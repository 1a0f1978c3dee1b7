/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterApiClient (Twitter Kit is
 * discontinued): gives the stand-in account service of one session.
 */
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.AccountService;

public class TwitterApiClient {

    private final TwitterSession session;

    TwitterApiClient(TwitterSession session) {
        this.session = session;
    }

    public AccountService getAccountService() {
        return new AccountService(session != null ? session.user : null);
    }
}
