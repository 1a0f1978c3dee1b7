/*
 * Stand-in for Facebook Account Kit's com.facebook.accountkit.ui.AccountKitActivity (the phone
 * verification screen; the service is gone). No SMS is sent: the activity takes the phone number
 * of its configuration as verified, makes it AccountKit's current account and finishes at once
 * with RESULT_OK and a login result. With no number to verify it finishes cancelled.
 */
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;

public class AccountKitActivity extends Activity {

    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitActivity.AccountKitConfiguration";

    public enum ResponseType {
        TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountKitConfiguration configuration = (AccountKitConfiguration) getIntent().getSerializableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        PhoneNumber phoneNumber = configuration != null ? configuration.getInitialPhoneNumber() : null;

        Intent data = new Intent();
        if (phoneNumber != null) {
            AccountKit.logIn(phoneNumber);
            data.putExtra(AccountKitLoginResult.RESULT_KEY, new AccountKitLoginResult(false));
            setResult(RESULT_OK, data);
        } else {
            data.putExtra(AccountKitLoginResult.RESULT_KEY, new AccountKitLoginResult(true));
            setResult(RESULT_CANCELED, data);
        }
        finish();
    }
}
