/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices.
 */
package com.google.android.gms.location;

import android.app.Activity;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api();

    private LocationServices() {
    }

    /**
     * The activity is ignored and each call gives a new client, unlike the real one, which ties
     * the client to that activity.
     */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient();
    }
}
