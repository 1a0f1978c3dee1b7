/*
 * Stand-in for Facebook Account Kit's com.facebook.accountkit.AccountKit (the service is gone):
 * holds the account the stand-in AccountKitActivity verified. No host is called.
 */
package com.facebook.accountkit;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class AccountKit {

    private static Account currentAccount;

    private AccountKit() {
    }

    /**
     * Answers on the main thread, after the caller returns, as the real lookup does.
     */
    public static void getCurrentAccount(final AccountKitCallback<Account> callback) {
        final Account account = currentAccount;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    callback.onSuccess(account);
                } else {
                    callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED));
                }
            }
        });
    }

    public static void logOut() {
        currentAccount = null;
    }

    /**
     * Not an Account Kit member: the stand-in AccountKitActivity calls it once it has verified a
     * number. One number always gets the same account id.
     */
    public static void logIn(PhoneNumber phoneNumber) {
        String id = UUID.nameUUIDFromBytes(phoneNumber.toString().getBytes(StandardCharsets.UTF_8)).toString();
        currentAccount = new Account(id, phoneNumber);
    }
}
