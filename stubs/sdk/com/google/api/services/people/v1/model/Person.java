/*
 * Stand-in for the Google People API model com.google.api.services.people.v1.model.Person: the
 * genders and birthdays the stand-in PeopleService answers with.
 */
package com.google.api.services.people.v1.model;

import java.util.List;

public final class Person {

    private List<Gender> genders;
    private List<Birthday> birthdays;

    public List<Gender> getGenders() {
        return genders;
    }

    public Person setGenders(List<Gender> genders) {
        this.genders = genders;
        return this;
    }

    public List<Birthday> getBirthdays() {
        return birthdays;
    }

    public Person setBirthdays(List<Birthday> birthdays) {
        this.birthdays = birthdays;
        return this;
    }
}
