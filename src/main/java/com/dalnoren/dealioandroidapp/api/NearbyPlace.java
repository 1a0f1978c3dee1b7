package com.dalnoren.dealioandroidapp.api;

/**
 * Keeps the name and coordinates. The address and icon arguments are dropped.
 */
public class NearbyPlace {

    public String name;
    public double latitude;
    public double longitude;

    public NearbyPlace(String name, String address, double latitude, double longitude, String icon) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
