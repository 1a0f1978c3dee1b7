/*
 * Stand-in for Facebook Account Kit's com.facebook.accountkit.AccountKitError (the service is
 * gone). The only error the stand-in gives: asking for the current account when none is verified.
 */
package com.facebook.accountkit;

public final class AccountKitError {

    private final Type errorType;

    AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }

    public String getUserFacingMessage() {
        return errorType.getMessage();
    }

    public enum Type {
        LOGIN_INVALIDATED("No verified account. Please verify your phone number again.");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
