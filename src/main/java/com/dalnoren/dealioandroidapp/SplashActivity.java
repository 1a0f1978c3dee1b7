/*
 * Runs the launch screen: it probes the server, restores a saved session, checks the app version
 * and maintenance state, loads the user profile, and reads Branch deep link data. It then opens
 * sign-in, introduction, the dashboard or a deep-linked screen. Results of the startup requests,
 * the Branch init and a three-second timer thread become numbered messages for messageHandler,
 * which updates shared boolean flags and, after each message, rechecks whether every signal has
 * arrived. The chain is ordered: a probe success (code 10) restores the session and starts the
 * version check, whose success (code 1) may fetch the profile (code 4 or 5). Failures and blocking
 * states show a dialog instead; its button finishes the activity, in some cases after opening
 * sign-in or the store.
 */
package com.dalnoren.dealioandroidapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.auth.AppPreferences;
import com.dalnoren.dealioandroidapp.auth.AuthManager;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.network.client.ApiRequest;
import com.dalnoren.dealioandroidapp.profile.User;

import okhttp3.MultipartBody;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

/**
 * Each field below is a per-instance flag or value that handleMessage reads when it decides where
 * to go; each starts false or empty on a new instance.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Token and saved-user store. clearSession on it is the forced-logout and deactivation step,
     * and getToken supplies the access token for the profile and player-info calls.
     */
    private TokenManager sessionStore;
    /**
     * App-level preference store, separate from the default SharedPreferences. Its "user" key
     * decides whether a profile fetch happens, and codes 2, 5 and 8 clear all its entries.
     */
    private AppPreferences appPreferences;

    /**
     * Set by back and by the dialog buttons that leave the screen. While it is true, the timer
     * does not post code 0 and the gate does not navigate; onStart resets it.
     */
    private boolean isExiting = false;
    /**
     * The four readiness signals the gate waits for: timer (code 0), version check (codes 1, 2, 8,
     * 9), profile check (codes 4 and 5, or case 1 when there is no saved user) and Branch init
     * (code 7).
     */
    private boolean isTimerDone = false;
    private boolean isConfigChecked = false;
    private boolean isProfileChecked = false;
    /**
     * Filled from the version response before code 1 is posted. Case 1 gives an update precedence
     * over maintenance mode.
     */
    private boolean shouldUpdateApp = false;
    private boolean shouldForceLogout = false;
    /**
     * While true, it stops the gate even when all signals are in. Update, maintenance and the
     * failure paths set it; a normal config or profile result clears it.
     */
    private boolean isNavigationBlocked = false;
    /**
     * Set when the fetched profile's active field is not "1"; the gate then shows the deactivated
     * dialog instead of navigating.
     */
    private boolean isDeactivated = false;
    private boolean isBranchReady = false;
    private boolean isMaintenanceMode = false;

    /**
     * Routes the gate to sign-in or introduction instead of the dashboard. The two popup flags
     * come from the from_popup extra (0 or 1) and pick which sign-in intent is built.
     */
    private boolean shouldOpenSignIn = false;
    private boolean openSignInFromPopupZero = false;
    private boolean openSignInFromPopupOne = false;

    /**
     * Stays true only when the Branch params carry both look_at and nav_to. deepLinkTarget picks
     * the screen and deepLinkId the item.
     */
    private boolean hasDeepLink = false;
    private String deepLinkId = "";
    private String deepLinkTarget = "";
    /**
     * Maintenance text from the version response (android_description). Code 3 overwrites it with
     * a fixed message.
     */
    private String serverMessage = "";

    /**
     * Created without an explicit Looper, so it uses the looper of the thread that builds the
     * activity, the main thread. The case handling and the gate check therefore run one message at
     * a time there. The timer thread and the request callbacks reach it by posting numbered
     * messages.
     */
    public Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Codes: 0 timer, 1 version ok, 2 version or token failure, 3 fixed maintenance
            // notice, 4 profile received, 5 profile failed, 6 show update dialog, 7 Branch ready,
            // 8 reset and go to sign-in, 9 maintenance, 10 probe ok, 11 probe failed.
            switch (msg.what) {
                case 0: // Timer Reached
                    isTimerDone = true;
                    break;
                case 1: // Config Checked
                    isConfigChecked = true;
                    // Update wins over maintenance. In this branch isProfileChecked is not set, so
                    // the gate stays closed and the update dialog decides what happens next.
                    if (shouldUpdateApp) {
                        Log.d("DealIO", "Should Update App");

                        isNavigationBlocked = true;

                        // Force logout applies only together with an update. It clears the stored
                        // session and sets shouldOpenSignIn before the update dialog is posted.
                        if (shouldForceLogout) {
                            Log.d("DealIO", "Should Force Logout");

                            // Force Logout
                            sessionStore.clearSession();
                            shouldOpenSignIn = true;
                        }

                        // Show Update App Popup...
                        messageHandler.sendEmptyMessage(6);
                    } else if (isMaintenanceMode) {
                        Log.d("DealIO", "Is in Maintenance mode");

                        isNavigationBlocked = true;

                        // Show Maintenance Popup...
                        messageHandler.sendEmptyMessage(9);
                    } else {
                        isNavigationBlocked = false;
                        // A saved user means a session to check. A token from getToken leads to
                        // fetchProfile and then code 4 or 5. A token failure is posted as code 2,
                        // so its text goes through the config-failure handling, including the
                        // expired refresh token test.
                        if (appPreferences.contains("user")) {
                            sessionStore.getToken(new TokenManager.TokenCallback() {
                                @Override
                                public void onSuccess(TokenData token) {
                                    fetchProfile(token.getAccessToken());
                                }

                                @Override
                                public void onFailure(String error) {
                                    Bundle extras = new Bundle();
                                    extras.putString("error_description", error);

                                    Message msg = new Message();
                                    msg.setData(extras);
                                    msg.what = 2;
                                    messageHandler.sendMessage(msg);
                                }
                            });

                        } else {
                            // With no saved user there is nothing to fetch, so the profile signal
                            // is marked done. The gate then opens the introduction, or sign-in if
                            // a from_popup extra asked for it.
                            shouldOpenSignIn = true;
                            isProfileChecked = true;
                        }
                    }
                    break;
                case 2: // Config Failed
                    isConfigChecked = true;
                    isNavigationBlocked = true;

                    // Default text, kept when the failure carries no description or an empty one.
                    String errorMsg = "We're in the process of upgrading dealio to improve your experience - please check back later";

                    Bundle extras = msg.getData();
                    if (extras != null) {
                        String error = extras.getString("error_description");
                        if (error.equalsIgnoreCase("") == false) {
                            errorMsg = error;
                        }
                    }

                    // A refresh token the server rejects means the saved session cannot be used.
                    // The app preferences are cleared, and the dialog sends the user to sign-in
                    // instead of just closing.
                    if (errorMsg.contains("refresh_token is unknown or invalid")) {
                        AppPreferences.Editor editor = appPreferences.edit();
                        editor.clear();
                        editor.apply();

                        // Each dialog in this handler is guarded by isFinishing, so a message that
                        // arrives late builds no dialog for an activity that is already closing.
                        if (isFinishing() == false)
                            showAlertThenSignIn("Alert", "Your session has expired. Please login again.");
                    } else {
                        if (isFinishing() == false)
                            showAlert("Alert", errorMsg);
                    }
                    break;
                // Shows the maintenance dialog with fixed text, replacing any server message.
                // Unlike code 9, it leaves the readiness and blocking flags as they are.
                case 3:
                    serverMessage = "We're in the process of upgrading dealio to improve your experience - please check back later";
                    if (isFinishing() == false)
                        showMaintenanceDialog(serverMessage);
                    break;
                case 4: // Profile Fetched
                    isProfileChecked = true;
                    Bundle data = msg.getData();
                    // The body is parsed as JSON only to prove it is valid; its string form then
                    // fills the User singleton. Any exception in this block, including from the
                    // getters below, ends in code 5.
                    if (data != null) {
                        String response = data.getString("response");
                        try {
                            JSONObject json = new JSONObject(response);
                            User user = User.getInstance();
                            user.setUser(json.toString());

                            // If the server record lacks an adjust or player id, updated_player_id
                            // in the default preferences is reset to false.
                            if (user.getAdjust_id().equalsIgnoreCase("") || user.getPlayer_id().equalsIgnoreCase("")) {
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                sp.edit().putBoolean("updated_player_id", false).apply();
                            }

                            // The refreshed user is serialized with Gson and saved through
                            // TokenManager, replacing the stored copy.
                            String userJson = new Gson().toJson(user);
                            TokenManager.getInstance(getApplicationContext()).saveUser(userJson);

                            // Update Server User info...
                            String player_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("player_id", "");
                            String adjust_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("adjust_id", "");
                            // Both locally stored ids must be non-empty. An update is then sent
                            // when either id differs from the server record (ignoring case) or the
                            // server has no user_os. Example: stored player_id "p2" against server
                            // "p1" triggers updatePlayerInfo; equal ids with a user_os set do not.
                            // A token failure here is ignored.
                            if (player_id.equalsIgnoreCase("") == false && adjust_id.equalsIgnoreCase("") == false) {
                                if (!(user.getPlayer_id().equalsIgnoreCase(player_id) && user.getAdjust_id().equalsIgnoreCase(adjust_id)) || user.getUser_os().equalsIgnoreCase("")) {
                                    sessionStore.getToken(new TokenManager.TokenCallback() {
                                        @Override
                                        public void onSuccess(TokenData token) {
                                            updatePlayerInfo(token.getAccessToken());
                                        }

                                        @Override
                                        public void onFailure(String error) {

                                        }
                                    });
                                }
                            }

                            // Cleared before the active check, so a deactivated account still
                            // passes the gate, which then shows the deactivated dialog rather than
                            // navigating.
                            isNavigationBlocked = false;

                            // Any value other than "1" counts as deactivated, and the stored
                            // session is cleared at once.
                            if (user.getActive().equalsIgnoreCase("1") == false) {
                                sessionStore.clearSession();
                                isDeactivated = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("DealIO", "Invalid Data Format. Unable to parse User Profile");

                            // Code 5 is posted with no data, so case 5 falls back to its default
                            // error text.
                            isNavigationBlocked = true;
                            messageHandler.sendEmptyMessage(5);
                        }
                    }
                    break;
                case 5: // Profile Failed
                    // Sets the profile signal but also blocks, so the gate does not navigate; the
                    // dialog decides the exit.
                    isProfileChecked = true;
                    isNavigationBlocked = true;

                    String err = "Cannot fetch your details. Please try again after sometime. If the problem persists, please contact support.";
                    Bundle errorData = msg.getData();
                    if (errorData != null) {
                        // getString with a default returns the default only when the key is absent
                        // or maps to null. Code 5 from a parse failure therefore shows the default
                        // text, while an empty description stays empty and reaches the
                        // expired-session branch.
                        err = errorData.getString("error_description", err);
                    }

                    // An empty error is treated as an expired session: the app preferences are
                    // cleared and the dialog leads to sign-in.
                    if (err.equalsIgnoreCase("")) {
                        AppPreferences.Editor editor = appPreferences.edit();
                        editor.clear();
                        editor.apply();

                        if (isFinishing() == false)
                            showAlertThenSignIn("Alert", "Your session has expired. Please login again.");
                    } else {
                        if (isFinishing() == false)
                            showAlert("Alert", err);
                    }
                    break;
                case 6: // Show Update App Dialog
                    if (isFinishing() == false)
                        showUpdateDialog();
                    break;
                // The Branch callback writes hasDeepLink, deepLinkId and deepLinkTarget before it
                // posts this code, so the gate sees them already set.
                case 7: // Branch Initialised
                    isBranchReady = true;
                    break;
                // Marks the version signal done without blocking and clears the app preferences.
                // Once the other three signals are in, the gate routes to sign-in or introduction.
                case 8: // Reset the stored session and go to sign in
                    isConfigChecked = true;
                    isNavigationBlocked = false;
                    shouldOpenSignIn = true;

                    AppPreferences.Editor editor = appPreferences.edit();
                    editor.clear();
                    editor.apply();
                    break;
                case 9: // App is in Maintenance mode
                    isConfigChecked = true;
                    isNavigationBlocked = true;

                    if (isFinishing() == false)
                        showMaintenanceDialog(serverMessage);
                    break;
                // The probe succeeded: the session is restored from storage and the version check
                // starts.
                case 10:
                    restoreSession();
                    break;
                // The probe failed. The attached error_description is not shown. The version check
                // never starts, so isConfigChecked stays false, the gate cannot open, and the
                // dialog's button is the exit.
                case 11 :
                    if(isFinishing() == false)
                        showAlert("Alert", "Cannot fetch your details. Please try again after sometime. If the problem persists, please contact support.");
                    break;
            }

            // Navigation happens only when all four signals are in (timer, version check, profile
            // check, deep link init), no error or dialog is blocking, and the user has not left
            // with back. This check runs after every message, so whichever signal arrives last
            // triggers navigation. A blocked or failed path never navigates; its dialog finishes
            // the activity instead.
            if (isTimerDone == true
                    && isConfigChecked == true
                    && isProfileChecked == true
                    && isNavigationBlocked == false
                    && isBranchReady == true
                    && isExiting == false) {
                // Popup value 0 opens sign-in plainly, value 1 opens it with from_popup=1 passed
                // on, and otherwise the introduction screen opens. With CLEAR_TOP, an existing
                // instance of the target in the task is reused and the activities above it are
                // removed.
                if (shouldOpenSignIn) {
                    Intent intent = null;

                    if (openSignInFromPopupZero) {
                        intent = new Intent(SplashActivity.this, SignInActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else if (openSignInFromPopupOne) {
                        intent = new Intent(SplashActivity.this, SignInActivity.class)
                                .putExtra("from_popup", 1)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        intent = new Intent(SplashActivity.this, IntroductionActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }

                    // Finishing after startActivity removes the splash, so back from the next
                    // screen does not return here.
                    finish();
                } else if (isDeactivated) {
                    // The splash stays open behind the dialog; it finishes when the user taps Ok.
                    showDeactivatedDialog();
                } else {
                    // If opened from branch, go to the deep link.
                    if (hasDeepLink) {
                        // nav_to picks the screen: "news" and "horoscope" pass look_at as
                        // article_id. Any other value is itself passed as the deal id, with
                        // look_at as the campaign id. Example: nav_to "123" with look_at "9" opens
                        // the deal screen with deal_id 123 and campaign_id 9.
                        if (deepLinkTarget.equalsIgnoreCase("news")) {
                            // Go To News Detail...
                            startActivity(new Intent(SplashActivity.this, NewsDetailActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .putExtra("isFromOutsideLink", true)
                                    .putExtra("article_id", deepLinkId));
                        } else if (deepLinkTarget.equalsIgnoreCase("horoscope")) {
                            // Go To Horoscope Detail...
                            startActivity(new Intent(SplashActivity.this, HoroscopeActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .putExtra("isFromOutsideLink", true)
                                    .putExtra("article_id", deepLinkId));
                        } else {
                            // Go To Deal Detail...
                            startActivity(new Intent(SplashActivity.this, DealsViewPagerActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .putExtra("isFromOutsideLink", true)
                                    .putExtra("deal_id", deepLinkTarget)
                                    .putExtra("campaign_id", deepLinkId));
                        }
                    } else {
                        // Go to Dashboard...
                        startActivity(new Intent(SplashActivity.this, DashboardActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }

                    finish();
                }
            }
            // Returning true marks the message as handled, so the Handler does not go on to its
            // own handleMessage.
            return true;
        }
    });

    /**
     * Starts the startup chain with a GET to the probe URL. A JSON body with an ip field stores it
     * as ip_address in the default preferences and posts code 10. A failure, an error response, or
     * a body without ip posts code 11. When the callback receives a null bundle, nothing is
     * posted.
     */
    private void checkServerConnection() {
        final Bundle logBundle = new Bundle();
        final long startTime = System.currentTimeMillis();

        final String url = DealIOApp.getProbeUrl();
        logBundle.putString("url", url);

        Bundle request = new Bundle();
        request.putString("method", "get");
        request.putString("url", url);

        ApiRequest.send(getApplicationContext(), request, false, null, null, new ApiRequest.ResponseCallback() {
            @Override
            public void onFailure(Bundle extras) {
                if(extras != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("error_description", extras.getString("response"));

                    Message msg = new Message();
                    msg.setData(bundle);
                    msg.what = 11;
                    messageHandler.sendMessage(msg);
                }
            }

            @Override
            public void onError(Bundle extras) {
                if(extras != null) {
                    String response = extras.getString("response");

                    Bundle bundle = new Bundle();
                    try {
                        // Uses the server's error_description when the body is JSON, otherwise the
                        // raw body text.
                        JSONObject object = new JSONObject(response);
                        String desc = object.getString("error_description");
                        bundle.putString("error_description", desc);
                    } catch (Exception e) {
                        e.printStackTrace();

                        bundle.putString("error_description", response);
                    }

                    Message msg = new Message();
                    msg.setData(bundle);
                    msg.what = 11;
                    messageHandler.sendMessage(msg);
                }
            }

            @Override
            public void onSuccess(Bundle extras) {
                if(extras != null) {
                    String response = extras.getString("response");

                    try {
                        // The probe body must be JSON with an ip field; anything else is handled
                        // like a failed probe.
                        JSONObject json= new JSONObject(response);
                        String ip= json.getString("ip");

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        sp.edit().putString("ip_address", ip).apply();

                        messageHandler.sendEmptyMessage(10);
                    } catch (Exception e) {
                        e.printStackTrace();

                        messageHandler.sendEmptyMessage(11);

                        logBundle.putString("response", response);
                        logBundle.putString("status", "failed");
                        logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));

                    }
                }
            }
        });
    }

    /**
     * Fetches the version record and sets the flags case 1 reads. A non-empty android_description
     * means maintenance, android_name is compared as an integer with 18, and android_force_logout
     * equal to 1 forces logout only when an update is due. Example: android_name "19" with
     * android_force_logout "1" sets shouldUpdateApp and shouldForceLogout; "18" gives no update.
     * Any parse failure, such as a non-numeric android_name or android_force_logout, becomes code
     * 2 with the exception message.
     */
    private void checkAppVersion() {
        final Bundle logBundle = new Bundle();
        final long startTime = System.currentTimeMillis();

        final String url = DealIOApp.getBaseUrl() + "api/version/get/1";
        logBundle.putString("url", url);

        Bundle request = new Bundle();
        request.putString("method", "get");
        request.putString("url", url);

        ApiRequest.send(getApplicationContext(), request, false, null, null, new ApiRequest.ResponseCallback() {
            @Override
            public void onFailure(Bundle extras) {
                if (extras != null) {
                    Bundle bundle = new Bundle();
                    // A transport-level failure passes the raw response text as the error
                    // description for case 2.
                    bundle.putString("error_description", extras.getString("response"));

                    Message msg = new Message();
                    msg.setData(bundle);
                    msg.what = 2;
                    messageHandler.sendMessage(msg);
                }
            }

            @Override
            public void onError(Bundle extras) {
                if (extras != null) {
                    String response = extras.getString("response");
                    Bundle bundle = new Bundle();
                    try {
                        JSONObject json = new JSONObject(response);
                        String error = json.getString("error_description");
                        logBundle.putString("response", error);

                        bundle.putString("error_description", error);
                    } catch (Exception e) {
                        e.printStackTrace();

                        logBundle.putString("response", response);

                        bundle.putString("error_description", response);
                    }
                    logBundle.putString("status", "failed");
                    logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));

                    Message msg = new Message();
                    msg.setData(bundle);
                    msg.what = 2;
                    messageHandler.sendMessage(msg);
                }
            }

            @Override
            public void onSuccess(Bundle extras) {
                if (extras != null) {
                    String response = extras.getString("response");

                    try {
                        JSONObject json = new JSONObject(response);
                        String version = json.getString("android_name");
                        String logout = json.getString("android_force_logout");
                        // Set before code 1 is posted, so code 9's dialog shows this text.
                        serverMessage = json.getString("android_description");

                        if (serverMessage.equalsIgnoreCase("")) {
                            isMaintenanceMode = false;
                        } else {
                            isMaintenanceMode = true;
                        }

                        int force_logout = Integer.parseInt(logout);

                        // The same 18 is sent as app_version in updatePlayerInfo. Only a strictly
                        // greater server value turns on the update.
                        if (18 < Integer.parseInt(version)) {
                            shouldUpdateApp = true;

                            shouldForceLogout = (force_logout == 1)? true : false;
                        } else {
                            shouldUpdateApp = false;
                        }

                        messageHandler.sendEmptyMessage(1);
                    } catch (Exception e) {
                        e.printStackTrace();

                        logBundle.putString("response", e.getLocalizedMessage());
                        logBundle.putString("status", "failed");
                        logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));

                        Bundle bundle = new Bundle();
                        bundle.putString("error_description", e.getLocalizedMessage());

                        Message msg = new Message();
                        msg.setData(bundle);
                        msg.what = 2;
                        messageHandler.sendMessage(msg);
                    }
                }
            }
        });
    }

    /**
     * When a token exists, loads the saved user into the User singleton, and in every case
     * continues to the version check. With a token but a missing or empty "user" entry, sign-in is
     * forced and the singleton cleared. With no token the flags stay as they are, so case 1 later
     * decides from the "user" key.
     */
    private void restoreSession() {
        if (sessionStore.hasToken()) {
            if (appPreferences.contains("user")) {
                User user = User.getInstance();

                String data = appPreferences.getString("user", "");
                if (data.equalsIgnoreCase("")) {
                    sessionStore.clearSession();
                    shouldOpenSignIn = true;

                    User.getInstance().clearUser();
                } else {
                    user.setUser(data);
                    // This overrides a true value set in onCreate from a from_popup extra, so a
                    // restored user is not sent to sign-in.
                    shouldOpenSignIn = false;
                }
            } else {
                shouldOpenSignIn = true;

                User.getInstance().clearUser();
            }
        }

        checkAppVersion();
    }

    /**
     * Offers a single update button. It opens the store page for this package through a market
     * link, or the web store page when no app handles that link, then finishes the splash. Setting
     * isExiting first keeps the gate from navigating meanwhile.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.update_app));
        builder.setMessage(getResources().getString(R.string.update_app_desc));
        builder.setPositiveButton(getResources().getString(R.string.button_update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                isExiting = true;

                try {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY, NEW_DOCUMENT and MULTIPLE_TASK open the store in a separate task
                    // that is not kept in the history.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(goToMarket);
                } catch (android.content.ActivityNotFoundException anfe) {
                    Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(goToMarket);
                }

                finish();
            }
        });

        Dialog dlg = builder.create();
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }

    /**
     * The Ok button marks the activity as exiting and closes it without opening any other screen.
     */
    private void showDeactivatedDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert");
        builder.setMessage("Your account has been deactivated. Please contact support for further assistance.");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                isExiting = true;

                SplashActivity.this.finish();
            }
        });

        Dialog dlg = builder.create();
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // isExiting is set so the timer thread does not post code 0 into an activity that is
        // closing, and the gate does not open the next screen after the user has left.
        isExiting = true;
    }

    /**
     * Sets up the stores, records the carrier name, starts the probe chain and the timer, and
     * reads the from_popup extra. The extra is read after the probe starts, but its flags are used
     * only by the gate. The gate cannot run until onCreate returns, because the posted messages
     * are handled on this same main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, SplashActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", bundle);

        sessionStore = TokenManager.getInstance(getApplicationContext());
        appPreferences = new AppPreferences(getApplicationContext());

        // Stores a carrier name under network_operator: the SIM operator name, else the network
        // operator name. If both are empty, a multi-line dump of telephony fields is stored
        // instead, so the value is not empty.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(tm != null){
            String operator = tm.getSimOperatorName();
            if(operator.equalsIgnoreCase("") == true) {
                operator = tm.getNetworkOperatorName();

                if(operator.equalsIgnoreCase("") == true) {
                    String debug = "";
                    debug += "NetworkCountryIso = " + tm.getNetworkCountryIso() + "\n";
                    debug += "NetworkOperator = " + tm.getNetworkOperator() + "\n";
                    debug += "NetworkOperatorName = " + tm.getNetworkOperatorName() + "\n";
                    debug += "NetworkType = " + tm.getNetworkType() + "\n";
                    debug += "PhoneType = " + tm.getPhoneType() + "\n";
                    debug += "SimCountryIso = " + tm.getSimCountryIso() + "\n";
                    debug += "SimOperator = " + tm.getSimOperator() + "\n";
                    debug += "SimOperatorName = " + tm.getSimOperatorName() + "\n";
                    debug += "SimState = " + tm.getSimState() + "\n";

                    operator = debug;
                }
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            sp.edit().putString("network_operator", operator).apply();
        }

        checkServerConnection();

        // Sleeps in 100 ms steps, 30 of them for 3000 ms. An interrupt ends the wait early, but
        // the finally block still posts code 0 unless the user has left.
        Thread timerThread = new Thread () {
            public void run () {
                try {
                    int waited = 0;
                    // Wait for 3 seconds to complete the splash screen
                    while(waited < 3000) {
                        sleep(100);
                        waited += 100;
                    }
                } catch(InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (!isExiting) {
                        messageHandler.sendEmptyMessage(0);
                    }
                }
            }
        };
        timerThread.start();

        final Bundle extras = getIntent().getExtras();
        // from_popup 0 or 1 selects a sign-in variant. Any other value still sets the sign-in path
        // but ends at the introduction screen. restoreSession may later turn the path off again.
        if(extras != null) {
            if(extras.containsKey("from_popup")) {
                int flag = extras.getInt("from_popup");

                shouldOpenSignIn = true;

                if(flag == 0) {
                    openSignInFromPopupZero = true;
                } else if(flag == 1) {
                    openSignInFromPopupOne = true;
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent, so the Branch init in onStart reads the new link's data
        // rather than that of the launch intent.
        this.setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back on the splash after leaving it with back: the gate may navigate again.
        isExiting = false;

        // Branch...
        Branch branch = Branch.getInstance();

        // Branch init
        branch.initSession(new Branch.BranchReferralInitListener(){
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // Without a Branch error, the link counts only if both look_at and nav_to are
                // present. A missing key, a JSON error or a Branch error resets hasDeepLink. Code
                // 7 is posted in every case, so a failed init does not hold the gate.
                if (error == null) {
                    hasDeepLink = true;

                    try {
                        JSONObject json = new JSONObject(referringParams.toString());
                        if (json.has("look_at") && json.has("nav_to")) {
                            deepLinkId = json.getString("look_at");
                            deepLinkTarget = json.getString("nav_to");
                        } else {
                            hasDeepLink = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        hasDeepLink = false;
                    }
                } else {
                    hasDeepLink = false;
                }

                messageHandler.sendEmptyMessage(7);
            }
        }, this.getIntent().getData(), this);
    }

    /**
     * Posts the device identifiers and the user's contact fields to the update-user endpoint as a
     * multipart form. The IP comes from the probe, and the player and adjust ids from the default
     * preferences. Only success has an effect: it sets updated_player_id to true. Failures and
     * errors are not retried and do not touch the gate.
     */
    private void updatePlayerInfo(String accessToken) {
        String ip = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ip_address", "");
        String player_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("player_id", "");
        String adjust_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("adjust_id", "");

        final Bundle logBundle = new Bundle();
        final long startTime = System.currentTimeMillis();

        try {
            MultipartBody.Builder params = new MultipartBody.Builder();
            params.setType(MultipartBody.FORM);
            params.addFormDataPart("access_token", accessToken);
            params.addFormDataPart("active", "1");
            params.addFormDataPart("app_version", String.valueOf(18));
            params.addFormDataPart("ip_address", ip);
            params.addFormDataPart("email", User.getInstance().getEmail());
            params.addFormDataPart("player_id", player_id);
            params.addFormDataPart("adjust_id", adjust_id);
            params.addFormDataPart("phone", User.getInstance().getPhone());
            params.addFormDataPart("register_type", User.getInstance().getRegister_type());
            params.addFormDataPart("phone_number", User.getInstance().getPhone());

            MultipartBody formBody = params.build();

            // The path ends with the user's id from the User singleton, which case 4 filled just
            // before this call.
            String url = AuthManager.URL_UPDATE_USER + User.getInstance().getId() + "/?app=1";
            logBundle.putString("url", url);

            Bundle request = new Bundle();
            request.putString("method", "post");
            request.putString("url", url);

            Bundle headers = new Bundle();
            // The phone number is sent both as a header and in two form fields.
            headers.putString("phone", User.getInstance().getPhone());

            ApiRequest.send(getApplicationContext(), request, true, headers, formBody, new ApiRequest.ResponseCallback() {
                @Override
                public void onFailure(Bundle extras) {
                    logBundle.putString("status", "failed");
                    logBundle.putString("response", extras.getString("response"));
                    logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                }

                @Override
                public void onError(Bundle extras) {
                    String response = extras.getString("response");

                    try {
                        JSONObject json = new JSONObject(response);
                        String error = json.getString("error_description");
                        logBundle.putString("response", error);
                    } catch (Exception e) {
                        e.printStackTrace();

                        logBundle.putString("response", response);
                    }
                }

                @Override
                public void onSuccess(Bundle extras) {
                    if (extras != null) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        sp.edit().putBoolean("updated_player_id", true).apply();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generic error dialog. Its Ok button finishes the activity without opening another screen.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        Dialog dlg = builder.create();
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }

    /**
     * The access token goes into the query string as it is, and the email encoded. The uid is
     * added for every register type except "custom".
     */
    private void fetchProfile(String accessToken) {
        String url = DealIOApp.getBaseUrl() + "api/profile/?access_token=" + accessToken +
                "&email=" + Uri.encode(User.getInstance().getEmail()) + "&app=1";

        if(User.getInstance().getRegister_type().equalsIgnoreCase("custom") == false) {
            url += "&uid=" + User.getInstance().getId();
        }

        final Bundle logBundle = new Bundle();
        logBundle.putString("url", url);

        final long startTime = System.currentTimeMillis();

        Bundle request = new Bundle();
        request.putString("method", "get");
        request.putString("url", url);

        // Success hands the raw body on as code 4, so it is parsed on the main thread. Failure and
        // error both become code 5. On error, error_description is taken from the JSON body when
        // it parses, else the raw text is used.
        ApiRequest.send(getApplicationContext(), request, true, null, null, new ApiRequest.ResponseCallback() {
            @Override
            public void onFailure(Bundle extras) {
                if(extras != null) {
                    String response = extras.getString("response");

                    Bundle bundle = new Bundle();
                    bundle.putString("error_description", response);

                    Message msg = new Message();
                    msg.setData(bundle);
                    msg.what = 5;
                    messageHandler.sendMessage(msg);
                }
            }

            @Override
            public void onError(Bundle extras) {
                if(extras != null) {
                    String response = extras.getString("response");
                    Bundle bundle = new Bundle();
                    try {
                        JSONObject json = new JSONObject(response);
                        String error = json.getString("error_description");
                        logBundle.putString("response", error);

                        bundle.putString("error_description", error);
                    } catch (Exception e) {
                        e.printStackTrace();

                        logBundle.putString("response", response);

                        bundle.putString("error_description", response);
                    }
                    logBundle.putString("status", "failed");
                    logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));

                    Message msg = new Message();
                    msg.setData(bundle);
                    msg.what = 5;
                    messageHandler.sendMessage(msg);
                }
            }

            @Override
            public void onSuccess(Bundle extras) {
                if(extras != null) {
                    String response = extras.getString("response");

                    Bundle bundle = new Bundle();
                    bundle.putString("response", response);

                    Message msg = new Message();
                    msg.setData(bundle);
                    msg.what = 4;
                    messageHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Ok closes the activity. The text comes from the caller: the server's android_description, or
     * the fixed text of code 3.
     */
    private void showMaintenanceDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_maintenance_mode));
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        Dialog dlg = builder.create();
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }

    /**
     * Used for an expired session. The button sets isExiting so the gate cannot also navigate,
     * opens sign-in and finishes the splash.
     */
    private void showAlertThenSignIn(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                isExiting = true;

                Intent intent = new Intent(SplashActivity.this, SignInActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                finish();
            }
        });

        Dialog dlg = builder.create();
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }
}
