/*
 * Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInAccount: the
 * google account of stubs/stand-ins.json as the stand-in SignInHubActivity signed it in, with the
 * scopes it granted (the email only when "email" was granted).
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleSignInAccount implements Serializable {

    private final String email;
    private final String displayName;
    private final String photoUrl;
    private final ArrayList<String> grantedScopes;

    public GoogleSignInAccount(String email, String displayName, String photoUrl, List<String> grantedScopes) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.grantedScopes = new ArrayList<>(grantedScopes);
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl != null ? Uri.parse(photoUrl) : null;
    }

    public Set<Scope> getGrantedScopes() {
        Set<Scope> scopes = new HashSet<>();
        for (String scope : grantedScopes) {
            scopes.add(new Scope(scope));
        }
        return scopes;
    }
}
