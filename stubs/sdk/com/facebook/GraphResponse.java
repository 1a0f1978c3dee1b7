/*
 * Stand-in for the Facebook SDK's com.facebook.GraphResponse, handed to the Graph callback beside
 * the JSON object the stand-in GraphRequest answers with.
 */
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
