/*
 * Holds an access token, its refresh token and the absolute expiry time in epoch milliseconds. The
 * no-argument form leaves both tokens null and expiresAt at 0, which is earlier than any current
 * clock reading.
 */
package com.dalnoren.dealioandroidapp.auth;

/**
 * This wraps authentication token data.
 */
public class TokenData {
    private String accessToken = null;
    private String refreshToken = null;
    /**
     * Absolute wall-clock time, as AuthManager derives it from System.currentTimeMillis, not a
     * duration.
     */
    private long expiresAt = 0L;

    public TokenData() {}

    public TokenData(String accessToken, String refreshToken, long expiresAt) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresAt = expiresAt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }
}
