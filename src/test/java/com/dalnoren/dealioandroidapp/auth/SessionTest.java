/*
 * Exercises sign-in and token handling against the test server. login sends the password grant
 * through AuthManager and returns the first message that reaches the main-looper handler. signIn
 * turns a successful answer into a TokenData saved through TokenManager. getToken reads the token
 * back through TokenManager's callback and waits for either outcome. Tests overwrite the stored
 * expiry or refresh token to force a refresh or a failure.
 */
package com.dalnoren.dealioandroidapp.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalnoren.dealioandroidapp.ServerTestCase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** AuthManager's password grant and TokenManager's stored, refreshed and cleared sessions. */
public class SessionTest extends ServerTestCase {

    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Each message is copied because Android recycles a Message once handleMessage
            // returns, and keeping the original would read reused fields.
            Message copy = new Message();
            copy.copyFrom(msg);
            messages.add(copy);
        }
    };

    private Message login(String email, String password) {
        AuthManager.getInstance().login(email, password, handler, "custom", "", context);
        waitFor(() -> !messages.isEmpty());
        // Only the first message is returned, so a second login in the same test needs the list
        // cleared first.
        return messages.get(0);
    }

    private TokenData signIn() throws Exception {
        Message message = login("demo@example.com", "secret123");
        JSONObject json = new JSONObject(message.getData().getString("response"));
        // The expiry is set 3,000,000 ms, that is 50 minutes, ahead, so getToken treats the token
        // as valid and returns it without a refresh.
        TokenData token = new TokenData(json.getString("access_token"), json.getString("refresh_token"),
                System.currentTimeMillis() + 3000000L);
        TokenManager.getInstance(context).saveToken(token);
        return token;
    }

    private String[] getToken() {
        // On success, slot 0 holds the access token. On failure, slot 1 holds the error. The wait
        // ends when either slot is filled.
        final String[] result = new String[2];
        TokenManager.getInstance(context).getToken(new TokenManager.TokenCallback() {
            @Override
            public void onSuccess(TokenData tokenData) {
                result[0] = tokenData.getAccessToken();
            }

            @Override
            public void onFailure(String error) {
                result[1] = error;
            }
        });
        waitFor(() -> result[0] != null || result[1] != null);
        return result;
    }

    @Test
    public void loginAnswersTokensOrTheServersError() throws Exception {
        Message ok = login("demo@example.com", "secret123");
        // what 1 marks a successful grant. what 6 marks a rejected password, which must come with
        // a non-empty error_description.
        assertEquals(1, ok.what);
        assertTrue(new JSONObject(ok.getData().getString("response")).has("access_token"));

        messages.clear();
        Message wrong = login("demo@example.com", "wrong-password");
        assertEquals(6, wrong.what);
        assertFalse(wrong.getData().getString("error_description").isEmpty());
    }

    @Test
    public void validTokenIsReturnedAsStored() throws Exception {
        TokenData token = signIn();
        assertEquals(token.getAccessToken(), getToken()[0]);
    }

    @Test
    public void expiredTokenIsRefreshedAndSaved() throws Exception {
        TokenData token = signIn();
        // Saving the same tokens again with an expiry one second in the past makes the next
        // getToken refresh them with the stored refresh token.
        TokenManager.getInstance(context).saveToken(
                new TokenData(token.getAccessToken(), token.getRefreshToken(), System.currentTimeMillis() - 1000L));

        String fresh = getToken()[0];
        assertNotEquals(token.getAccessToken(), fresh);
        AppPreferences preferences = new AppPreferences(context);
        // The refresh must also store the new access token and a future expiry under these
        // preference keys.
        assertEquals(fresh, preferences.getString("ACCESS_TOKEN", ""));
        assertTrue(preferences.getLong("EXPIRE_DATE_MILLIS", 0L) > System.currentTimeMillis());
    }

    @Test
    public void unknownRefreshTokenFails() {
        // Expiry 0 forces a refresh, and the server rejects the refresh token "unknown". Only the
        // error slot is filled, and it carries the server's message.
        TokenManager.getInstance(context).saveToken(new TokenData("old", "unknown", 0L));
        String[] result = getToken();
        assertEquals(null, result[0]);
        assertTrue(result[1].contains("refresh_token is unknown or invalid"));
    }

    @Test
    public void clearSessionForgetsTokensAndUser() throws Exception {
        signIn();
        TokenManager.getInstance(context).saveUser("{}");
        // The user JSON is saved just before clearing, so both the token and the stored user are
        // checked as removed.
        TokenManager.getInstance(context).clearSession();
        assertFalse(TokenManager.getInstance(context).hasToken());
        assertFalse(new AppPreferences(context).contains("user"));
    }
}
