/*
 * Holds one item's id, name, pointsRequired and image; the constructor takes eight values but
 * keeps only those four, dropping code, description, voucherType and carrier.
 */
package com.dalnoren.dealioandroidapp.api.model;

public class GroupItem {
    public String id;
    public String name;
    public String pointsRequired;
    public String image;

    public GroupItem(String id, String code, String name, String pointsRequired,
                     String description, String voucherType, String carrier, String image) {
        this.id = id;
        this.name = name;
        this.pointsRequired = pointsRequired;
        this.image = image;
    }
}
