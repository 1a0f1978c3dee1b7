/*
 * Stand-in for Facebook Account Kit's com.facebook.accountkit.ui.LoginType (the service is gone):
 * the stand-in verifies phone numbers only.
 */
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE
}
