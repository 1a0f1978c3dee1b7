/*
 * Stand-in for Facebook Account Kit's com.facebook.accountkit.AccountKitCallback (the service is
 * gone): the callback of AccountKit.getCurrentAccount.
 */
package com.facebook.accountkit;

public interface AccountKitCallback<RESULT> {

    void onSuccess(RESULT result);

    void onError(AccountKitError error);
}
