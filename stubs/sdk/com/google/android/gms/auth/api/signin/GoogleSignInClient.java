/*
 * Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInClient. Google's
 * sign-in screen can't be had here: the sign-in intent opens the stand-in SignInHubActivity, which
 * signs in as the google account of stubs/stand-ins.json. No host is called.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

public class GoogleSignInClient {

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, SignInHubActivity.class).putStringArrayListExtra("scopes", options.scopes);
    }

    public void signOut() {
        GoogleSignIn.signOut();
    }
}
