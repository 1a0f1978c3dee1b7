/*
 * Receives OneSignal ids for a PhoneConfirmListener. A non-null user id is saved as player_id in
 * default preferences and sent as a OneSignal tag. registerUser then runs with the listener's
 * phone whether or not an id arrived, and saving first lets registerUser read the id.
 */
package com.dalnoren.dealioandroidapp;

import android.preference.PreferenceManager;

import com.onesignal.OneSignal;

class PlayerIdHandler implements OneSignal.IdsAvailableHandler {

    final PhoneConfirmListener listener;

    PlayerIdHandler(PhoneConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void idsAvailable(String userId, String registrationId) {
        if (userId != null) {
            PreferenceManager.getDefaultSharedPreferences(listener.activity.getApplicationContext()).edit().putString("player_id", userId).apply();
            OneSignal.sendTag("player_id", userId);
        }
        listener.activity.registerUser(listener.phone);
    }
}
