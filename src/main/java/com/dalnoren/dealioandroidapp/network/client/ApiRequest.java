/*
 * Builds an OkHttp request from a Bundle holding "method" and "url", can add signed headers, and
 * sends the request asynchronously. Results reach a ResponseCallback as a Bundle whose "response"
 * key holds the body text or an error message. onSuccess handles 2xx replies, onError other HTTP
 * codes, and onFailure transport errors or bad parameters.
 */
package com.dalnoren.dealioandroidapp.network.client;

import android.content.Context;
import android.os.Bundle;

import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.AppUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;

/**
 * This turns app request/data into API responses.
 */
public class ApiRequest {
    public interface ResponseCallback {
        void onSuccess(Bundle data);
        void onFailure(Bundle data);
        void onError(Bundle data);
    }

    /**
     * Accepts only get, put and post, in any letter case. Any other method, a null method or url,
     * or a missing key calls onFailure at once with a fixed message, and no network call is made.
     */
    public static void send(Context context, Bundle params, boolean addHeaders,
                            Bundle credentials, RequestBody payload, ResponseCallback responseCallback) {
        final OkHttpClient client = ApiUtils.createHttpClient();
        Request.Builder builder = new Request.Builder();
        Bundle failure = new Bundle();
        failure.putString("response", "A request needs a url and a method of get, put or post");
        if (params.containsKey("method") && params.containsKey("url")) {
            // Build and send request
            final String method = params.getString("method");
            if (method != null) {
                if (method.equalsIgnoreCase("get"))
                    builder.get();
                else if (method.equalsIgnoreCase("put")) {
                    if (payload != null)
                        builder.put(payload);
                } else if (method.equalsIgnoreCase("post")) {
                    if (payload != null)
                        builder.post(payload);
                } else {
                    responseCallback.onFailure(failure);
                    return;
                }

                final String url = params.getString("url");
                if (url != null) {
                    // Set the URL
                    builder.url(url);

                    // Add headers
                    if (addHeaders)
                        addHeaders(context, builder, credentials);

                    // Build and enqueue the request
                    enqueue(context, client, builder.build(), responseCallback);
                } else
                    responseCallback.onFailure(failure);
            } else
                responseCallback.onFailure(failure);
        } else if (!params.containsKey("method")) {
            responseCallback.onFailure(failure);
        } else if (!params.containsKey("url")) {
            responseCallback.onFailure(failure);
        }
    }

    /**
     * With credentials, email takes priority: email with or without phone uses the contact
     * signature, and phone alone uses the phone signature. A credentials bundle with neither adds
     * no api_signature, while null credentials get the plain signed request.
     */
    public static void addHeaders(Context context, Request.Builder builder, Bundle credentials) {
        // Add header
        if (credentials != null) {
            String email = credentials.getString("email"),
                    phone = credentials.getString("phone");
            if (email != null) {
                if (phone != null)
                    builder.addHeader("api_signature", AppUtils.buildSignedContactRequest(context, email, phone));
                else
                    builder.addHeader("api_signature", AppUtils.buildSignedContactRequest(context, email, null));
            } else if (phone != null)
                builder.addHeader("api_signature", AppUtils.buildSignedPhoneRequest(context, phone));
        } else
            builder.addHeader("api_signature", AppUtils.buildSignedRequest(context));

        // Static headers
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("User-Agent", "Android");
    }

    public static void enqueue(final Context context,
                               final OkHttpClient client,
                               final Request request,
                               final ResponseCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            // Each enqueued call gets its own anonymous Callback, and so its own bundle.
            Bundle bundle = new Bundle();

            @Override
            public void onFailure(Call call, IOException exception) {
                exception.printStackTrace();
                bundle.putString("response", exception.getLocalizedMessage());
                callback.onFailure(bundle);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read once as text. Non-2xx bodies are forwarded too, so onError
                // receives the server's message.
                final String responseBody = response.body().string();
                bundle.putString("response", responseBody);

                if (response.isSuccessful())
                    callback.onSuccess(bundle);
                else
                    callback.onError(bundle);
            }
        });
    }
}
