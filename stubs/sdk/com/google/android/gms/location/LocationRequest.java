/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: how often
 * the stand-in FusedLocationProviderClient reports, and from what movement.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 60 * 60 * 1000;
    int priority = 102;
    float smallestDisplacement = 0;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * Kept only: the stand-in's one position is as accurate at any priority.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }
}
