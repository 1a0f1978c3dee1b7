package com.dalnoren.dealioandroidapp;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.onesignal.OneSignal;
import com.twitter.sdk.android.core.Twitter;

import io.branch.referral.Branch;

import java.util.UUID;

/**
 * The application: starts the SDKs the screens use and holds the settings that say where the
 * backend is.
 */
public class DealIOApp extends Application {

    private static DealIOApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Branch.getAutoInstance(this);
        OneSignal.startInit(this).init();
        Twitter.initialize(this);

        // The attribution id of this install, sent with the push id to the user record.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sp.contains("adjust_id")) {
            sp.edit().putString("adjust_id", UUID.randomUUID().toString()).apply();
        }
    }

    /**
     * The API root, ending with "/".
     */
    public static String getBaseUrl() {
        return getSetting("base_url", R.string.base_url);
    }

    /**
     * The address that answers the caller's IP address.
     */
    public static String getProbeUrl() {
        return getSetting("probe_url", R.string.probe_url);
    }

    /**
     * The Places text search address, ending where its query starts.
     */
    public static String getPlacesUrl() {
        return getSetting("places_url", R.string.places_url);
    }

    /**
     * True where the app serves Indonesia only.
     */
    public static boolean isIndonesiaOnly() {
        return instance.getResources().getBoolean(R.bool.indonesia_only);
    }

    /**
     * A setting from the default preferences, or the shipped value.
     */
    private static String getSetting(String key, int defaultResId) {
        return PreferenceManager.getDefaultSharedPreferences(instance)
                .getString(key, instance.getString(defaultResId));
    }
}
