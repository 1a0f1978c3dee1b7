/*
 * Stand-in for the Google API Client's com.google.api.client.http.HttpTransport. The stand-in
 * PeopleService answers from stubs/stand-ins.json, so the transport carries nothing and no host is
 * called.
 */
package com.google.api.client.http;

public class HttpTransport {
}
