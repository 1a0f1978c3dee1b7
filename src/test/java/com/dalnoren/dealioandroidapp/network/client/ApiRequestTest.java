/*
 * Sends requests through ApiRequest.send, to the test server or to an unreachable host, and
 * records which of the three callbacks answered. The send helper builds the request Bundle from a
 * method string and a URL. It then waits until a callback sets answered, and keeps that callback's
 * extras in data for the assertions.
 */
package com.dalnoren.dealioandroidapp.network.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.dalnoren.dealioandroidapp.DealIOApp;
import com.dalnoren.dealioandroidapp.ServerTestCase;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.junit.Test;

/** ApiRequest.send: the method and header choice, and which callback answers. */
public class ApiRequestTest extends ServerTestCase {

    private String answered;
    private Bundle data;

    private void send(String method, String url, boolean addHeaders, RequestBody payload) {
        // Reset on each call, so the wait below ends only on this call's callback and not on an
        // earlier one.
        answered = null;
        Bundle request = new Bundle();
        request.putString("method", method);
        request.putString("url", url);
        // The null argument goes in place of extra request data, while payload carries the body,
        // if any.
        ApiRequest.send(context, request, addHeaders, null, payload, new ApiRequest.ResponseCallback() {
            @Override
            public void onSuccess(Bundle extras) {
                data = extras;
                answered = "success";
            }

            @Override
            public void onFailure(Bundle extras) {
                data = extras;
                answered = "failure";
            }

            @Override
            public void onError(Bundle extras) {
                data = extras;
                answered = "error";
            }
        });
        waitFor(() -> answered != null);
    }

    @Test
    public void signedGetSucceedsAndUnsignedIsRefused() {
        String featured = DealIOApp.getBaseUrl() + "api/campaign/?access_token=no&form_action=api&featured=1&app=1";
        // The same URL is sent with and without headers, so only addHeaders decides between
        // success and refusal.
        send("get", featured, true, null);
        assertEquals("success", answered);
        assertNotNull(data.getString("response"));

        send("get", featured, false, null);
        // The server's refusal is answered through onError, unlike the unreachable host below,
        // which is answered through onFailure.
        assertEquals("error", answered);
    }

    @Test
    public void unreachableHostFails() {
        // Port 1 on the loopback address refuses the connection.
        send("get", "http://127.0.0.1:1/", false, null);
        assertEquals("failure", answered);
    }

    /**
     * put goes out as a PUT with its payload (the token endpoint names the method it got); an
     * unknown method fails.
     */
    @Test
    public void putSendsItsPayloadAndAnUnknownMethodFails() {
        String token = DealIOApp.getBaseUrl() + "oauth2/token";
        send("put", token, false, new FormBody.Builder().add("grant_type", "password").build());
        // Only the body is checked here, not which callback ran. The endpoint's reply names PUT,
        // showing the payload went out under that method.
        assertTrue(data.getString("response").contains("PUT is not allowed"));

        // delete is not one of the methods send knows, and the call ends in onFailure.
        send("delete", token, false, null);
        assertEquals("failure", answered);
    }
}
