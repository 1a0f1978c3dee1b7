/*
 * Stand-in for the Facebook SDK's com.facebook.AccessToken. Facebook Login can't be had here: the
 * token is made by the stand-in LoginManager when it signs in as the facebook account of
 * stubs/stand-ins.json, and holds the granted permissions and an expiry.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(Collection<String> permissions, Date expires) {
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
