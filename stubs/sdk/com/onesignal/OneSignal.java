/*
 * Stand-in for the OneSignal Android SDK 3.x (com.onesignal.OneSignal: push player ids and tags).
 * The push service can't be had here: init() makes this device's player id (a random UUID, once per
 * process), idsAvailable hands it over, and sendTag logs the tag. No host is called.
 */
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OneSignal {

    private static final String TAG = "OneSignal";

    private static String userId;
    private static final List<IdsAvailableHandler> waitingHandlers = new ArrayList<>();

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /**
     * Answers on the main thread once the player id exists (after init). There is no push
     * registration here, so registrationId is null.
     */
    public static void idsAvailable(IdsAvailableHandler handler) {
        if (userId == null) {
            waitingHandlers.add(handler);
        } else {
            deliverIds(handler);
        }
    }

    public static void sendTag(String key, String value) {
        Log.d(TAG, "sendTag " + key + " = " + value);
    }

    private static void deliverIds(final IdsAvailableHandler handler) {
        final String id = userId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(id, null);
            }
        });
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static class Builder {

        private Builder() {
        }

        public void init() {
            if (userId == null) {
                userId = UUID.randomUUID().toString();
                Log.d(TAG, "player id " + userId);
            }
            for (IdsAvailableHandler handler : waitingHandlers) {
                deliverIds(handler);
            }
            waitingHandlers.clear();
        }
    }
}
