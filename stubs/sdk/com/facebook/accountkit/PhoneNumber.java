/*
 * Stand-in for Facebook Account Kit's com.facebook.accountkit.PhoneNumber (the service is gone).
 * Keeps the country code and number as digits; toString gives "+<country code><number>".
 */
package com.facebook.accountkit;

import java.io.Serializable;

public final class PhoneNumber implements Serializable {

    private final String countryCode;
    private final String phoneNumber;

    public PhoneNumber(String countryCode, String phoneNumber, String countryCodeIso) {
        this.countryCode = countryCode.replaceAll("[^0-9]", "");
        this.phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
    }

    @Override
    public String toString() {
        return "+" + countryCode + phoneNumber;
    }
}
