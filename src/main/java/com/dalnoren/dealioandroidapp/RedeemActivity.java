/*
 * Shows a fixed redeem screen. It logs a screen-view analytics event and sets the toolbar title.
 * It then picks one of two background images by the language saved in AppPreferences, and the
 * toolbar home action closes the screen.
 */
package com.dalnoren.dealioandroidapp;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalnoren.dealioandroidapp.auth.AppPreferences;

public class RedeemActivity extends AppCompatActivity {

    Toolbar toolbar;
    TextView titleView;
    ImageView imageView;
    AppPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem);

        /*Firebase analytics*/
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, RedeemActivity.class.getSimpleName());
        firebaseAnalytics.logEvent("android_screen_view", params);

        prefs = new AppPreferences(getApplicationContext());

        toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        titleView = (TextView)this.findViewById(R.id.textView_toolbar_title);
        titleView.setText(this.getResources().getText(R.string.redeem));

        setSupportActionBar(toolbar);
        // The up arrow is turned off but the home icon is shown; a home selection still reaches
        // onOptionsItemSelected, which finishes the activity.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);

        imageView = (ImageView)this.findViewById(R.id.imageView);

        // An unset device_language reads as "en". Only a stored value equal to "in", in any letter
        // case, picks the alternate background; every other value falls to the default image.
        if(prefs.getString("device_language", "en").equalsIgnoreCase("in")){
            imageView.setImageResource(R.drawable.drawable_redeem_background_id);
        }
        else{
            imageView.setImageResource(R.drawable.drawable_redeem_background);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
