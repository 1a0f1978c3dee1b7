/*
 * Handles a tap that accepts a phone number: it hides the activity's confirmation pop-up, then
 * asks OneSignal for ids through a PlayerIdHandler that registers the stored phone.
 */
package com.dalnoren.dealioandroidapp;

import android.view.View;

import com.onesignal.OneSignal;

class PhoneConfirmListener implements View.OnClickListener {

    final SignUpActivity activity;
    final String phone;

    PhoneConfirmListener(SignUpActivity activity, String phone) {
        this.activity = activity;
        this.phone = phone;
    }

    @Override
    public void onClick(View view) {
        activity.confirmationPopUp.setVisibility(View.GONE);
        OneSignal.idsAvailable(new PlayerIdHandler(this));
    }
}
