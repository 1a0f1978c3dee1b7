/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.identity.TwitterLoginButton (Twitter Kit
 * is discontinued): a plain Button, inflatable from XML, that signs in through the stand-in
 * TwitterAuthClient when clicked and reports to the callback set on it.
 */
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {

    private final TwitterAuthClient authClient = new TwitterAuthClient();
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                authClient.authorize(callback);
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    /**
     * The stand-in sign-in opens no activity, so no activity result belongs to it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
