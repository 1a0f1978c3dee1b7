/*
 * Stand-in for Facebook Account Kit's com.facebook.accountkit.ui.AccountKitConfiguration (the
 * service is gone): what the stand-in AccountKitActivity is asked to verify.
 */
package com.facebook.accountkit.ui;

import com.facebook.accountkit.PhoneNumber;

import java.io.Serializable;

public final class AccountKitConfiguration implements Serializable {

    /**
     * This stub keeps loginType and responseType but never reads them. Its activity verifies the
     * initial phone number even for an email login type, where Account Kit asked for an email.
     */
    private final LoginType loginType;
    private final AccountKitActivity.ResponseType responseType;
    private final PhoneNumber initialPhoneNumber;

    private AccountKitConfiguration(LoginType loginType, AccountKitActivity.ResponseType responseType, PhoneNumber initialPhoneNumber) {
        this.loginType = loginType;
        this.responseType = responseType;
        this.initialPhoneNumber = initialPhoneNumber;
    }

    PhoneNumber getInitialPhoneNumber() {
        return initialPhoneNumber;
    }

    public static class AccountKitConfigurationBuilder {

        private final LoginType loginType;
        private final AccountKitActivity.ResponseType responseType;
        private PhoneNumber initialPhoneNumber;

        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
            this.loginType = loginType;
            this.responseType = responseType;
        }

        public AccountKitConfigurationBuilder setInitialPhoneNumber(PhoneNumber initialPhoneNumber) {
            this.initialPhoneNumber = initialPhoneNumber;
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(loginType, responseType, initialPhoneNumber);
        }
    }
}
