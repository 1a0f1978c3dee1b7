/*
 * Checks the three ways out of the introduction. choose launches it fresh, clicks one button and
 * returns the intent that click started. Sign in and sign up both pass through Splash, told apart
 * by from_popup. With 0, sign-in opens with no from_popup (-1). With 1, sign-in goes straight on
 * to sign-up. The guest link starts the dashboard directly.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

/** The introduction: sign in, sign up (both through Splash) or go on as a guest. */
public class IntroductionTest extends ServerTestCase {

    private Intent choose(int button) {
        launch(IntroductionActivity.class, new Intent()).findViewById(button).performClick();
        return nextStarted();
    }

    @Test
    public void introductionLeadsToSignInSignUpOrTheDashboard() {
        Intent splash = choose(R.id.button_sign_in);
        assertEquals(0, splash.getIntExtra("from_popup", -1));
        launch(SplashActivity.class, splash);
        Intent signIn = nextStarted();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(-1, signIn.getIntExtra("from_popup", -1));

        splash = choose(R.id.button_sign_up);
        launch(SplashActivity.class, splash);
        signIn = nextStarted();
        assertEquals(1, signIn.getIntExtra("from_popup", -1));
        launch(SignInActivity.class, signIn);
        assertEquals(SignUpActivity.class.getName(), nextStarted().getComponent().getClassName());

        Intent guest = choose(R.id.textView_guest);
        assertEquals(DashboardActivity.class.getName(), guest.getComponent().getClassName());
        launch(DashboardActivity.class, guest);
    }
}
