/*
 * Shows horoscope entries as swipeable pages in a ViewPager, each with an image, like and share
 * counters and an HTML description in a WebView. Entries come either as a Gson list passed in the
 * launching Intent, or, when opened from an outside link, from a server fetch filtered to the
 * linked id. OkHttp callbacks, Glide loads and page taps post Messages to one Handler, and its
 * `what` codes drive the flow: 0 parses a fetch, 1 refreshes, 7 starts a share, 8 shares with a
 * Branch link and image, and 9 shares text only. Page views, likes and shares are reported to the
 * server as GET requests that carry a token from TokenManager. The `horoscopes` list is shared by
 * onCreate, the handler and the adapter, so any change to it must be followed by
 * notifyDataSetChanged.
 */
package com.dalnoren.dealioandroidapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.Event;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import com.bumptech.glide.RequestBuilder;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HoroscopeActivity extends AppCompatActivity {

    /**
     * The adapter reads `horoscopes` on every getCount and instantiateItem call, so it must be
     * told about every change to that list.
     */
    HoroscopePagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * onCreate may replace this list object, and the handler appends to it; the adapter always
     * reads the field, so it sees whichever list is current.
     */
    List<Event> horoscopes = new ArrayList<>();
    Toolbar toolbar;

    /**
     * Set when the Intent carries `isFromOutsideLink`; back and Up then start DashboardActivity
     * before this screen closes, so the dashboard takes its place.
     */
    boolean fromOutsideLink = false;

    /**
     * Written by the Glide callback in case 7 just before it posts case 8, which reads it to write
     * the PNG; it keeps the last loaded image between shares.
     */
    Bitmap shareImage = null;
    /**
     * Reset at the start of cases 8 and 9, then extended step by step, including inside the Branch
     * link callback.
     */
    String shareText;

    /**
     * Created during field initialisation with no Looper argument, so it is bound to the thread
     * that builds the activity, the main thread. OkHttp and Glide callbacks therefore hand their
     * results here to update the list and views on the UI thread.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Bundle data = msg.getData();
                    // `id` is the article id from the outside link, passed in by loadHoroscopes.
                    String id = data.getString("id");
                    String response = data.getString("response");
                    try {
                        // The response is a JSON array whose element at index 1 holds the
                        // horoscope objects. A one-element array makes getJSONArray(1) throw, and
                        // the catch below absorbs that.
                        JSONArray jsonArray = new JSONArray(response);
                        if (jsonArray.length() > 0) {
                            JSONArray horoscopeArray = jsonArray.getJSONArray(1);
                            for (int i = 0; i < horoscopeArray.length(); i++) {
                                JSONObject jsonObject = horoscopeArray.getJSONObject(i);
                                // Only entries whose id matches case-insensitively are appended,
                                // so an outside-link launch normally shows one page; each
                                // duplicate match adds another page.
                                if (jsonObject.getString("id").equalsIgnoreCase(id)){
                                    horoscopes.add(new Event(jsonObject.toString()));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block refreshes the pager even when parsing throws, so any
                        // entries appended before the error still appear.
                        pagerAdapter.notifyDataSetChanged();
                    }

                    break;
                case 1:
                    // Sent by loadHoroscopes on a network failure or a non-success status; the
                    // pager redraws with an unchanged list.
                    pagerAdapter.notifyDataSetChanged();
                    break;
                // Share tap: `horoscope` holds the JSON snapshot the adapter took when it built
                // the page.
                case 7:
                    Bundle bundleShare = msg.getData();
                    if (bundleShare!=null) {
                        if (bundleShare.containsKey("horoscope")) {
                            String json = bundleShare.getString("horoscope");
                            final Event horoscope = new Gson().fromJson(json, Event.class);
                            // Glide loads the image into a 300x300 target. Success stores the
                            // bitmap and posts 8; failure or clearing posts 9, a text-only share.
                            RequestBuilder<Bitmap> requestBuilder = com.bumptech.glide.Glide.with(getApplicationContext())
                                    .asBitmap();
                            requestBuilder.load(horoscope.getImage2Url());
                            requestBuilder.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(300, 300) {

                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("horoscope", json);
                                    Message msg = new Message();
                                    msg.setData(bundle);
                                    msg.what = 9;
                                    handler.sendMessage(msg);
                                }

                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    // A failed load takes the same text-only path as a cleared
                                    // one.
                                    onLoadCleared(errorDrawable);
                                }

                                @Override
                                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                    // The bitmap is stored before message 8 is posted, so case 8
                                    // finds it already set.
                                    shareImage = resource;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("horoscope", json);
                                    Message msg = new Message();
                                    msg.setData(bundle);
                                    msg.what = 8;
                                    handler.sendMessage(msg);
                                }
                            });

                            // The share is reported as soon as the tap is handled, before any
                            // chooser appears. The token fetch runs alongside the image load and
                            // does not wait for it.
                            TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                                @Override
                                public void onSuccess(TokenData tokenData) {
                                    recordShare(tokenData.getAccessToken(), horoscope);
                                }

                                @Override
                                public void onFailure(String errorMessage) {

                                }
                            });

                        }
                    }
                    break;
                case 8:
                    Bundle imageShareBundle = msg.getData();
                    if (imageShareBundle!=null) {
                        if (imageShareBundle.containsKey("horoscope")) {
                            String json = imageShareBundle.getString("horoscope");
                            final Event horoscope = new Gson().fromJson(json, Event.class);
                            // Describes the shared content for Branch, with the horoscope image as
                            // the preview and public indexing.
                            BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                                    .setTitle("Deal.io")
                                    .setContentDescription("Hot News")
                                    .setContentImageUrl(horoscope.image2Url)
                                    .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                    .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);
                            // The link data carries the horoscope id under `look_at` and the value
                            // `horoscope` under `nav_to`.
                            LinkProperties linkProperties = new LinkProperties()
                                    .addControlParameter("look_at", horoscope.id)
                                    .addControlParameter("nav_to", "horoscope");

                            // The text is an intro line and the title line; the link and a suffix
                            // are appended once Branch returns.
                            shareText = "Check out this horoscope\n";
                            shareText+=horoscope.title+"\n";

                            branchUniversalObject.generateShortUrl(HoroscopeActivity.this, linkProperties, new Branch.BranchLinkCreateListener() {
                                @Override
                                public void onLinkCreate(String url, BranchError error) {
                                    // With a link but no stored bitmap, no share intent is started
                                    // on this path.
                                    if (error == null) {
                                        shareText+=url;
                                        shareText+=" on DealIO";
                                        if (shareImage != null) {
                                            try {
                                                // A millisecond suffix gives each share its own
                                                // file, e.g. `images/image_<millis>.png` under the
                                                // cache directory.
                                                String fileNameSuffix = String.valueOf(System.currentTimeMillis());
                                                File cachePath = new File(getCacheDir(), "images");
                                                // Creates the `images` subdirectory if it is
                                                // missing; the return value is ignored when it
                                                // already exists.
                                                cachePath.mkdirs();
                                                FileOutputStream stream = new FileOutputStream(cachePath + "/image_" + fileNameSuffix + ".png");
                                                // PNG is lossless, so the quality value of 100 has
                                                // no effect on the output.
                                                shareImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                                stream.close();

                                                // Rebuilds the same path as a File so FileProvider
                                                // can map it to a content URI. getUriForFile throws
                                                // if the authority or the directory is not covered
                                                // by a provider the app declares, and the catch then
                                                // falls back to a text share.
                                                File imagePath = new File(getCacheDir(), "images");
                                                File newFile = new File(imagePath, "/image_" + fileNameSuffix + ".png");
                                                Uri contentUri = FileProvider.getUriForFile(HoroscopeActivity.this, "com.dalnoren.dealioandroidapp.fileprovider", newFile);

                                                if (contentUri != null) {
                                                    Intent shareIntent = new Intent();
                                                    shareIntent.setAction(Intent.ACTION_SEND);
                                                    // Lets the receiving app read the content URI
                                                    // without holding storage permission.
                                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    // The MIME type comes from the provider for the
                                                    // `.png` file instead of being hard-coded.
                                                    shareIntent.setType(getContentResolver().getType(contentUri));
                                                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                                    startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                                                }
                                            } catch (Exception e) {
                                                // Any failure while writing the file or resolving
                                                // its URI still shares the text with the link, just
                                                // without the image.
                                                e.printStackTrace();
                                                Intent shareIntent = new Intent();
                                                shareIntent.setAction(Intent.ACTION_SEND);
                                                shareIntent.setType("text/plain");
                                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                                startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                                            }
                                        }
                                    } else {
                                        // When Branch returns an error, a fixed web address is
                                        // appended instead of a short link and the share is text
                                        // only.
                                        shareText+="http://www.share-page.example/";
                                        shareText+=" on DealIO";
                                        Intent shareIntent = new Intent();
                                        shareIntent.setAction(Intent.ACTION_SEND);
                                        shareIntent.setType("text/plain");
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                        startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                                    }
                                }
                            });
                        }
                    }
                    break;
                // Reached when the image could not be loaded: it shares only the intro and title,
                // with no link.
                case 9:
                    Bundle noImageShareBundle = msg.getData();
                    if (noImageShareBundle!=null) {
                        if (noImageShareBundle.containsKey("horoscope")) {
                            String json = noImageShareBundle.getString("horoscope");
                            Event horoscope = new Gson().fromJson(json, Event.class);

                            shareText = "Check out this horoscope\n";
                            shareText+=horoscope.title+"\n";

                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                        }
                    }
                    break;
            }

            return true;
        }
    });

    // onBackPressed
    @Override
    public void onBackPressed() {
        // An outside-link launch has no earlier screen of this app behind it, so the dashboard is
        // started before the default back handling finishes this activity.
        if (fromOutsideLink) {
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horoscope);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.viewPager_horoscope);
        // Keeps two pages on each side instantiated, so neighbouring WebViews are built before the
        // user swipes to them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setClipToPadding(false);
        pagerAdapter = new HoroscopePagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // An outside-link launch passes only the article id; the pager stays empty until case
            // 0 fills the list.
            if (b.containsKey("isFromOutsideLink")) {
                fromOutsideLink = true;
                String articleId = b.getString("article_id");
                loadHoroscopes(articleId);
            } else {
                fromOutsideLink = false;
                String jsonString = b.getString("horoscope");
                int position = b.getInt("position");

                // Guava's TypeToken captures the generic type `List<Event>` so Gson can build
                // typed Event objects.
                Type type = new TypeToken<List<Event>>(){}.getType();

                horoscopes = new Gson().fromJson(jsonString, type);
                if (horoscopes != null && horoscopes.size() > 0) {
                    pagerAdapter.notifyDataSetChanged();
                    // `position` picks the first page shown, e.g. 3 opens the fourth entry. It
                    // runs before the page listener is attached, so this first selection is not
                    // reported as a visit.
                    viewPager.setCurrentItem(position);
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // `i` indexes the current `horoscopes` list, the same list the adapter is drawing
                // from.
                Event horoscope = horoscopes.get(i);

                // Visits are reported only for logged-in users, because the request needs an
                // access token.
                if (User.getInstance().isUserLoggedIn()) {
                    TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                        @Override
                        public void onSuccess(TokenData tokenData) {
                            recordVisit(tokenData.getAccessToken(), horoscope.id);
                        }

                        @Override
                        public void onFailure(String errorMessage) {

                        }
                    });
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up mirrors onBackPressed: after an outside-link launch the dashboard is opened
            // before this screen finishes.
            if (fromOutsideLink) {
                Intent intent = new Intent(this, DashboardActivity.class);
                startActivity(intent);
            }
            finish();
        }
        // Returns the superclass result even after finish() has been called for Up.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports a visit without waiting for a result. The three record methods differ only in the
     * `type` value and where the id comes from; the referral code and email are URL-encoded, while
     * the token and id are inserted as given.
     */
    public void recordVisit(String accessToken, String id) {

        String url = DealIOApp.getBaseUrl() + "api/horoscope/list/?access_token=" + accessToken + "&form_action=likes_update&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&horoscope_id=" + id + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&type=visit";

        // Builds a new client for each request through ApiUtils.
        OkHttpClient client = ApiUtils.createHttpClient();

        Request.Builder builder = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()))
                .url(url).get();
        okhttp3.Call call = client.newCall(builder.build());
        // The callbacks run on an OkHttp background thread and only log; nothing is retried and
        // the UI is not touched.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
                Log.d("DealIO", "Exception: " + e.getLocalizedMessage());
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Log.d("DealIO", "Response Successful");
                } else {
                    Log.d("DealIO", "Response Failed");
                }
            }
        });
    }

    /**
     * Called after the like counter has already been raised on screen, so a failed request leaves
     * that on-screen change in place.
     */
    public void recordLike(String accessToken, Event horoscope) {

        String url = DealIOApp.getBaseUrl() + "api/horoscope/list/?access_token=" + accessToken + "&form_action=likes_update&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&horoscope_id=" + horoscope.getId() + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&type=like";

        OkHttpClient client = ApiUtils.createHttpClient();

        Request.Builder builder = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()))
                .url(url).get();
        okhttp3.Call call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
                Log.d("DealIO", "Exception: " + e.getLocalizedMessage());
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Log.d("DealIO", "Response Successful");
                } else {
                    Log.d("DealIO", "Response Failed");
                }
            }
        });
    }

    /**
     * Called from case 7 once a token is available, independent of whether the user finishes the
     * share.
     */
    public void recordShare(String accessToken, Event horoscope) {

        String url = DealIOApp.getBaseUrl() + "api/horoscope/list/?access_token=" + accessToken + "&form_action=likes_update&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&horoscope_id=" + horoscope.getId() + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&type=share";

        OkHttpClient client = ApiUtils.createHttpClient();

        Request.Builder builder = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()))
                .url(url).get();
        okhttp3.Call call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
                Log.d("DealIO", "Exception: " + e.getLocalizedMessage());
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Log.d("DealIO", "Response Successful");
                } else {
                    Log.d("DealIO", "Response Failed");
                }
            }
        });
    }

    /**
     * Fetches the whole list without a signature header and leaves filtering by `articleId` to
     * case 0; the referral code is added only for logged-in users.
     */
    private void loadHoroscopes(String articleId) {
        String url = DealIOApp.getBaseUrl() + "api/horoscope/list";
        if (User.getInstance().isUserLoggedIn()) {
            url = url + "?referral_code=" + Uri.encode(User.getInstance().getReferral_code());
        }
        OkHttpClient client = ApiUtils.createHttpClient();
        Request.Builder builder = new Request.Builder()
                .url(url).get();
        okhttp3.Call call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // The body is read before checking the status; a response body can be read only
                // once.
                String responseString = response.body().string();
                if (response.isSuccessful()) {
                    Bundle bundle = new Bundle();
                    // The article id travels with the raw response so the handler can filter on
                    // the main thread.
                    bundle.putString("id", articleId);
                    bundle.putString("response", responseString);
                    Message msg = new Message();
                    msg.setData(bundle);
                    msg.what = 0;
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }

    /**
     * Builds one page per entry in the outer `horoscopes`, and uses the outer `viewPager` for the
     * arrow buttons.
     */
    private class HoroscopePagerAdapter extends PagerAdapter {

        Context context;
        LayoutInflater inflater;

        public HoroscopePagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The count follows the current list, so it is zero while an outside-link fetch is
            // still running.
            return horoscopes.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ViewPager vp = (ViewPager) container;
            View view = (View) object;
            // Removes the page view from the pager; the ViewGroup overload below does the same.
            vp.removeView(view);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged throw away and rebuild
            // every live page, which is how new entries and counts reach the screen.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            final Event horoscope = horoscopes.get(position);
            final Gson gson = new Gson();
            // This JSON snapshot is taken when the page is built, and the share tap sends it, so
            // later like or share increments on this page are not part of it.
            final String json = gson.toJson(horoscope);

            View view = inflater.inflate(R.layout.item_viewpager_horoscope_and_news_activity, collection, false);

            WebView webView_description = (WebView) view.findViewById(R.id.webView_description);

            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            final TextView likesText = (TextView) view.findViewById(R.id.textView_likes);
            final TextView sharesText = (TextView) view.findViewById(R.id.textView_shares);

            LinearLayout ll_likes = (LinearLayout) view.findViewById(R.id.ll_likes);
            LinearLayout ll_shares = (LinearLayout) view.findViewById(R.id.ll_shares);
            final ImageView likeIcon = (ImageView) view.findViewById(R.id.imageView_like);

            final ImageView left_arrow = (ImageView) view.findViewById(R.id.left_arrow);
            final ImageView right_arrow = (ImageView) view.findViewById(R.id.right_arrow);

            // Arrows follow the page position. With three entries, page 0 shows only the right
            // arrow, page 1 shows both, and page 2 shows only the left one.
            if (position == 0) {
                left_arrow.setVisibility(View.GONE);
                right_arrow.setVisibility(View.VISIBLE);
            } else if (position == horoscopes.size() - 1) {
                left_arrow.setVisibility(View.VISIBLE);
                right_arrow.setVisibility(View.GONE);
            } else {
                left_arrow.setVisibility(View.VISIBLE);
                right_arrow.setVisibility(View.VISIBLE);
            }

            // A single entry is both first and last, so both arrows are hidden whatever the branch
            // above chose.
            if (horoscopes.size() == 1) {
                left_arrow.setVisibility(View.GONE);
                right_arrow.setVisibility(View.GONE);
            }

            left_arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The arrows step relative to the current page; ViewPager clamps an index
                    // outside 0 to count−1.
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
            });

            right_arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            });

            com.bumptech.glide.Glide.with(context)
                    .load(horoscope.getImage2Url())
                    .into(imageView);

            // Counts are stored as strings on Event and shown as they are.
            likesText.setText(horoscope.getLikes());
            sharesText.setText(horoscope.getShares());

            // The like icon is set only for logged-in users; otherwise the layout's own drawable
            // stays in place.
            if (User.getInstance().isUserLoggedIn()) {
                if (horoscope.getIsLike().equalsIgnoreCase("1")) {
                    likeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_like_red_deals));
                } else {
                    likeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_like_grey_deals));
                }
            }

            ll_likes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (User.getInstance().isUserLoggedIn()) {
                        // A like can be added only once per page and never removed. The count is
                        // parsed, raised and shown before the server call, e.g. "12" becomes "13".
                        if (!horoscope.getIsLike().equalsIgnoreCase("1")) {
                            horoscope.setIsLike("1");
                            int likes = Integer.parseInt(horoscope.getLikes());
                            likes++;
                            horoscope.setLikes(String.valueOf(likes));
                            likesText.setText(horoscope.getLikes());
                            // The tap sets `ic_like_red_1`, while page binding uses
                            // `icon_like_red_deals` for an entry that was already liked.
                            likeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_red_1));

                            TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                                @Override
                                public void onSuccess(TokenData tokenData) {
                                    recordLike(tokenData.getAccessToken(), horoscope);
                                }

                                @Override
                                public void onFailure(String errorMessage) {

                                }
                            });
                        }
                    } else {
                        Toast.makeText(HoroscopeActivity.this, "You have to register / login to access this feature", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            ll_shares.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (User.getInstance().isUserLoggedIn()) {
                        // Unlike likes, the share count goes up on every tap, because nothing here
                        // checks for an earlier share.
                        int shares = Integer.parseInt(horoscope.getShares());
                        shares++;
                        horoscope.setShares(String.valueOf(shares));
                        sharesText.setText(horoscope.getShares());

                        Bundle bundle = new Bundle();
                        bundle.putString("horoscope", json);
                        Message msg = new Message();
                        msg.setData(bundle);
                        // The handler loads the image, reports the share and opens the chooser.
                        msg.what = 7;
                        handler.sendMessage(msg);
                    } else {
                        Toast.makeText(HoroscopeActivity.this, "You have to register / login to access this feature", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // A transparent background lets the page layout show behind the HTML.
            webView_description.setBackgroundColor(Color.TRANSPARENT);
            WebSettings webSettings = webView_description.getSettings();
            // JavaScript and DOM storage are enabled for the description HTML;
            // BlockingWebViewClient cancels any navigation that HTML starts.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webView_description.setVerticalScrollBarEnabled(false);
            webView_description.setHorizontalScrollBarEnabled(false);
            webView_description.setWebViewClient(new BlockingWebViewClient());
            webView_description.setWebChromeClient(new WebChromeClient());
            // The wrapper forces images to full width and paragraphs to 18px; the description is
            // inserted as raw HTML between this head and `content_end`.
            String content_data = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">" +
                    "<html xmlns=\"http://www.w3.org/1999/xhtml\">" +
                    "<head>" +
                    "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
                    "</head>" +
                    "<body style=\"border:0px;margin:0px;text-align:justify;\">" +
                    "<style type = text/css>img {width:100%!important;margin-bottom:16px;}p { font-size:18px!important; margin:0 0 24px 0;}</style>";

            String content_end = "</body></html>";
            String content_val = content_data + horoscope.getDescription() + content_end;

            // A null base URL gives relative links in the description no site to resolve against;
            // the content is decoded as UTF-8.
            webView_description.loadDataWithBaseURL(null, content_val, "text/html", "utf-8", null);

            // ViewPager expects instantiateItem to add the page to the container itself before
            // returning it.
            collection.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // The ViewPager calls this overload when a page leaves the offscreen window; the view
            // is removed and nothing is cached.
            collection.removeView((View) view);
        }
    }

    /**
     * Both shouldOverrideUrlLoading overloads return true, so the WebView cancels every link click
     * or redirect from the description; the first loadDataWithBaseURL call does not pass through
     * them.
     */
    private class BlockingWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {

            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String newurl) {

            return true;
        }
    }
}
