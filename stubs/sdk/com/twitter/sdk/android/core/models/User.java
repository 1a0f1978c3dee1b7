/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.models.User (Twitter Kit is
 * discontinued): the fields of the twitter account of stubs/stand-ins.json.
 */
package com.twitter.sdk.android.core.models;

public class User {

    public final String name;
    public final String email;
    public final String profileImageUrl;

    public User(String name, String email, String profileImageUrl) {
        this.name = name;
        this.email = email;
        this.profileImageUrl = profileImageUrl;
    }
}
