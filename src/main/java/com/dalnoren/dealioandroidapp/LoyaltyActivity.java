/*
 * Shows a single-column list of loyalty campaigns fetched from the campaign API, and lets the user
 * like, share or open each one. The OkHttp callbacks do not touch views. They post numbered
 * messages to a handler on the main thread, which parses responses, refills the campaigns list,
 * updates the adapter and chains follow-up requests. A like or a share first gets a token from
 * TokenManager, records the action with a GET request, and on success reloads the whole list.
 * Sharing also loads a campaign image with Glide, builds a Branch short link and opens the system
 * share chooser, falling back to text alone when the image cannot be used. The campaigns list,
 * needsRefresh, shareImage and shareText are shared between the handler, the adapter and these
 * callbacks.
 */
package com.dalnoren.dealioandroidapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.Deal;
import com.dalnoren.dealioandroidapp.auth.AppPreferences;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads campaigns once when created, and again after each like or share that the server accepts.
 * Between loads the views switch among the progress bar, the empty layout and the list. The
 * progress card blocks touches while a like is being recorded.
 */
public class LoyaltyActivity extends AppCompatActivity {
    Toolbar toolbar;
    RecyclerView recyclerView;
    CampaignAdapter adapter;
    ProgressBar progressBar;
    LinearLayout emptyLayout;
    AppPreferences prefs;
    CardView progressCard;
    /**
     * Rows of the adapter, in the order the API returned them. Only the handler replaces the
     * contents, clearing the list before each parse. The adapter and the click listener read it by
     * position.
     */
    private List<Deal> campaigns = new ArrayList<>();
    /**
     * Bitmap from the most recent successful share-image load. Message 8 writes it to a cache file
     * so it can be attached to the share intent.
     */
    Bitmap shareImage = null;
    /**
     * Starts false and is set true, and never back, once a like or share has been recorded.
     * onBindViewHolder then avoids restarting image loads for rows that already show the same URL.
     */
    boolean needsRefresh = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty);
        //Firebase Analystics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logs one screen-view event each time the activity is created, with the class's simple
        // name as the screen name.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, LoyaltyActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", bundle);
        // Read later for device_language. Only the value in, in any case, selects the bahasa
        // fields; any other value, or the default en, selects the english ones.
        prefs = new AppPreferences(getApplicationContext());
        toolbar = findViewById(R.id.toolbar);
        //activity title and back button
        setSupportActionBar(toolbar);
        // Turns on the up arrow; pressing it reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        emptyLayout = findViewById(R.id.ll_empty);
        // Initial state: only the progress bar is visible until the handler receives message 0 or
        // 1 for the first load.
        emptyLayout.setVisibility(View.GONE);
        progressCard = findViewById(R.id.cardView_progress);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setVisibility(View.GONE);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        recyclerView = findViewById(R.id.recyclerView);
        // Tells RecyclerView that changes to the items do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        // One span in vertical orientation gives a single-column list whose items may differ in
        // height.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        // The adapter reads campaigns directly, so after the handler refills that list only
        // notifyDataSetChanged is needed.
        adapter = new CampaignAdapter(this);
        recyclerView.setAdapter(adapter);

        //Make API Call
        TokenManager tm = TokenManager.getInstance(getApplicationContext());
        // The list is loaded only after a token is available. If the token cannot be got, no
        // request is made and code 1 shows the empty layout.
        tm.getToken(new TokenManager.TokenCallback() {
            @Override
            public void onSuccess(TokenData tokenData) {
                loadCampaigns(tokenData.getAccessToken());
            }

            @Override
            public void onFailure(String error) {
                handler.sendEmptyMessage(1);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button is handled: it closes this activity, and the call still continues to
        // super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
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
     * Fetches the campaign list for the current user with a signed GET and reports the result to
     * the handler. Message 0 carries the raw body under the key response; message 1 means failure.
     * The referral code and email are URI-encoded, while the access token is appended as given.
     */
    private void loadCampaigns(String accessToken) {
        String url = DealIOApp.getBaseUrl() + "api/campaign/?access_token=" + accessToken + "&form_action=api&did=4&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) +
                "&email=" + Uri.encode(User.getInstance().getEmail()) + "&app=1";

        final Bundle logBundle = new Bundle();
        logBundle.putString("url", url);
        final long startTime = System.currentTimeMillis();
        try {
            OkHttpClient client = ApiUtils.createHttpClient();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.addHeader("Content-Type", "application/json");
            // Every request in this class carries an api_signature header built by
            // AppUtils.buildSignedRequest from the application context.
            String apiSignature = AppUtils.buildSignedRequest(getApplicationContext());
            requestBuilder.addHeader("api_signature", apiSignature);
            requestBuilder = requestBuilder.url(url);
            requestBuilder.get();
            Request request = requestBuilder.build();
            // enqueue runs the request off the main thread and calls back on an OkHttp worker
            // thread. That is why these callbacks only post messages to the handler instead of
            // changing views.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException ex) {
                    // A network failure, timeout or cancellation sends the screen to the empty
                    // layout through message 1.
                    ex.printStackTrace();
                    handler.sendEmptyMessage(1);
                    logBundle.putString("status", "failed");
                    logBundle.putString("response", ex.getLocalizedMessage());
                    logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read before the status check so it is consumed in both branches;
                    // reading it as a string also closes it.
                    String responseString = response.body().string();
                    // Only a 2xx status passes the raw body on; parsing happens on the main thread
                    // in case 0.
                    if (response.isSuccessful()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("response", responseString);
                        Message msg = new Message();
                        msg.setData(bundle);
                        msg.what = 0;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(1);
                        try {
                            // For an error status the body is expected to be a JSON object with
                            // error_description. If it is not, the catch keeps the raw body
                            // instead.
                            JSONObject error = new JSONObject(responseString);
                            String errorDetails = error.getString("error_description");
                            logBundle.putString("status", "failed");
                            logBundle.putString("response", errorDetails);
                            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            logBundle.putString("status", "failed");
                            logBundle.putString("response", responseString);
                            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                        }
                    }
                }
            });

        } catch (Exception e) {
            // Any exception while building the URL, the signature or the request ends the same way
            // as a failed call, with message 1.
            e.printStackTrace();
            handler.sendEmptyMessage(1);
            logBundle.putString("status", "failed");
            logBundle.putString("response", "json_construction_error");
            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so this handler is tied to the
     * main looper and every case may update views. Codes: 0 list loaded, 1 load failed, 2 and 4
     * like or share recorded, 3 and 5 like or share failed, 6 like tapped, 7 share tapped, 8 share
     * with image, 9 share with text only.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // Clearing first means a reload replaces rows rather than appending to them.
                    // If parsing throws after some entries were added, those rows stay in
                    // campaigns while the list view is hidden.
                    campaigns.clear();
                    Bundle bundle = msg.getData();
                    String response = bundle.getString("response");
                    try {
                        // The body must be a JSON array. Any other shape throws and lands in the
                        // catch, which shows the empty layout.
                        JSONArray responseArray = new JSONArray(response);
                        if (responseArray.length() > 0) {
                            for (int i = 0; i < responseArray.length(); i++) {
                                JSONObject jsonObject = responseArray.getJSONObject(i);
                                // Entries whose campaing_actions is not a JSON object, such as an
                                // array or a JSON null, are skipped rather than failing the whole
                                // parse. For example, three entries where the second has an array
                                // there yield two rows. A missing key throws instead.
                                Object obj = jsonObject.get("campaing_actions");
                                if (!(obj instanceof JSONObject)) {
                                    continue;
                                }
                                // Apart from redemption_image, every field read below is required:
                                // getString, getJSONArray and getJSONObject throw on a missing
                                // key, so one bad entry sends the whole response to the catch.
                                String campaignID = jsonObject.getString("id");
                                JSONArray dealsArray = jsonObject.getJSONArray("deal_id");
                                // Only the first element of deal_id is used, and an empty array
                                // throws.
                                JSONObject dealsObject = dealsArray.getJSONObject(0);
                                String dealID = dealsObject.getString("id");
                                String dealName = dealsObject.getString("name");
                                // Names, images and descriptions come in two sets, english and
                                // bahasa. The adapter and the share cases pick one set by
                                // device_language.
                                String englishName = jsonObject.getString("name1");
                                String englishPotrait = jsonObject.getString("english_potrait");
                                String englishLS = jsonObject.getString("english_ls");
                                String englishDescription = jsonObject.getString("description1");
                                String bahasaName = jsonObject.getString("name2");
                                // Start and end dates are stored as the raw strings from the
                                // response, without parsing.
                                String startDate = jsonObject.getString("start_date");
                                String expiryDate = jsonObject.getString("end_date");
                                String bahasaPotrait = jsonObject.getString("bahasa_potrait");
                                String bahasaLS = jsonObject.getString("bahasa_ls");
                                String bahasaDescription = jsonObject.getString("description2");
                                String vendor = jsonObject.getString("vendor");
                                // Optional: stays an empty string when the key is absent.
                                String redemptionImage = "";
                                if (jsonObject.has("redemption_image")) {
                                    redemptionImage = jsonObject.getString("redemption_image");
                                }
                                JSONObject campaignObject = jsonObject.getJSONObject("campaing_actions");
                                String actionCompletionURL = campaignObject.getString("action_completion_url");
                                boolean actionCompletionStatus = campaignObject.getBoolean("action_completion_status");
                                boolean initialAction = campaignObject.getBoolean("initial_action");
                                // days, action, action_name and action_link come only from the
                                // action stored under the key 0 of campaing_actions.
                                JSONObject actionsObject = campaignObject.getJSONObject("0");
                                String days = actionsObject.getString("days");
                                String action = actionsObject.getString("action");
                                String actionName = actionsObject.getString("action_name");
                                String actionLink = actionsObject.getString("action_link");
                                // Counts and flags are kept as strings. The adapter shows the
                                // counts as text and compares is_like with 1 and 0.
                                String likes = campaignObject.getString("likes");
                                String shares = campaignObject.getString("shares");
                                String isLike = campaignObject.getString("is_like");
                                String isShare = campaignObject.getString("is_share");
                                // The audience id comes from the first audience_id entry of the
                                // first campaing_audience entry; either array being empty throws.
                                JSONArray audienceArray = jsonObject.getJSONArray("campaing_audience");
                                JSONObject audienceObject = audienceArray.getJSONObject(0);
                                JSONArray audiencesArray = audienceObject.getJSONArray("audience_id");
                                String audienceID = audiencesArray.getJSONObject(0).getString("id");
                                // Most arguments are Strings, so swapping two of them would still
                                // compile; the order here has to follow the Deal constructor.
                                Deal campaign = new Deal(campaignID, englishName,
                                        englishPotrait, englishLS, englishDescription, bahasaName,
                                        bahasaPotrait, bahasaLS, bahasaDescription, vendor, action, actionName,
                                        actionLink, actionCompletionURL, actionCompletionStatus, initialAction, likes, shares,
                                        dealID, dealName, isLike, isShare, redemptionImage, days, audienceID, startDate, expiryDate);
                                campaigns.add(campaign);
                            }
                            // This branch runs whenever the array has entries, so if all of them
                            // were skipped the list view is shown with no rows rather than the
                            // empty layout. hideProgress also lifts the touch block left by
                            // recordLike when this load follows a like.
                            hideProgress();
                            progressBar.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        } else {
                            // An empty array shows the empty layout. notifyDataSetChanged still
                            // runs because campaigns was cleared above.
                            hideProgress();
                            progressBar.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        hideProgress();
                        progressBar.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                case 1: {
                    // Reached on every load failure: no token, a network error, an error status,
                    // an exception while building the request, or a token failure while reloading
                    // after a like.
                    hideProgress();
                    progressBar.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    break;
                }
                case 2: {
                    // From now on, onBindViewHolder skips reloading the image and deal-type text
                    // of a row that already shows that image, so rows redrawn after the refresh
                    // keep what they already show.
                    needsRefresh = true;
                    // The reload uses a fresh token. If none can be got, message 1 still removes
                    // the progress card shown by recordLike.
                    TokenManager tm = TokenManager.getInstance(getApplicationContext());
                    tm.getToken(new TokenManager.TokenCallback() {
                        @Override
                        public void onSuccess(TokenData tokenData) {
                            loadCampaigns(tokenData.getAccessToken());
                        }

                        @Override
                        public void onFailure(String error) {
                            handler.sendEmptyMessage(1);
                        }
                    });
                    break;
                }
                case 3: {
                    // A like that could not be recorded: the touch block and progress card from
                    // recordLike are removed, and the list is left as it was.
                    hideProgress();
                    Toast.makeText(LoyaltyActivity.this, "Unable to perform your action. Please try again after sometime.", Toast.LENGTH_LONG).show();
                    break;
                }
                case 4: {
                    // Mirrors case 2 for a recorded share. recordShare shows no progress card, so
                    // a token failure here changes nothing on screen.
                    needsRefresh = true;
                    TokenManager tm = TokenManager.getInstance(getApplicationContext());
                    tm.getToken(new TokenManager.TokenCallback() {
                        @Override
                        public void onSuccess(TokenData tokenData) {
                            loadCampaigns(tokenData.getAccessToken());
                        }

                        @Override
                        public void onFailure(String error) {

                        }
                    });
                    break;
                }
                case 5: {
                    // A failed share record only shows a toast. The share chooser from cases 8 and
                    // 9 is started independently of this result.
                    Toast.makeText(LoyaltyActivity.this, "Unable to perform your action. Please try again after sometime.", Toast.LENGTH_LONG).show();
                    break;
                }
                case 6: {
                    // The campaign arrives as Gson JSON from the row's click listener, so the Deal
                    // rebuilt here is a separate object from the one in campaigns.
                    Bundle bundle = msg.getData();
                    if(bundle != null && bundle.containsKey("campaign")) {
                        String campaignString = bundle.getString("campaign");
                        Gson gson = new Gson();
                        final Deal deal = gson.fromJson(campaignString, Deal.class);
                        TokenManager tm = TokenManager.getInstance(getApplicationContext());
                        // recordLike needs a token; if none can be got, the tap has no visible
                        // effect.
                        tm.getToken(new TokenManager.TokenCallback() {
                            @Override
                            public void onSuccess(TokenData tokenData) {
                                recordLike(tokenData.getAccessToken(), deal);
                            }

                            @Override
                            public void onFailure(String error) {

                            }
                        });
                    }
                    break;
                }
                case 7: {
                    // Starts two independent flows, and neither waits for the other. One is the
                    // Glide load, which leads to message 8 or 9 and then the share chooser. The
                    // other is recordShare, which leads to message 4 or 5.
                    Bundle bundle = msg.getData();
                    if(bundle != null && bundle.containsKey("campaign")) {
                        String campaignString = bundle.getString("campaign");
                        Gson gson = new Gson();
                        final Deal deal = gson.fromJson(campaignString, Deal.class);
                        String dealImageURL = "";
                        // The shared picture is the portrait image for the current language. The
                        // share text and the Branch content image use the englishLs and bahasaLs
                        // fields in cases 8 and 9.
                        String language = prefs.getString("device_language", "en");
                        if (language.equalsIgnoreCase("in"))
                            dealImageURL = deal.bahasaPortrait;
                        else
                            dealImageURL = deal.englishPortrait;
                        RequestBuilder<Bitmap> bitmapRequest = Glide.with(getApplicationContext())
                                .asBitmap();
                        bitmapRequest.load(dealImageURL);
                        // Load the share image first; sharing continues with or without it
                        bitmapRequest.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(300, 300) {
                            @Override
                            public void onLoadCleared(Drawable errorDrawable) {
                                Bundle data = new Bundle();
                                data.putString("campaign", campaignString);
                                Message msg = new Message();
                                msg.setData(data);
                                msg.what = 9;
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                onLoadCleared(errorDrawable);
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // Stored in the field because message 8 carries only the campaign
                                // JSON, not the bitmap.
                                shareImage = resource;
                                Bundle data = new Bundle();
                                data.putString("campaign", campaignString);
                                Message msg = new Message();
                                msg.setData(data);
                                msg.what = 8;
                                handler.sendMessage(msg);
                            }
                        });
                        // The share is recorded as soon as the button is pressed, whether or not
                        // the user completes a share in the chooser.
                        TokenManager tm = TokenManager.getInstance(getApplicationContext());
                        tm.getToken(new TokenManager.TokenCallback() {
                            @Override
                            public void onSuccess(TokenData tokenData) {
                                recordShare(tokenData.getAccessToken(), deal);
                            }

                            @Override
                            public void onFailure(String error) {

                            }
                        });
                    }
                    break;
                }
                case 8: {
                    // Share with an image. Builds a Branch short link whose control parameters
                    // carry the campaign id as look_at and the deal id as nav_to, then attaches
                    // shareImage as a PNG stream.
                    Bundle bundle = msg.getData();
                    if(bundle != null && bundle.containsKey("campaign")) {
                        String campaignString = bundle.getString("campaign");
                        Gson gson = new Gson();
                        Deal deal = gson.fromJson(campaignString, Deal.class);
                        String message = "";
                        String dealImageURL = "";
                        String language = prefs.getString("device_language", "en");
                        if (language.equalsIgnoreCase("in")) {
                            message = deal.bahasaName;
                            dealImageURL = deal.bahasaLs;
                        }
                        else {
                            message = deal.englishName;
                            dealImageURL = deal.englishLs;
                        }
                        // dealImageURL here is the Ls image for the current language and becomes
                        // the link's content image; the title and description are fixed strings.
                        BranchUniversalObject buo = new BranchUniversalObject()
                                .setTitle("Deal.io")
                                .setContentDescription("Check this deal")
                                .setContentImageUrl(dealImageURL)
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);
                        LinkProperties lp = new LinkProperties()
                                .addControlParameter("look_at", deal.id)
                                .addControlParameter("nav_to", deal.dealId);
                        // A field because the Branch callback appends to it later. For a campaign
                        // named Free Coffee and a link L, it ends as Check this deal out, a
                        // newline, then Free Coffee L on DealIO.
                        shareText = "Check this deal out\n";
                        shareText += message + " ";
                        buo.generateShortUrl(LoyaltyActivity.this, lp, new Branch.BranchLinkCreateListener() {
                            @Override
                            public void onLinkCreate(String url, BranchError error) {
                                // When there is no error the short link is used. Otherwise the
                                // else branch appends a fixed fallback address carrying the
                                // campaign id and shares text only.
                                if (error == null) {
                                    Log.i("BRANCH SDK", "got my Branch link to share: " + url);
                                    shareText += url;
                                    shareText += " on DealIO";
                                    if(shareImage != null) {
                                        try {
                                            // The current time in milliseconds names the file, so
                                            // each share writes a new PNG under the images folder
                                            // of the cache directory.
                                            String timeStamp = String.valueOf(System.currentTimeMillis());
                                            File mydir = new File(getCacheDir(),"images");
                                            // mkdirs does nothing when the folder already exists,
                                            // so repeated shares reuse it.
                                            mydir.mkdirs();
                                            FileOutputStream fileOutputStream = new FileOutputStream(mydir + "/image_" + timeStamp + ".png");
                                            // The quality value has no effect for PNG, which is
                                            // lossless.
                                            shareImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                            fileOutputStream.close();
                                            // Points at the file just written, built from the same
                                            // cache folder and timestamp.
                                            File imagePath = new File(getCacheDir(), "images");
                                            File file = new File(imagePath,"/image_" + timeStamp + ".png");
                                            // FileProvider turns the cache file into a content URI
                                            // that the receiving app can read, because
                                            // FLAG_GRANT_READ_URI_PERMISSION is set on the intent.
                                            // The authority must match the provider configured for
                                            // the app.
                                            Uri uri = FileProvider.getUriForFile(LoyaltyActivity.this, "com.dalnoren.dealioandroidapp.fileprovider", file);
                                            if (uri != null) {
                                                Intent shareIntent = new Intent();
                                                shareIntent.setAction(Intent.ACTION_SEND);
                                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                // The type is taken from the content resolver for
                                                // this URI rather than written out by hand.
                                                shareIntent.setType(getContentResolver().getType(uri));
                                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                                startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Intent shareIntent = new Intent();
                                            shareIntent.setAction(Intent.ACTION_SEND);
                                            shareIntent.setType("text/plain");
                                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                                        }
                                    }
                                } else {
                                    shareText += "http://www.share.example/?campaign=" + deal.id;
                                    shareText += " on DealIO";
                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                                }
                            }
                        });
                    }
                    break;
                }
                case 9: {
                    // Text-only share, used when the share image did not load. It builds the text
                    // and link the same way as case 8, but attaches no stream.
                    Bundle bundle = msg.getData();
                    if(bundle != null && bundle.containsKey("campaign")) {
                        String campaignString = bundle.getString("campaign");
                        Gson gson = new Gson();
                        Deal deal = gson.fromJson(campaignString, Deal.class);
                        String message = "";
                        String dealImageURL = "";
                        String language = prefs.getString("device_language", "en");
                        if (language.equalsIgnoreCase("in")) {
                            message = deal.bahasaName;
                            dealImageURL = deal.bahasaLs;
                        }
                        else {
                            message = deal.englishName;
                            dealImageURL = deal.englishLs;
                        }
                        BranchUniversalObject buo = new BranchUniversalObject()
                                .setTitle("Deal.io")
                                .setContentDescription("Check this deal")
                                .setContentImageUrl(dealImageURL)
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);
                        LinkProperties lp = new LinkProperties()
                                .addControlParameter("look_at", deal.id)
                                .addControlParameter("nav_to", deal.dealId);
                        shareText = "Check this deal out\n";
                        shareText += message + " ";
                        buo.generateShortUrl(LoyaltyActivity.this, lp, new Branch.BranchLinkCreateListener() {
                            @Override
                            public void onLinkCreate(String url, BranchError error) {
                                if (error == null) {
                                    Log.i("BRANCH SDK", "got my Branch link to share: " + url);
                                    shareText += url;
                                    shareText += " on DealIO";
                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                                } else {
                                    shareText += "http://www.share.example/?campaign=" + deal.id;
                                    shareText += " on DealIO";
                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                                }
                            }
                        });
                    }
                    break;
                }
            }
            return true;
        }
    });

    /**
     * Records a like for the campaign with a GET to the campaign API, and blocks touches with the
     * progress card until the handler answers. A 2xx reply sends message 2, which reloads the
     * list; a failure or any other status sends message 3.
     */
    public void recordLike(String accessToken, final Deal deal) {
        showProgress(getResources().getString(R.string.please_wait), getResources().getString(R.string.updating));
        // The referral code and email are URI-encoded into the URL. Only the campaign id and
        // referral_type=like differ from the share request.
        String url = DealIOApp.getBaseUrl() + "api/campaign/?access_token=" + accessToken + "&form_action=api_insert" +
                "&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&app=1&campaign_id=" + deal.id + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&referral_type=like";
        OkHttpClient client = ApiUtils.createHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("Content-Type", "application/json");
        String apiSignature = AppUtils.buildSignedRequest(getApplicationContext());
        requestBuilder.addHeader("api_signature", apiSignature);
        requestBuilder = requestBuilder.url(url);
        requestBuilder.get();
        Request request = requestBuilder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                ex.printStackTrace();
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read only to consume and close it; the result depends on the status
                // code alone.
                response.body().string();
                if (response.isSuccessful()) {
                    handler.sendEmptyMessage(2);
                } else {
                    handler.sendEmptyMessage(3);
                }
            }
        });
    }

    /**
     * Same request as recordLike but with referral_type=share, and without the progress card.
     * Success sends message 4; anything else sends message 5.
     */
    public void recordShare(String accessToken, final Deal deal) {
        String url = DealIOApp.getBaseUrl() + "api/campaign/?access_token=" + accessToken + "&form_action=api_insert" +
                "&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&app=1&campaign_id=" + deal.id + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&referral_type=share";
        OkHttpClient client = ApiUtils.createHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("Content-Type", "application/json");
        String apiSignature = AppUtils.buildSignedRequest(getApplicationContext());
        requestBuilder.addHeader("api_signature", apiSignature);
        requestBuilder = requestBuilder.url(url);
        requestBuilder.get();
        Request request = requestBuilder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                ex.printStackTrace();
                handler.sendEmptyMessage(5);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.body().string();
                if (response.isSuccessful()) {
                    handler.sendEmptyMessage(4);
                } else {
                    handler.sendEmptyMessage(5);
                }
            }
        });
    }

    /**
     * Binds campaigns to rows, reading the activity's list and prefs at bind time, and sends taps
     * back to the activity's handler as messages.
     */
    private class CampaignAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;

        public CampaignAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflated with attachToRoot set to false so that RecyclerView adds the row itself.
            View view = inflater.inflate(R.layout.item_recyclerview_loyalty_activity, parent, false);
            return new CampaignViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each bind sets the title and picks the image URL by device_language, then sets the
            // counts and the heart icon from this campaign.
            Deal campaign = campaigns.get(position);
            CampaignViewHolder campaignViewHolder = (CampaignViewHolder) holder;
            campaignViewHolder.dealTypeView.setVisibility(View.GONE);
            String dealImageURL = "";
            String language = prefs.getString("device_language", "en");
            if (language.equalsIgnoreCase("in")) {
                campaignViewHolder.titleView.setText(campaign.bahasaName);
                dealImageURL = campaign.bahasaLs;
            }
            else{
                campaignViewHolder.titleView.setText(campaign.englishName);
                dealImageURL = campaign.englishLs;
            }

            // After the first like or share, needsRefresh stays true for the life of the activity.
            // Rows that already show this image are then drawn without a new image load, and the
            // deal-type text was hidden above.
            if (!needsRefresh || !dealImageURL.equals(campaignViewHolder.imageUrl)) {
                // Remembered for each holder, so a later bind can tell whether this view already
                // shows the same image.
                campaignViewHolder.imageUrl = dealImageURL;
                // The shimmer shows while the image loads; the listener below hides it and shows
                // the dummy image if the load fails.
                campaignViewHolder.shimmerLayout.setVisibility(View.VISIBLE);
                campaignViewHolder.imageView.setVisibility(View.VISIBLE);
                campaignViewHolder.dummyImageView.setVisibility(View.GONE);

                // Glide with the adapter's context ties the request to the activity's lifecycle.
                // Loading into a recycled imageView replaces any earlier request for that view.
                RequestBuilder<Drawable> builder = Glide.with(context).load(dealImageURL);
                builder.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        campaignViewHolder.dummyImageView.setVisibility(View.VISIBLE);
                        campaignViewHolder.shimmerLayout.stopShimmer();
                        campaignViewHolder.shimmerLayout.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        campaignViewHolder.dummyImageView.setVisibility(View.GONE);
                        campaignViewHolder.shimmerLayout.stopShimmer();
                        campaignViewHolder.shimmerLayout.setVisibility(View.GONE);
                        return false;
                    }
                });
                builder.into(campaignViewHolder.imageView);
                campaignViewHolder.dealTypeView.setText(campaign.dealName);
            }
            // Counts come from the last API response. After a like or a share they change only
            // when the reload arrives.
            campaignViewHolder.sharesCountView.setText(campaign.shares);
            campaignViewHolder.likesCountView.setText(campaign.likes);
            // An is_like of 1, in any case, shows the red heart; any other value shows the black
            // one.
            if (campaign.isLike.equalsIgnoreCase("1")) {
                campaignViewHolder.likeButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(LoyaltyActivity.this, R.drawable.ic_heart_red_1));
            } else {
                campaignViewHolder.likeButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(LoyaltyActivity.this, R.drawable.ic_heart_black_1));
            }
        }

        @Override
        public int getItemCount() {
            // The row count follows campaigns, which stays empty until the first successful parse.
            return (campaigns == null) ? 0 : campaigns.size();
        }

        public class CampaignViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ShimmerFrameLayout shimmerLayout;
            ImageView imageView;
            ImageView dummyImageView;
            /**
             * URL of the last image load started for this row; null until the first bind.
             */
            String imageUrl;
            TextView titleView;
            TextView dealTypeView;
            TextView likesCountView;
            TextView sharesCountView;
            ImageView likeButton;
            ImageView shareButton;

            public CampaignViewHolder(View view) {
                super(view);
                shimmerLayout = view.findViewById(R.id.shimmerLayout);
                imageView = view.findViewById(R.id.imageView);
                dummyImageView = view.findViewById(R.id.imageView_dummy);
                titleView = view.findViewById(R.id.textView);
                dealTypeView = view.findViewById(R.id.textView_deal_type);
                likesCountView = view.findViewById(R.id.textView_likes_count);
                sharesCountView = view.findViewById(R.id.textView_shares_count);
                likeButton = view.findViewById(R.id.imageView_like);
                shareButton = view.findViewById(R.id.imageView_share);
                // The row and both buttons share this listener; onClick tells them apart by view
                // id.
                view.setOnClickListener(this);
                likeButton.setOnClickListener(this);
                shareButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The position is read at tap time, so the tap maps to the campaign now at that
                // index.
                int position = getAdapterPosition();
                Deal campaign = campaigns.get(position);
                Gson gson = new Gson();
                // Each action passes the campaign as Gson JSON, so each receiver rebuilds its own
                // Deal.
                String campaignString = gson.toJson(campaign);
                switch (view.getId()) {
                    case R.id.imageView_like: {
                        // Only an is_like of 0 sends a like. Any other value, including 1, shows
                        // the already-liked toast and sends nothing.
                        if (campaign.isLike.equalsIgnoreCase("0")) {
                            Bundle data = new Bundle();
                            data.putString("campaign", campaignString);
                            Message msg = new Message();
                            msg.setData(data);
                            msg.what = 6;
                            handler.sendMessage(msg);
                        } else {
                            Toast.makeText(CampaignAdapter.this.context, "Already Liked", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    // Every tap on share sends message 7, so repeated taps record and share again
                    // each time.
                    case R.id.imageView_share: {
                        Toast.makeText(CampaignAdapter.this.context, "Share Clicked", Toast.LENGTH_SHORT).show();
                        Bundle data = new Bundle();
                        data.putString("campaign", campaignString);
                        Message msg = new Message();
                        msg.setData(data);
                        msg.what = 7;
                        handler.sendMessage(msg);
                        break;
                    }
                    default: {
                        // A tap anywhere else on the row opens a detail screen chosen by dealId: 2
                        // opens DealOfTheMonthActivity, 3 opens DealOfTheWeekActivity, and any
                        // other value opens CampaignActivity. The JSON is stored under
                        // campaign_string inside a Bundle, which is itself the extra named
                        // campaign.
                        Bundle bundle = new Bundle();
                        bundle.putString("campaign_string", campaignString);
                        if (campaign.dealId.equalsIgnoreCase("2")) {
                            startActivity(new Intent(LoyaltyActivity.this, DealOfTheMonthActivity.class).putExtra("campaign", bundle));
                        } else if(campaign.dealId.equalsIgnoreCase("3")) {
                            startActivity(new Intent(LoyaltyActivity.this, DealOfTheWeekActivity.class).putExtra("campaign", bundle));
                        } else {
                            startActivity(new Intent(LoyaltyActivity.this, CampaignActivity.class).putExtra("campaign", bundle));
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the progress card with the given texts and sets FLAG_NOT_TOUCHABLE on the window, so
     * the window receives no touch events until hideProgress clears the flag.
     */
    private void showProgress(String title, String message) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.VISIBLE);
        TextView textViewTitle = (TextView) progressCard.findViewById(R.id.textView_title);
        TextView textViewMessage = (TextView) progressCard.findViewById(R.id.textView_message);
        textViewTitle.setText(title);
        textViewMessage.setText(message);
    }

    /**
     * Clearing a flag that is not set and hiding a hidden card change nothing. The handler
     * therefore calls this on every load result, even when no like was in progress.
     */
    private void hideProgress() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.GONE);
    }

    /**
     * Share message built in steps by cases 8 and 9 and their Branch callbacks; each of those
     * cases resets it before appending.
     */
    String shareText;

}
