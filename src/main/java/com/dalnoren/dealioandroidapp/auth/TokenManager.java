/*
 * Keeps the session's access token, refresh token and expiry time in AppPreferences and hands them
 * to callers through a callback. saveToken and saveUser write entries, clearSession removes them,
 * and getToken reads them back. While the stored expiry still lies ahead getToken answers from
 * storage; once it has passed, the work goes to AuthManager's refreshToken.
 */
package com.dalnoren.dealioandroidapp.auth;

import android.content.Context;

public class TokenManager {

    private static TokenManager instance;
    private Context context;
    private AppPreferences preferences;

    private TokenManager(Context context) {
        this.context = context;
        this.preferences = new AppPreferences(context);
    }

    /**
     * Only the first call's context is kept; the argument of any later call is ignored once the
     * instance exists.
     */
    public static TokenManager getInstance(Context context) {
        if (instance == null) {
            instance = new TokenManager(context);
        }
        return instance;
    }

    public boolean hasToken() {
        // All three keys must be present, so a partly written session counts as having no token.
        return preferences.contains("ACCESS_TOKEN") && preferences.contains("REFRESH_TOKEN") && preferences.contains("EXPIRE_DATE_MILLIS");
    }

    /**
     * When hasToken is false neither callback method is called here, so the caller gets no reply
     * at all.
     */
    public void getToken(final TokenCallback callback) {
        if (hasToken()) {
            long expires = preferences.getLong("EXPIRE_DATE_MILLIS", 0L);
            final String refresh_token = preferences.getString("REFRESH_TOKEN", "");
            long timeStamp = System.currentTimeMillis();

            // The comparison is strict: with expires 1000 and a current time of 1000, the stored
            // token is still returned as valid.
            if (expires < timeStamp) {
                // Token expired. Refresh it.
                AuthManager.getInstance().refreshToken(refresh_token, context, callback);
            } else {
                // Token valid
                String access_token = preferences.getString("ACCESS_TOKEN", "");
                TokenData tokenData = new TokenData();
                tokenData.setAccessToken(access_token);
                tokenData.setRefreshToken(refresh_token);
                tokenData.setExpiresAt(expires);
                callback.onSuccess(tokenData);
            }
        }
    }

    /**
     * The stored user string is dropped along with the three token keys, so hasToken is false
     * afterwards.
     */
    public void clearSession() {
        AppPreferences.Editor editor = preferences.edit();
        editor.remove("ACCESS_TOKEN");
        editor.remove("REFRESH_TOKEN");
        editor.remove("EXPIRE_DATE_MILLIS");
        editor.remove("user");
        editor.apply();
    }

    public void saveToken(TokenData tokenData) {
        AppPreferences.Editor editor = preferences.edit();
        editor.putString("ACCESS_TOKEN", tokenData.getAccessToken());
        editor.putString("REFRESH_TOKEN", tokenData.getRefreshToken());
        editor.putLong("EXPIRE_DATE_MILLIS", tokenData.getExpiresAt());
        editor.apply();
    }

    public void saveUser(String user) {
        AppPreferences.Editor editor = preferences.edit();
        editor.putString("user", user);
        editor.apply();
    }

    public interface TokenCallback {
        void onSuccess(TokenData tokenData);

        void onFailure(String error);
    }
}
