/*
 * Requests OAuth tokens from URL_TOKEN through a single shared instance. login posts a password
 * grant or a client_credentials grant, and refreshToken posts a refresh_token grant. Both first
 * encrypt a JSON of email, UTC minute and stored IP address with AesCrypto and send it in an
 * api_signature header. login reports results as Handler messages, while refreshToken parses the
 * reply into a TokenData, saves it through TokenManager and then calls the supplied callback.
 */
package com.dalnoren.dealioandroidapp.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.dalnoren.dealioandroidapp.DealIOApp;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.profile.User;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;

public class AuthManager {
    /**
     * Created on the first getInstance call.
     */
    private static AuthManager instance;

    /**
     * Built once at class load by plain concatenation, so getBaseUrl must end with its path
     * separator.
     */
    public static final String URL_EDIT_USER = DealIOApp.getBaseUrl() + "api/users/edit/0";
    public static final String URL_UPDATE_USER = DealIOApp.getBaseUrl() + "api/users/update/";
    public static final String URL_TOKEN = DealIOApp.getBaseUrl() + "oauth2/token/?app=1";

    private AuthManager() { }

    public static AuthManager getInstance() {
        if (instance == null)
            instance = new AuthManager();
        return instance;
    }

    /**
     * Delegates storage to the TokenManager tied to the given context; refreshToken calls this
     * before it reports success.
     */
    public void saveToken(TokenData token, Context context) {
        TokenManager.getInstance(context).saveToken(token);
    }

    /**
     * Sends a token request and reports through handler with one of three codes. what 1 carries
     * the raw response plus email and uid, 2 marks a transport or setup failure, and 6 marks a
     * server error message. A null loginType throws at the custom check before any request is
     * built. Messages are sent from OkHttp's worker thread, and the Handler's looper decides where
     * they run.
     */
    public void login(final String email,
                      String password,
                      final Handler handler,
                      final String loginType,
                      final String uid,
                      final Context context) {

        // A missing preference gives an empty string, which is still sent as the ip_address field
        // and placed in the signature.
        final String ipAddrs = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("ip_address", "");
        final OkHttpClient client = ApiUtils.createHttpClient();

        // Build request body
        final MultipartBody requestBody;
        // Only "custom", in any letter case, sends the password with the password grant. Every
        // other type uses client_credentials and ignores password.
        if (loginType.equalsIgnoreCase("custom")) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("client_id", "YOUR_CLIENT_ID");
            builder.addFormDataPart("username", email);
            builder.addFormDataPart("password", password);
            builder.addFormDataPart("grant_type", "password");
            builder.addFormDataPart("email", email);
            builder.addFormDataPart("ip_address", ipAddrs);
            requestBody = builder.build();
        } else {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("client_id", "YOUR_CLIENT_ID");
            builder.addFormDataPart("client_secret", "YOUR_CLIENT_SECRET");
            builder.addFormDataPart("grant_type", "client_credentials");
            builder.addFormDataPart("email", email);
            builder.addFormDataPart("username", email);
            builder.addFormDataPart("ip_address", ipAddrs);
            requestBody = builder.build();
        }

        // Prepare log data
        final Bundle logBundle = new Bundle();
        logBundle.putString("email", email);
        logBundle.putString("url", URL_TOKEN);
        logBundle.putString("login_type", loginType);
        // Start point for time_taken; e.g. a reply after 840 ms records "840 ms".
        final long startTime = System.currentTimeMillis();

        try {
            // Build signature
            JSONObject obj = new JSONObject();
            obj.put("email", email);
            obj.put("dt", ApiUtils.getUtcTimestamp());
            obj.put("ip_address", ipAddrs);
            String signature = AesCrypto.encrypt(obj.toString()).getPayload();

            // Prepare header
            String headerParam;
            JSONObject headerObj = new JSONObject();
            headerObj.put("signature", signature);
            headerParam = headerObj.toString();

            // Build request
            Request.Builder builder = new Request.Builder();
            builder.url(URL_TOKEN);
            builder.addHeader("Content-Type", "application/json");
            // The header value is the JSON object wrapping the signature, not the bare ciphertext.
            builder.addHeader("api_signature", headerParam);
            builder.addHeader("User-Agent", "Android");
            builder.post(requestBody);

            // Get token
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                    exception.printStackTrace();
                    logBundle.putString("status", "failed");
                    logBundle.putString("response", exception.getLocalizedMessage());
                    logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));

                    // Notify login error
                    Bundle bundle = new Bundle();
                    bundle.putString("error_description", exception.getLocalizedMessage());
                    Message message = new Message();
                    message.setData(bundle);
                    message.what = 2;
                    handler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    // The body can be read only once, so it is kept as a string for both branches.
                    final String responseBody = response.body().string();
                    if (response.isSuccessful()) {
                        // Notify success
                        Bundle bundle = new Bundle();
                        bundle.putString("response", responseBody);
                        bundle.putString("email", email);
                        bundle.putString("uid", uid);
                        Message message = new Message();
                        message.setData(bundle);
                        message.what = 1;
                        handler.sendMessage(message);
                    } else {
                        // ERROR
                        Bundle bundle = new Bundle();
                        try {
                            // Get error message from server response
                            JSONObject resObj = new JSONObject(responseBody);
                            String errorInfo = resObj.getString("error_description");

                            // Log
                            logBundle.putString("status", "failed");
                            logBundle.putString("response", errorInfo);
                            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));

                            // Notify error
                            bundle.putString("error_description", errorInfo);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            logBundle.putString("status", "failed");
                            logBundle.putString("response", ex.getLocalizedMessage());
                            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));

                            // Notify error
                            bundle.putString("error_description", responseBody);
                        }

                        Message message = new Message();
                        message.setData(bundle);
                        // Code 6 separates a server rejection from the transport failure code 2.
                        message.what = 6;
                        handler.sendMessage(message);
                    }
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();

            // Notify error during token API call
            handler.sendEmptyMessage(2);

            // Log failure
            logBundle.putString("status", "failed");
            logBundle.putString("response", "json_construction_error");
            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
        }
    }

    /**
     * Exchanges a refresh token for a new TokenData. The email of the current User singleton goes
     * into both the form and the signature. The callback runs on an OkHttp worker thread, or at
     * once on the caller's thread if building the signature throws.
     */
    public void refreshToken(String refreshToken, final Context context, final TokenManager.TokenCallback callback) {
        final String ipAddrs = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("ip_address", "");
        final OkHttpClient client = ApiUtils.createHttpClient();

        // Build request body
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("grant_type", "refresh_token");
        builder.addFormDataPart("client_id", "YOUR_CLIENT_ID");
        builder.addFormDataPart("client_secret", "YOUR_CLIENT_SECRET");
        builder.addFormDataPart("refresh_token", refreshToken);
        builder.addFormDataPart("email", User.getInstance().getEmail());
        builder.addFormDataPart("ip_address", ipAddrs);
        final MultipartBody requestBody = builder.build();

        try {
            // Build signature
            JSONObject obj = new JSONObject();
            obj.put("email", User.getInstance().getEmail());
            obj.put("dt", ApiUtils.getUtcTimestamp());
            obj.put("ip_address", ipAddrs);
            String signature = AesCrypto.encrypt(obj.toString()).getPayload();

            // Prepare header
            String headerParam;
            JSONObject headerObj = new JSONObject();
            headerObj.put("signature", signature);
            headerParam = headerObj.toString();

            // Build request
            Request.Builder httpBuilder = new Request.Builder();
            httpBuilder.url(URL_TOKEN);
            httpBuilder.addHeader("Content-Type", "application/json");
            httpBuilder.addHeader("api_signature", headerParam);
            httpBuilder.addHeader("User-Agent", "Android");
            httpBuilder.post(requestBody);

            // Get new token
            client.newCall(httpBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                    exception.printStackTrace();
                    callback.onFailure(exception.getLocalizedMessage());
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    final String responseBody = response.body().string();
                    if (response.isSuccessful()) {
                        // Success; save token
                        try {
                            // Retrieve JSON
                            JSONObject jsonResponse = new JSONObject(responseBody);

                            // Save the token; it is treated as expired 60 seconds early
                            TokenData token = new TokenData(
                                    jsonResponse.getString("access_token"),
                                    jsonResponse.getString("refresh_token"),
                                    System.currentTimeMillis() + (Long.parseLong(jsonResponse.getString("expires_in")) - 60L) * 1000L);
                            // Example: expires_in "3600" gives expiresAt = now + 3,540,000 ms. A
                            // missing field or a non-numeric expires_in throws into the catch, so
                            // nothing is saved.
                            saveToken(token, context);
                            // The token is saved first, so the callback can already read it
                            // through TokenManager.
                            callback.onSuccess(token);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            callback.onFailure(ex.getLocalizedMessage());
                        }
                    } else {
                        // ERROR
                        try {
                            // Get error message from server response
                            JSONObject resObj = new JSONObject(responseBody);
                            // If the body is not JSON or lacks error_description, the catch passes
                            // the raw body instead.
                            String errorInfo = resObj.getString("error_description");
                            callback.onFailure(errorInfo);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            callback.onFailure(responseBody);
                        }
                    }
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
            // Only failures while building the signature JSON land here, before any network call.
            callback.onFailure(exception.getLocalizedMessage());
        }
    }
}
