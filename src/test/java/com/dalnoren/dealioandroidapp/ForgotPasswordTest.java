/*
 * Drives the forgot-password screen end to end. open reaches it through the sign-in screen's link
 * and launches the intent that click started. submit types an address, taps submit and waits for a
 * toast with exactly the expected text. The two tests differ only in the address: one the test
 * server knows and one it does not.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Forgotten password: the server's answer is shown as it comes. */
public class ForgotPasswordTest extends ServerTestCase {

    private ForgotPasswordActivity open() {
        SignInActivity signIn = launch(SignInActivity.class, new Intent());
        signIn.findViewById(R.id.textView_forgot_password).performClick();
        Intent next = nextStarted();
        assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
        return launch(ForgotPasswordActivity.class, next);
    }

    private void submit(ForgotPasswordActivity screen, String email, String expected) {
        ((EditText) screen.findViewById(R.id.editText_email_address)).setText(email);
        screen.findViewById(R.id.button_submit).performClick();
        // The wait ends only when the newest toast matches, so an earlier toast with other text
        // does not satisfy it.
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void knownAddressIsSentAResetLink() {
        submit(open(), "demo@example.com", "A link to reset your password has been sent to demo@example.com");
    }

    @Test
    public void unknownAddressGetsTheServersMessage() {
        submit(open(), "nobody@example.com", "No account is registered with nobody@example.com");
    }
}
