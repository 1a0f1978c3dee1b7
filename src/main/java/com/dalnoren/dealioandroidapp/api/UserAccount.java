package com.dalnoren.dealioandroidapp.api;

/**
 * Keeps only the id, name and image. The other constructor arguments are dropped.
 */
public class UserAccount {

    public String id;
    public String name;
    public String image;

    public UserAccount(String id, String name, String image, String description, String name2, String image2, String description2, String sortOrder) {
        this.id = id;
        this.name = name;
        this.image = image;
    }
}
