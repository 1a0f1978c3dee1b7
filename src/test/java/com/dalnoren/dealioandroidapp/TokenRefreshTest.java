/*
 * Signs in, marks the stored token expired with expireToken, then opens the splash. With a usable
 * refresh token the app stores a new access token and a future expiry before reaching the
 * dashboard. With an unknown one it shows the session-expired dialog, clears the token and, on OK,
 * goes to sign in.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalnoren.dealioandroidapp.auth.AppPreferences;
import com.dalnoren.dealioandroidapp.auth.TokenManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** An expired token is refreshed when the app opens; a refused refresh ends the session. */
public class TokenRefreshTest extends ServerTestCase {

    @Test
    public void expiredTokenIsRefreshedBeforeTheProfileIsFetched() throws Exception {
        signIn("demo@example.com", "secret123");
        // Kept to show afterwards that the refresh stored a different token.
        String old = new AppPreferences(context).getString("ACCESS_TOKEN", "");
        expireToken(null);

        launch(SplashActivity.class, new Intent());
        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
        AppPreferences preferences = new AppPreferences(context);
        assertNotEquals(old, preferences.getString("ACCESS_TOKEN", ""));
        // The stored expiry must now lie in the future.
        assertTrue(preferences.getLong("EXPIRE_DATE_MILLIS", 0L) > System.currentTimeMillis());
    }

    @Test
    public void unknownRefreshTokenEndsTheSessionAndReturnsToSignIn() throws Exception {
        signIn("demo@example.com", "secret123");
        expireToken("unknown");

        launch(SplashActivity.class, new Intent());
        waitFor(() -> shownDialog() != null);
        assertEquals("Your session has expired. Please login again.", shownDialog());
        assertFalse(TokenManager.getInstance(context).hasToken());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
