package com.dalnoren.dealioandroidapp.api;

/**
 * Model class for a news article. Keeps the fields the news screens show; the category, second
 * image, dates and share flag arguments are dropped.
 */
public class NewsArticle {

    public String id;
    public String title;
    public String source;
    public String address;
    public String imageUrl;
    public String description;
    public String featured;
    public String likes;
    public String shares;
    public String isLiked;

    public NewsArticle(String id, String category, String title, String source, String address, String imageUrl,
                       String image2, String description, String startDate, String endDate, String featured,
                       String likes, String shares, String isLiked, String isShared, String dateAdded) {
        this.id = id;
        this.title = title;
        this.source = source;
        this.address = address;
        this.imageUrl = imageUrl;
        this.description = description;
        this.featured = featured;
        this.likes = likes;
        this.shares = shares;
        this.isLiked = isLiked;
    }
}
