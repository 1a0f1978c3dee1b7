package com.dalnoren.dealioandroidapp.api.model;

public class GroupItem {
    public String code;
    public String name;
    public String description;
    public String value;

    public GroupItem(String storeCode, String storeName, String name, String description,
                     String disputeTypeId, String parentId, String attachment, String photos) {
        this.code = storeCode;
        this.name = name;
        this.description = description;
        this.value = photos;
    }
}
