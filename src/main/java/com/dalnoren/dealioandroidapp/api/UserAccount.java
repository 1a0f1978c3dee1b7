package com.dalnoren.dealioandroidapp.api;

/**
 * Keeps only the id, name and email. The other constructor arguments are dropped.
 */
public class UserAccount {

    public String id;
    public String name;
    public String email;

    public UserAccount(String id, String name, String email, String phone, String imageUrl, String socialId, String socialType, String about) {
        this.id = id;
        this.name = name;
        this.email = email;
    }
}
