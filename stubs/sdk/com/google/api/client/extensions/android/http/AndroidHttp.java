/*
 * Stand-in for the Google API Client's com.google.api.client.extensions.android.http.AndroidHttp:
 * gives the stand-in HttpTransport, which carries nothing.
 */
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.HttpTransport;

public final class AndroidHttp {

    private AndroidHttp() {
    }

    public static HttpTransport newCompatibleTransport() {
        return new HttpTransport();
    }
}
