/*
 * Shows a swipeable series of pages, one per "laugh" item fetched from the server, each rendered
 * as HTML in a WebView. onCreate sets up the toolbar, pager and arrow buttons and logs a
 * screen-view analytics event. It then asks TokenManager for an access token and passes the token
 * to loadItems. The HTTP callbacks in loadItems never touch views; they only post messages to
 * handler, which rebuilds items and shows the pager on the thread that created the activity. The
 * adapter reads the shared items list directly, so every change to items is followed by
 * notifyDataSetChanged.
 */
package com.dalnoren.dealioandroidapp;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.BannerItem;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LaughActivity extends AppCompatActivity {
    Toolbar toolbar;
    ViewPager viewPager;
    LaughPagerAdapter pagerAdapter;
    ImageButton leftArrow, rightArrow;
    ProgressBar progressBar;

    /**
     * Backing list for LaughPagerAdapter. Only handler's case 0 clears and refills it, so it
     * changes only on the handler's thread. Its size drives getCount, the arrow visibility and the
     * right-arrow bound.
     */
    private List<BannerItem> items = new ArrayList<BannerItem>();

    /**
     * Message codes: 0 carries the raw response body under the key "response" and rebuilds items,
     * and 1 signals any request failure. Other codes fall through the switch, and the callback
     * always returns true so every message counts as handled.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0 :
                    // Clearing before parsing means a response that fails to parse never leaves
                    // stale items from an earlier load on screen.
                    items.clear();

                    String response = msg.getData().getString("response");
                    try {
                        // The body must be a JSON array whose element at index 1 is itself the
                        // array of rows; element 0 is never read. An empty outer array skips
                        // parsing and gives zero items, while an outer array of length 1 throws
                        // and lands in the catch.
                        JSONArray jsonArray = new JSONArray(response);
                        if (jsonArray.length() > 0) {
                            JSONArray laughJsonArray = jsonArray.getJSONArray(1);

                            for (int i=0; i<laughJsonArray.length(); i++) {
                                JSONObject row = laughJsonArray.getJSONObject(i);
                                // Rows of any category may arrive, and only those whose category
                                // equals "laugh" ignoring case are kept, so "Laugh" and "LAUGH"
                                // both pass. A kept row missing any of the five fields throws,
                                // which ends the loop with only the rows added before it.
                                if (row.getString("category").equalsIgnoreCase("laugh")) {
                                    String id = row.getString("id");
                                    String category = row.getString("category");
                                    String name = row.getString("name");
                                    String description = row.getString("description");
                                    String points = row.getString("points");

                                    BannerItem item = new BannerItem(id, category, name, description, points);
                                    items.add(item);
                                }
                            }
                        }

                        // Must follow the change to items so the pager asks getCount again and
                        // rebuilds its pages.
                        pagerAdapter.notifyDataSetChanged();

                        progressBar.setVisibility(View.GONE);
                        viewPager.setVisibility(View.VISIBLE);

                        // Sets the arrows for the first page. The left arrow stays hidden, and the
                        // right arrow shows only if a second page exists: 3 items give right
                        // visible, 1 item gives right hidden. With 0 items neither arrow is
                        // touched, so both keep the GONE set in onCreate.
                        if (items.size() > 0) {
                            leftArrow.setVisibility(View.GONE);
                            if (items.size() > 1) {
                                rightArrow.setVisibility(View.VISIBLE);
                            } else {
                                rightArrow.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e)  {
                        // Parse errors still swap the spinner for the pager so the screen leaves
                        // its loading state; the arrows are left as they were.
                        e.printStackTrace();
                        pagerAdapter.notifyDataSetChanged();

                        progressBar.setVisibility(View.GONE);
                        viewPager.setVisibility(View.VISIBLE);
                    }

                    break;
                case 1 :
                    // Shows the toast and, as a parse error does, swaps the spinner for the pager
                    // so the screen leaves its loading state.
                    Toast.makeText(LaughActivity.this, "Unable to contact server. Please try again after sometime.", Toast.LENGTH_LONG).show();
                    pagerAdapter.notifyDataSetChanged();

                    progressBar.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    break;
            }
            return true;
        }
    });

    /**
     * Order matters: every view and pagerAdapter are assigned before the token request. A token
     * callback leads to loadItems and then to handler, which dereferences pagerAdapter,
     * progressBar, viewPager and both arrows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laugh);

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, LaughActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", bundle);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Hidden until handler's case 0 runs, whether parsing succeeds or fails.
        viewPager.setVisibility(View.GONE);

        leftArrow = (ImageButton) findViewById(R.id.imageButton_left_arrow);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the target index from going below 0 when the first page is showing.
                if (viewPager.getCurrentItem() > 0) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem()-1, true);
                }
            }
        });
        leftArrow.setVisibility(View.GONE);
        rightArrow = (ImageButton) findViewById(R.id.imageButton_right_arrow);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() < items.size()) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
                }
            }
        });
        rightArrow.setVisibility(View.GONE);

        pagerAdapter = new LaughPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side of the current one attached, so their WebViews are
        // not rebuilt and reloaded when the user swipes back and forth nearby.
        viewPager.setOffscreenPageLimit(2);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // First page hides the left arrow, last page hides the right one, and any other page
            // shows both. With 4 items, position 3 equals size - 1 and shows only the left arrow,
            // while position 2 shows both.
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    leftArrow.setVisibility(View.GONE);
                    rightArrow.setVisibility(View.VISIBLE);
                } else if (position == items.size()-1) {
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.GONE);
                } else  {
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        final TokenManager tokenManager = TokenManager.getInstance(getApplicationContext());
        // Items load only after a token arrives. On failure no request is made, and handler's
        // case 1 reports it as a failed request.
        tokenManager.getToken(new TokenManager.TokenCallback() {
            @Override
            public void onSuccess(TokenData token) {
                loadItems(token.getAccessToken());
            }

            @Override
            public void onFailure(String message) {
                handler.sendEmptyMessage(1);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's Up button closes the activity, and the super call still runs for every
        // item.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the list URL from the base URL, the access token, type=Laugh, the current user's
     * email and app=1. It passes the Content-Type value and the signature from
     * AppUtils.buildSignedRequest to the builder, then sends the call asynchronously. Results
     * reach the UI only through handler messages 0 and 1.
     */
    private void loadItems(String access_token) {
        String url = DealIOApp.getBaseUrl() + "api/Learn/list?access_token=" + access_token + "&type=Laugh&email=" + Uri.encode(User.getInstance().getEmail()) + "&app=1";
        final Bundle logBundle = new Bundle();
        logBundle.putString("url", url);
        // Captured before the call is built so that ApiUtils.getElapsedTime covers building,
        // sending and waiting.
        final long startTime = System.currentTimeMillis();

        try {

            OkHttpClient client = ApiUtils.createHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.addHeader("Content-Type", "application/json");
            builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
            builder.url(url);
            builder.get();

            okhttp3.Call call = client.newCall(builder.build());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);

                    logBundle.putString("status", "failed");
                    logBundle.putString("response", e.getLocalizedMessage());
                    logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    // The body is read once, before branching, so the same text serves as the
                    // message payload or as the source of the error description.
                    String responseStr = response.body().string();
                    // When response.isSuccessful() is true, the body goes to handler as message 0 inside a
                    // Bundle under "response", the key case 0 reads back.
                    if (response.isSuccessful()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("response", responseStr);

                        Message msg = new Message();
                        msg.setData(bundle);
                        msg.what = 0;
                        handler.sendMessage(msg);
                    } else {
                        // Message 1 is posted before the body is examined. The body is then parsed
                        // as a JSON object for its error_description, and if the JSON or that
                        // field is missing, the raw body is recorded instead.
                        handler.sendEmptyMessage(1);

                        try {
                            JSONObject eObject = new JSONObject(responseStr);
                            String message = eObject.getString("error_description");

                            logBundle.putString("status", "failed");
                            logBundle.putString("response", message);
                            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                        } catch (Exception e) {
                            e.printStackTrace();

                            logBundle.putString("status", "failed");
                            logBundle.putString("response", responseStr);
                            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions while building the client or request are handled like a failed request,
            // with a fixed marker recorded in place of a response.
            e.printStackTrace();
            handler.sendEmptyMessage(1);

            logBundle.putString("status", "failed");
            logBundle.putString("response", "json_construction_error");
            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
        }
    }

    /**
     * Builds one inflated page per item on demand and removes it when the pager drops it. getCount
     * reads the activity's items list, so the adapter keeps no list of its own.
     */
    private class LaughPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        LayoutInflater inflater;
        /**
         * Refers only to the WebView of the page instantiated most recently, since each
         * instantiateItem call overwrites it.
         */
        WebView webView;

        public LaughPagerAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The pager hands back the object that instantiateItem returned, which is the page
            // view itself, so it can be removed directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with attachToRoot false and added explicitly below, so the one view is both
            // attached and returned as the page key.
            View itemView = inflater.inflate(R.layout.item_viewpager_laugh_activity, container, false);

            webView = (WebView) itemView.findViewById(R.id.webView);
            // A fully transparent background lets the layout behind the WebView show through.
            webView.setBackgroundColor(Color.TRANSPARENT);
            WebSettings webSettings = webView.getSettings();
            webSettings.setSupportZoom(false);
            // JavaScript and plugins are on for the item markup. A plain WebViewClient makes
            // followed links load inside this WebView instead of another app, and WebChromeClient
            // handles page-level UI such as dialogs.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient());

            // The item's description text is placed raw in the body after a style block that
            // stretches images to full width and sets paragraph size and spacing. That field is
            // therefore rendered as HTML markup, not fetched as an address.
            String bodyContent =
                    "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body style=\"border:0px;margin:0px;text-align:justify;\"><style type = text/css>img {width:100%!important;margin-bottom:16px;}" +
                            "p { " +
                                "font-size:18px!important; " +
                                "margin:0 0 24px 0;" +
                            "}" +
                            "</style>" +
                            items.get(position).description +
                            "</body></html>";
            // Renders the string as is, not as a URL-encoded data URL that a '#' or '%' in the
            // markup would cut or garble, with no base URL; "utf-8" matches the meta tag's charset.
            webView.loadDataWithBaseURL(null, bodyContent, "text/html", "utf-8", null);

            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // An identity check is enough because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }
    }
}
