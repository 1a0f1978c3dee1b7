/*
 * Stand-in for Facebook Account Kit's com.facebook.accountkit.Account (the service is gone): the
 * account the stand-in AccountKitActivity verified, by phone number only, so it has no email.
 */
package com.facebook.accountkit;

public final class Account {

    private final String id;
    private final PhoneNumber phoneNumber;

    Account(String id, PhoneNumber phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    public String getId() {
        return id;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return null;
    }
}
