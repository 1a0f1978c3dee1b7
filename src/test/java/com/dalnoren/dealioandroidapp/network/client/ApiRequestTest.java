package com.dalnoren.dealioandroidapp.network.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import com.dalnoren.dealioandroidapp.DealIOApp;
import com.dalnoren.dealioandroidapp.ServerTestCase;

import org.junit.Test;

/** ApiRequest.send: the method and header choice, and which callback answers. */
public class ApiRequestTest extends ServerTestCase {

    private String answered;
    private Bundle data;

    private void send(String method, String url, boolean addHeaders) {
        answered = null;
        Bundle request = new Bundle();
        request.putString("method", method);
        request.putString("url", url);
        ApiRequest.send(context, request, addHeaders, null, null, new ApiRequest.ResponseCallback() {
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
        send("get", featured, true);
        assertEquals("success", answered);
        assertNotNull(data.getString("response"));

        send("get", featured, false);
        assertEquals("error", answered);
    }

    @Test
    public void unreachableHostFails() {
        send("get", "http://127.0.0.1:1/", false);
        assertEquals("failure", answered);
    }
}
