package com.dalnoren.dealioandroidapp.api;

/**
 * Stores the second address argument as address. address2 and the trailing contact and location
 * arguments are dropped.
 */
public class Merchant {

    public String name;
    public String address;
    public String phone;
    public String email;
    public String website;

    public Merchant(String name, String address2, String address, String phone, String email, String website, String category, String country, String city, String location, String contact, String mobile, String website2) {
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.website = website;
    }
}
