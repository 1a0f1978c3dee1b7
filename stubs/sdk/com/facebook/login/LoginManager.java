/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager. Facebook Login can't be had
 * here: logInWithReadPermissions signs in as the facebook account of stubs/stand-ins.json (read by
 * the stand-in GraphRequest) at once, with no login screen, making the current AccessToken with the
 * requested permissions (added to those of a valid current token) and calling the registered
 * callback's onSuccess. No host is called.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * The callback is called on the main thread, after the caller returns, as the real result
     * arrives. Tokens last sixty days, as Facebook's long-lived tokens do.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Set<String> granted = new HashSet<>(permissions);
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null && !current.isExpired()) {
            granted.addAll(current.getPermissions());
        }
        final AccessToken accessToken = new AccessToken(granted, new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
        AccessToken.setCurrentAccessToken(accessToken);

        final FacebookCallback<LoginResult> receiver = callback;
        if (receiver != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    receiver.onSuccess(new LoginResult(accessToken));
                }
            });
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
