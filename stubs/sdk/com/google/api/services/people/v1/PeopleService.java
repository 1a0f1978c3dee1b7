/*
 * Stand-in for the Google People API client com.google.api.services.people.v1.PeopleService. The
 * People API can't be had here: people().get("people/me") answers, for the credential's selected
 * account, with the gender and birthday of the google account of stubs/stand-ins.json (the
 * fields asked for in setPersonFields). No host is called.
 */
package com.google.api.services.people.v1;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.people.v1.model.Birthday;
import com.google.api.services.people.v1.model.Gender;
import com.google.api.services.people.v1.model.Person;

import dealio.stubs.StandInData;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeopleService {

    private final GoogleAccountCredential credential;

    private PeopleService(GoogleAccountCredential credential) {
        this.credential = credential;
    }

    public People people() {
        return new People();
    }

    public class People {

        public Get get(String resourceName) {
            return new Get(resourceName);
        }

        public class Get {

            private final String resourceName;
            private String personFields = "";

            Get(String resourceName) {
                this.resourceName = resourceName;
            }

            public Get setPersonFields(String personFields) {
                this.personFields = personFields;
                return this;
            }

            /**
             * "people/me" is the selected account; the data file's google account is the only
             * person there is, so any other name, or another account, is not found.
             */
            public Person execute() throws IOException {
                JSONObject google = StandInData.get("google");
                if (!resourceName.equals("people/me") || !google.optString("email").equals(credential.getSelectedAccountName())) {
                    throw new IOException("404 Not Found: " + resourceName);
                }

                List<String> fields = new ArrayList<>();
                for (String field : personFields.split(",")) {
                    fields.add(field.trim());
                }

                Person person = new Person();
                if (fields.contains("genders") && google.has("gender")) {
                    person.setGenders(Collections.singletonList(new Gender().setValue(google.optString("gender"))));
                }
                if (fields.contains("birthdays") && google.has("birthday")) {
                    person.setBirthdays(Collections.singletonList(new Birthday().setText(google.optString("birthday"))));
                }
                return person;
            }
        }
    }

    public static final class Builder {

        private final GoogleAccountCredential credential;

        public Builder(HttpTransport transport, JacksonFactory jsonFactory, GoogleAccountCredential credential) {
            this.credential = credential;
        }

        /**
         * Nothing is sent anywhere, so the name is not kept.
         */
        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public PeopleService build() {
            return new PeopleService(credential);
        }
    }
}
