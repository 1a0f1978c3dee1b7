package com.dalnoren.dealioandroidapp.api;

/**
 * Keeps the id, title, source, address and image. The category and every argument after the image
 * are dropped.
 */
public class Merchant {

    public String id;
    public String title;
    public String source;
    public String address;
    public String image;

    public Merchant(String id, String category, String title, String source, String address, String image, String description, String startDate, String endDate, String featured, String likes, String shares, String dateAdded) {
        this.id = id;
        this.title = title;
        this.source = source;
        this.address = address;
        this.image = image;
    }
}
