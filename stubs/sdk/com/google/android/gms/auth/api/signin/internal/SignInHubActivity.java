/*
 * Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.internal.SignInHubActivity
 * (the sign-in screen). Google's sign-in can't be had here: the activity signs in as the google
 * account of stubs/stand-ins.json, granting the scopes the sign-in intent asked for, and finishes
 * at once with RESULT_OK and the account in its result. No host is called.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import dealio.stubs.StandInData;

import org.json.JSONObject;

import java.util.ArrayList;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        JSONObject google = StandInData.get("google");
        ArrayList<String> scopes = getIntent().getStringArrayListExtra("scopes");
        GoogleSignInAccount account = new GoogleSignInAccount(
                scopes.contains("email") ? google.optString("email") : null,
                google.optString("displayName"),
                google.has("photoUrl") ? google.optString("photoUrl") : null,
                scopes);

        setResult(RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        finish();
    }
}
