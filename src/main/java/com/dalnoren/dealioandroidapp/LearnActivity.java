/*
 * Shows a swipeable series of "learn" pages fetched from the server and reports each viewed page
 * to a campaign endpoint. The flow runs from a token request to loadItems, then to handler message
 * 0, which fills items. Each page selection then posts message 2, whose case checks that the page
 * is still current, gets a fresh token and calls insertCampaign. Network callbacks never touch
 * views; they only post to handler, which runs on the thread that created the activity. Item HTML
 * is shown in WebViews whose client refuses every navigation, so links inside an item never leave
 * the page.
 */
package com.dalnoren.dealioandroidapp;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.webkit.WebResourceRequest;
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

public class LearnActivity extends AppCompatActivity {
    Toolbar toolbar;
    ViewPager viewPager;
    LearnPagerAdapter pagerAdapter;
    ImageButton leftArrow, rightArrow;
    ProgressBar progressBar;
    /**
     * Index last passed to onPageSelected, or -1 before any page is reported. Case 2 compares it
     * with the pager's current item, so a report goes out only while that page is still current
     * when the message is handled.
     */
    int currentPosition = -1;

    /**
     * Backing list for LearnPagerAdapter, cleared and refilled only in handler's case 0. Case 2
     * reads it by the pager's current index.
     */
    private List<BannerItem> items = new ArrayList<BannerItem>();

    /**
     * True until onPageScrolled has produced the first onPageSelected(0); cleared after that
     * single use, so page 0 is reported this way only once.
     */
    boolean initialScrollPending = true;

    /**
     * Codes 0 and 1 load items and report failures. Code 2 handles page-view reporting. Codes 3
     * and 4, which insertCampaign posts, have no case, so the switch does nothing for them.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0 :
                    // Cleared before parsing so a failed parse never mixes in items from an
                    // earlier load.
                    items.clear();

                    String response = msg.getData().getString("response");
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        if (jsonArray.length() > 0) {
                            // The body must be an outer JSON array whose element at index 1 holds
                            // the rows. An empty outer array gives zero items, and a length-1
                            // array throws into the catch.
                            JSONArray learnJsonArray = jsonArray.getJSONArray(1);

                            for (int i=0; i<learnJsonArray.length(); i++) {
                                JSONObject row = learnJsonArray.getJSONObject(i);
                                // Keeps only rows whose category equals "learn" ignoring case. A
                                // kept row missing any of the five fields throws and ends parsing
                                // with the rows collected so far.
                                if (row.getString("category").equalsIgnoreCase("learn")) {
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

                        // Must follow the change to items so the pager asks getCount again.
                        pagerAdapter.notifyDataSetChanged();
                        // Returns the pager to the first page after every reload, whatever page
                        // was showing before.
                        viewPager.setCurrentItem(0);

                        progressBar.setVisibility(View.GONE);
                        viewPager.setVisibility(View.VISIBLE);

                        // First-page arrow state: left hidden, right shown only when a second item
                        // exists; 2 items show right, 1 item hides it. With 0 items both arrows
                        // keep their state from onCreate.
                        if (items.size() > 0) {
                            leftArrow.setVisibility(View.GONE);
                            if (items.size() > 1) {
                                rightArrow.setVisibility(View.VISIBLE);
                            } else {
                                rightArrow.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e)  {
                        // Parse failures still end the loading state by swapping the spinner for
                        // the pager.
                        e.printStackTrace();
                        pagerAdapter.notifyDataSetChanged();

                        progressBar.setVisibility(View.GONE);
                        viewPager.setVisibility(View.VISIBLE);
                    }

                    break;
                case 1 :
                    // Failure branch: shows the toast and, as a parse failure does, swaps the
                    // spinner for the pager to end the loading state.
                    Toast.makeText(LearnActivity.this, "Unable to contact server. Please try again after sometime.", Toast.LENGTH_LONG).show();
                    pagerAdapter.notifyDataSetChanged();

                    progressBar.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    break;
                case 2 :
                    if (viewPager != null) {
                        int selectedIndex = viewPager.getCurrentItem();
                        // Proceeds only when the pager's current item still equals the last
                        // position given to onPageSelected. Because this runs on a later turn of
                        // the message loop, a stale message for a page the user has left is
                        // skipped.
                        if (currentPosition == selectedIndex) {
                            final BannerItem item = items.get(selectedIndex);

                            // A points value of "0", compared ignoring case, marks items that are not
                            // reported. Each report requests its own token, and a token failure
                            // silently drops that report.
                            if (item != null && !item.points.equalsIgnoreCase("0")) {
                                final TokenManager tokenManager = TokenManager.getInstance(getApplicationContext());
                                tokenManager.getToken(new TokenManager.TokenCallback() {
                                    @Override
                                    public void onSuccess(TokenData token) {
                                        insertCampaign(token.getAccessToken(), item);
                                    }

                                    @Override
                                    public void onFailure(String message) {
                                    }
                                });
                            }
                        }
                    }

                    break;
            }
            return true;
        }
    });

    /**
     * Views and pagerAdapter are all assigned before the token request, because the token callback
     * leads to loadItems and handler, which use every one of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn);

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, LearnActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", bundle);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Stays hidden behind the progress bar until handler's case 0 runs.
        viewPager.setVisibility(View.GONE);

        leftArrow = (ImageButton) findViewById(R.id.imageButton_left_arrow);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prevents stepping below index 0.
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

        pagerAdapter = new LearnPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two neighbouring pages on each side alive, so their WebViews are not
        // reloaded on short swipes.
        viewPager.setOffscreenPageLimit(2);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The first page is not reported as selected, so report it once the pager settles
                if (initialScrollPending) {
                    // Settled means both the fractional and pixel offsets are zero. A callback
                    // with 0.0 and 0 pixels reports page 0, while one mid-drag at 0.4 is ignored
                    // and the flag stays set.
                    if (positionOffset == 0.0 && positionOffsetPixels == 0) {
                        onPageSelected(0);
                        initialScrollPending = false;
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Recorded before message 2 is posted so case 2 has a value to compare against.
                currentPosition = position;

                // Position 0 hides the left arrow and the last index hides the right one, with
                // position 0 checked first. With 5 items, position 4 shows only the left arrow and
                // positions 1 to 3 show both.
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

                // Reporting is deferred through handler rather than done here, so case 2 reads
                // currentPosition and the pager on a later message-loop turn.
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        final TokenManager tokenManager = TokenManager.getInstance(getApplicationContext());
        // Items load only after a token arrives; on failure no request is made, and handler's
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

        // The toolbar's Up button closes the activity; the super call still runs for every item.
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
     * Builds the list URL with the access token, type=Learn, the user's email and app=1, then
     * sends it asynchronously. The builder gets the Content-Type value and the signature from
     * AppUtils.buildSignedRequest. Outcomes reach the UI only through handler messages 0 and 1.
     */
    private void loadItems(String access_token) {
        String url = DealIOApp.getBaseUrl() + "api/Learn/list?access_token=" + access_token + "&type=Learn&email=" + Uri.encode(User.getInstance().getEmail()) + "&app=1";
        final Bundle logBundle = new Bundle();
        logBundle.putString("url", url);
        // Taken before the call is built so ApiUtils.getElapsedTime covers the whole request.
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
                    // Read once so the same text serves either as the message payload or for error
                    // extraction.
                    String responseStr = response.body().string();
                    // When response.isSuccessful() is true, the body travels to handler as message 0 in a
                    // Bundle under "response", the key case 0 reads.
                    if (response.isSuccessful()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("response", responseStr);

                        Message msg = new Message();
                        msg.setData(bundle);
                        msg.what = 0;
                        handler.sendMessage(msg);
                    } else {
                        // Message 1 is posted first. The body is then tried as a JSON object for
                        // error_description, falling back to the raw body when that fails.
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
            // Failures while building the client or request are treated like a failed request,
            // with a fixed marker instead of a response.
            e.printStackTrace();
            handler.sendEmptyMessage(1);

            logBundle.putString("status", "failed");
            logBundle.putString("response", "json_construction_error");
            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
        }
    }

    /**
     * Builds the campaign URL from the token, the user's referral code and email, fixed app and
     * is_referral values, and the item's id as learn_id, then sends it asynchronously. It uses
     * the same Content-Type and signature as loadItems. When response.isSuccessful() is true and the body is
     * exactly "1" ignoring case, message 3 is posted. When response.isSuccessful() is false, or building the
     * call throws, message 4 is posted. An IOException is only printed.
     */
    private void insertCampaign(String accessToken, final BannerItem item) {
        String url = DealIOApp.getBaseUrl() + "api/campaign/?access_token=" + accessToken + "&form_action=api_insert&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&app=1&is_referral=2" + "&email=" + Uri.encode(User.getInstance().getEmail())
                + "&learn_id=" + Uri.encode(item.id);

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
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    String responseStr = response.body().string();
                    if (response.isSuccessful()) {
                        if (responseStr.equalsIgnoreCase("1")) {
                            handler.sendEmptyMessage(3);
                        }
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * Builds one page per item on demand and removes it when the pager drops it; the item count
     * comes straight from the activity's items list.
     */
    private class LearnPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        LayoutInflater inflater;
        /**
         * Refers only to the WebView of the most recently instantiated page, since each
         * instantiateItem overwrites it.
         */
        WebView webView;

        public LearnPagerAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object passed back is the page view that instantiateItem returned, so it can be
            // removed as is.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching and added explicitly below, so the same view is attached
            // and returned as the page key.
            View itemView = inflater.inflate(R.layout.item_viewpager_learn_activity, container, false);

            webView = (WebView) itemView.findViewById(R.id.webView);
            webView.setBackgroundColor(Color.TRANSPARENT);
            WebSettings webSettings = webView.getSettings();
            webSettings.setSupportZoom(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            // Unlike a plain WebViewClient, this client cancels every link load, so only the
            // item's own HTML is ever shown. WebChromeClient still handles page-level UI such as
            // dialogs.
            webView.setWebViewClient(new NoNavigationWebViewClient());
            webView.setWebChromeClient(new WebChromeClient());

            // The item's description text is inserted raw after a style block that widens images to
            // full width and sizes and spaces paragraphs, so the field is rendered as markup.
            String bodyContent =
                    "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body style=\"border:0px;margin:0px;text-align:justify;\"><style type = text/css>img {width:100%!important;margin-bottom:16px;}" +
                            "p { " +
                            "font-size:18px!important; " +
                            "margin:0 0 24px 0;" +
                            "}" +
                            "</style>" +
                            items.get(position).description +
                            "</body></html>";
            // Renders the string as is, not as a URL-encoded data URL that a '#' or '%' would cut,
            // with no base URL; the "utf-8" argument matches the meta charset.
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
            // Identity comparison works because each page view is its own key.
            return view == object;
        }
    }

    // Blocks all navigation away from the loaded content
    private class NoNavigationWebViewClient extends WebViewClient {

        /**
         * Both overloads return true, so the WebView never loads the requested URL itself. The
         * String form serves API levels that call only this deprecated variant.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return true;
        }

        /**
         * Pass-throughs that keep the default page-start and page-finish handling unchanged.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }
}
