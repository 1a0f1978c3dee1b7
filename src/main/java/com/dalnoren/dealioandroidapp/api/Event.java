/*
 * Builds one event from a JSON string by reading each optional key and passing it to a setter.
 * Only id, title, description, both image URLs, the like flag and the like and share counts are
 * kept. start_date, end_date, zodiac_name and is_share reach setters that store nothing. The
 * getters expose the kept values to callers.
 */
package com.dalnoren.dealioandroidapp.api;

import org.json.JSONObject;

/**
 * Model class for an event.
 */
public class Event {

    public String id;
    public String title;
    public String description;
    public String image1Url;
    public String image2Url;
    /**
     * Raw is_like string from the JSON, not a boolean.
     */
    public String isLike;
    /**
     * likes and shares are counts kept as the strings the JSON gave.
     */
    public String likes;
    public String shares;

    /**
     * All reads sit in one try, so a failure stops parsing at that key and leaves later fields
     * null. A string that is not valid JSON gives an event with every field null and only a logged
     * stack trace.
     */
    public Event(String jsonString) {
        try {
            JSONObject eventJson = new JSONObject(jsonString);

            if (eventJson.has("id")) {
                setId(eventJson.getString("id"));
            }

            if (eventJson.has("title")) {
                setTitle(eventJson.getString("title"));
            }

            if (eventJson.has("description")) {
                setDescription(eventJson.getString("description"));
            }

            if (eventJson.has("start_date")) {
                setStartDate(eventJson.getString("start_date"));
            }

            if (eventJson.has("end_date")) {
                setEndDate(eventJson.getString("end_date"));
            }

            // Both image values are stored as given, with no URL check.
            if (eventJson.has("image1")) {
                setImage1Url(eventJson.getString("image1"));
            }

            if (eventJson.has("image2")) {
                setImage2Url(eventJson.getString("image2"));
            }

            if (eventJson.has("zodiac_name")) {
                setZodiacName(eventJson.getString("zodiac_name"));
            }

            if (eventJson.has("is_like")) {
                setIsLike(eventJson.getString("is_like"));
            }

            if (eventJson.has("is_share")) {
                setIsShare(eventJson.getString("is_share"));
            }

            if (eventJson.has("likes")) {
                setLikes(eventJson.getString("likes"));
            }

            if (eventJson.has("shares")) {
                setShares(eventJson.getString("shares"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setZodiacName(String s) {

    }

    public String getDescription() {
        return description;
    }

    public void setEndDate(String s) {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage1Url(String image1Url) {
        this.image1Url = image1Url;
    }

    public void setImage2Url(String image2Url) {
        this.image2Url = image2Url;
    }

    public void setIsLike(String isLike) {
        this.isLike = isLike;
    }

    public void setIsShare(String isShare) {
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public void setShares(String shares) {
        this.shares = shares;
    }

    public void setStartDate(String s) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage2Url() {
        return image2Url;
    }

    public String getIsLike() {
        return isLike;
    }

    public String getLikes() {
        return likes;
    }

    public String getShares() {
        return shares;
    }

}
