/*
 * Holder for one campaign's id, name, description, start and end date strings and image URL, all
 * public fields set once by the constructor in argument order.
 */
package com.dalnoren.dealioandroidapp.api;

public class CampaignSummary {

    public String id;
    public String name;
    public String description;
    public String startDate;
    public String endDate;
    public String imageUrl;

    public CampaignSummary(String id, String name, String description, String startDate, String endDate, String imageUrl) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.startDate = startDate;
        this.endDate = endDate;
        this.imageUrl = imageUrl;
    }
}
