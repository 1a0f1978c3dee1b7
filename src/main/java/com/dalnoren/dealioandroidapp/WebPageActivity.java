/*
 * Shows a toolbar with an up arrow, logs a screen-view event and loads a URL into a WebView whose
 * plain WebViewClient keeps navigation inside the view. Both extras are read only when the intent
 * carries extras. Without them the toolbar keeps its default title and the WebView stays empty.
 */
package com.dalnoren.dealioandroidapp;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * A web page inside the app: extra "title" on the toolbar, extra "url" in the WebView (the terms
 * and privacy pages).
 */
public class WebPageActivity extends AppCompatActivity {

    Toolbar toolbar;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, WebPageActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", bundle);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar here only because setSupportActionBar ran on
        // the line above. Reordering these lines would make these calls act on a missing bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        webView = (WebView) findViewById(R.id.webView);
        // Links on the page open here too, not in a browser.
        webView.setWebViewClient(new WebViewClient());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing "title" or "url" key yields null from getString rather than skipping these
            // calls.
            getSupportActionBar().setTitle(extras.getString("title"));
            webView.loadUrl(extras.getString("url"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow finishes the screen instead of navigating to a declared parent, so it
            // goes back to whichever screen opened it. The event still falls through to super.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
