package com.dalnoren.dealioandroidapp.api;

/**
 * Only the id, the image link and the target link are stored. The title and description arguments
 * are dropped.
 */
public class BannerItem {

    public String id;
    public String imageUrl;
    public String linkUrl;

    public BannerItem(String id, String title, String description, String imageUrl, String linkUrl) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
    }
}
