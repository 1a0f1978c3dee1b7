package com.dalnoren.dealioandroidapp.network.client;

import android.content.Context;
import android.os.Bundle;

import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.AppUtils;

import f.a0;
import f.b0;
import f.c0;
import f.e_2;
import f.f_2;
import f.x;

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

    public static void send(Context context, Bundle params, boolean addHeaders,
                            Bundle credentials, b0 payload, ResponseCallback responseCallback) {
        final x client = ApiUtils.createHttpClient();
        a0.a_2 builder = new a0.a_2();
        if (params.containsKey("method") && params.containsKey("url")) {
            // Build and send request
            final String method = params.getString("method");
            if (method != null) {
                if (method.equalsIgnoreCase("get"))
                    builder.b();
                else if (method.equalsIgnoreCase("put"))
                    ;
                else if (method.equalsIgnoreCase("post")) {
                    if (payload != null)
                        builder.a(payload);
                } else {
                    responseCallback.onSuccess(null);
                }

                final String url = params.getString("url");
                if (url != null) {
                    // Set the URL
                    builder.b(url);

                    // Add headers
                    if (addHeaders)
                        addHeaders(context, builder, credentials);

                    // Build and enqueue the request
                    enqueue(context, client, builder.a(), responseCallback);
                } else
                    responseCallback.onSuccess(null);
            } else
                responseCallback.onSuccess(null);
        } else if (!params.containsKey("method")) {
            responseCallback.onSuccess(null);
        } else if (!params.containsKey("url")) {
            responseCallback.onSuccess(null);
        }
    }

    public static void addHeaders(Context context, a0.a_2 builder, Bundle credentials) {
        // Add header
        if (credentials != null) {
            String email = credentials.getString("email"),
                    phone = credentials.getString("phone");
            if (email != null) {
                if (phone != null)
                    builder.a("api_signature", AppUtils.buildSignedContactRequest(context, email, phone));
                else
                    builder.a("api_signature", AppUtils.buildSignedContactRequest(context, email, null));
            } else if (phone != null)
                builder.a("api_signature", AppUtils.buildSignedPhoneRequest(context, phone));
        } else
            builder.a("api_signature", AppUtils.buildSignedRequest(context));

        // Static headers
        builder.a("Content-Type", "application/json");
        builder.a("User-Agent", "Android");
    }

    public static void enqueue(final Context context,
                               final x client,
                               final a0 request,
                               final ResponseCallback callback) {
        client.a(request).a(new f_2() {
            Bundle bundle = new Bundle();

            @Override
            public void a(e_2 call, IOException exception) {
                exception.printStackTrace();
                bundle.putString("response", exception.getLocalizedMessage());
                callback.onFailure(bundle);
            }

            @Override
            public void a(e_2 call, final c0 response) throws IOException {
                final String responseBody = response.j().o();
                bundle.putString("response", responseBody);

                if (response.o())
                    callback.onSuccess(bundle);
                else
                    callback.onError(bundle);
            }
        });
    }
}
