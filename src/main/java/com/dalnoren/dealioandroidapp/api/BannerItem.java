package com.dalnoren.dealioandroidapp.api;

/**
 * Only the id, the description and the points are stored. The category and name arguments
 * are dropped.
 */
public class BannerItem {

    public String id;
    public String description;
    public String points;

    public BannerItem(String id, String category, String name, String description, String points) {
        this.id = id;
        this.description = description;
        this.points = points;
    }
}
