package com.dalnoren.dealioandroidapp.api;

/**
 * Keeps the name and coordinates. The address and brief arguments are dropped.
 */
public class Location2 {

    public String name;
    public double latitude;
    public double longitude;

    public Location2(String name, String address, double latitude, double longitude, String brief) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
