/*
 * Stand-in for the Google API Client's com.google.api.client.json.jackson2.JacksonFactory. The
 * stand-in PeopleService parses no JSON, so the factory has nothing to do.
 */
package com.google.api.client.json.jackson2;

public final class JacksonFactory {

    private static final JacksonFactory INSTANCE = new JacksonFactory();

    private JacksonFactory() {
    }

    public static JacksonFactory getDefaultInstance() {
        return INSTANCE;
    }
}
