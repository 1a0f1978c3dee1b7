/*
 * Logs a screen-view analytics event, then wires three taps, each of which starts the next screen
 * and calls finish() so that Back from that screen does not return here. Sign in and sign up both
 * go to SplashActivity and differ only in the int put under from_popup. The guest link skips
 * SplashActivity and goes straight to DashboardActivity.
 */
package com.dalnoren.dealioandroidapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Shown by SplashActivity when nobody is signed in: sign in or sign up (back through
 * SplashActivity, whose "from_popup" 0 or 1 opens the one or the other), or go on as a guest.
 */
public class IntroductionActivity extends AppCompatActivity {

    Button signInButton;
    Button signUpButton;
    TextView guestLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);

        // The event is the custom android_screen_view, with the class's simple name as the screen
        // name parameter. WebPageActivity logs it in the same way.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, IntroductionActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", bundle);

        signInButton = (Button) findViewById(R.id.button_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling finish() right after startActivity takes this screen off the back stack.
                // The next screen then becomes the one that Back leaves from.
                startActivity(new Intent(IntroductionActivity.this, SplashActivity.class).putExtra("from_popup", 0));
                finish();
            }
        });

        signUpButton = (Button) findViewById(R.id.button_sign_up);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only difference from the sign-in tap is the value 1, which makes
                // SplashActivity open sign-up instead.
                startActivity(new Intent(IntroductionActivity.this, SplashActivity.class).putExtra("from_popup", 1));
                finish();
            }
        });

        guestLink = (TextView) findViewById(R.id.textView_guest);
        // Sets the underline flag on the TextView's paint, so the whole guest text is drawn
        // underlined like a link without a span.
        guestLink.getPaint().setUnderlineText(true);
        guestLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A guest uses the app with the access token "no".
                startActivity(new Intent(IntroductionActivity.this, DashboardActivity.class));
                finish();
            }
        });
    }
}
