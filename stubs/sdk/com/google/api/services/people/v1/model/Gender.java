/*
 * Stand-in for the Google People API model com.google.api.services.people.v1.model.Gender.
 */
package com.google.api.services.people.v1.model;

public final class Gender {

    private String value;

    public String getValue() {
        return value;
    }

    public Gender setValue(String value) {
        this.value = value;
        return this;
    }
}
