/*
 * Stand-in for the Google API Client's
 * com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential. No OAuth
 * token is fetched here: the credential only names the selected account, whom the stand-in
 * PeopleService answers for.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.util.Collection;

public class GoogleAccountCredential {

    private Account selectedAccount;

    private GoogleAccountCredential() {
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccount(Account selectedAccount) {
        this.selectedAccount = selectedAccount;
        return this;
    }

    public String getSelectedAccountName() {
        return selectedAccount != null ? selectedAccount.name : null;
    }
}
