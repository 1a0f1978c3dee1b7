/*
 * Stand-in for the Google People API model com.google.api.services.people.v1.model.Birthday (its
 * free-text form).
 */
package com.google.api.services.people.v1.model;

public final class Birthday {

    private String text;

    public String getText() {
        return text;
    }

    public Birthday setText(String text) {
        this.text = text;
        return this;
    }
}
