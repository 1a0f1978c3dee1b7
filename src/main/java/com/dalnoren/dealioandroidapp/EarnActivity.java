/*
 * Shows a list of earning campaigns fetched from the server and lets logged-in users like, share
 * or open each one. OkHttp callbacks run on background threads and never touch views: they post
 * numbered messages to messageHandler, whose switch runs on the main thread and updates the list,
 * the progress card and the empty view. A like goes through message 6 and then 2 or 3. A share
 * goes through message 7, which loads a portrait bitmap (then 8 or 9) and also records the share
 * on the server (then 4 or 5). Successful likes and shares fetch the list again with a fresh token
 * and set refreshing, so rebound rows keep images they already show.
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
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity owns the state that every callback comes back to: campaigns for the adapter,
 * shareText and sharedImage for the share flow, and the refreshing flag the adapter reads.
 */
public class EarnActivity extends AppCompatActivity
{
    Toolbar toolbar;
    RecyclerView recyclerView;
    CampaignAdapter adapter;
    ProgressBar progressBar;

    LinearLayout emptyLayout;
    AppPreferences preferences;

    /**
     * Backing list for CampaignAdapter, which reads it directly. Message 0 refills it in place on
     * the main thread and then notifies the adapter.
     */
    private List<Deal> campaigns = new ArrayList<>();

    /**
     * Overlay that showProgress displays while a like request runs. Messages 0, 1 and 3 hide it
     * again through hideProgress.
     */
    CardView progressCard;
    /**
     * Built in two steps across an async call: the prefix and deal name go in before
     * generateShortUrl, and the link and suffix are added in onLinkCreate. For a deal named Summer
     * Sale and a link L, the result is Check this deal out, a newline, then Summer Sale L on
     * DealIO.
     */
    String shareText;
    /**
     * Last bitmap delivered by the share image load in message 7. Message 8 writes it to the cache
     * directory so it can be attached to the share.
     */
    Bitmap sharedImage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earn);
        // Logs a screen view with the class's simple name as screen_name each time the activity is
        // created.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("screen_name",EarnActivity.class.getSimpleName());
        firebaseAnalytics.logEvent("android_screen_view",bundle);
        // Read for device_language on every bind and share to choose the Bahasa or English fields
        // of a Deal. The default is en.
        preferences = new AppPreferences(getApplicationContext());

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow. onOptionsItemSelected finishes the activity when it is tapped.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        emptyLayout = findViewById(R.id.ll_empty);
        // The screen starts in the loading state, with only the progress bar visible, until
        // message 0 or 1 chooses between the list and the empty view.
        emptyLayout.setVisibility(View.GONE);
        progressCard = findViewById(R.id.cardView_progress);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setVisibility(View.GONE);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // A staggered grid with one column, so rows stack vertically and each keeps its own
        // height.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL));
        // The adapter holds no copy of the data. It reads campaigns each time it binds.
        adapter = new CampaignAdapter(this);
        recyclerView.setAdapter(adapter);

        // Logged-in users load with a fresh token. If the token fetch fails, message 1 shows the
        // empty view.
        if(User.getInstance().isUserLoggedIn())
        {
            TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback()
            {
                @Override
                public void onSuccess(TokenData tokenData)
                {
                    loadCampaigns(tokenData.getAccessToken());
                }

                @Override
                public void onFailure(String error)
                {
                    messageHandler.sendEmptyMessage(1);
                }
            });
        }
        else
        {
            // Logged-out users still load the list, passing the literal no as the access token.
            loadCampaigns("no");
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The up arrow closes this screen, and the call still falls through to the superclass.
        if(id == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    /**
     * Tells the server the user shared this campaign (referral_type=share). The result is reported
     * as message 4 or 5. The user's referral code and email are URI-encoded into the query.
     */
    public void recordShare(String access_token,Deal campaign)
    {
        // Same endpoint and parameters as likeCampaign except referral_type.
        String url = DealIOApp.getBaseUrl()+"api/campaign/?access_token="+access_token+"&form_action=api_insert&referral_code="+ Uri.encode(User.getInstance().getReferral_code())+"&app=1&campaign_id="+campaign.id+"&email="+Uri.encode(User.getInstance().getEmail())+"&referral_type=share";

        OkHttpClient okHttpClient = ApiUtils.createHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json");
        // Every request in this class carries the same api_signature header built by AppUtils.
        builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
        builder.url(url);
        builder.get();
        Request request = builder.build();

        // enqueue runs the call on OkHttp's threads. The callbacks only post message codes, so the
        // toast and the reload happen on the main thread.
        okHttpClient.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                e.printStackTrace();
                messageHandler.sendEmptyMessage(5);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // string() reads the body and closes it, which releases the connection even though
                // the text is not used.
                response.body().string();
                if(response.isSuccessful())
                {
                    // Message 4 fetches a new token and reloads the list, so the new shares count
                    // appears.
                    messageHandler.sendEmptyMessage(4);
                }
                else
                {
                    messageHandler.sendEmptyMessage(5);
                }

            }
        });
    }
    /**
     * Fetches the campaign list and reports back through messageHandler. Message 0 carries the raw
     * body under the key response. Every failure path, whether network error, non-2xx status or
     * request construction, posts message 1 so the loading state always ends.
     */
    private void loadCampaigns(String access_token)
    {
        // Differs from the like and share URLs in form_action=api and did=5, and it carries no
        // campaign_id.
        String url = DealIOApp.getBaseUrl()+"api/campaign/?access_token="+access_token+"&form_action=api&did=5&referral_code="+ Uri.encode(User.getInstance().getReferral_code())+"&email="+Uri.encode(User.getInstance().getEmail())+"&app=1";
        final Bundle bundle = new Bundle();
        bundle.putString("url",url);
        // Start time used for time_taken through ApiUtils.getElapsedTime on failure.
        final long startTime = System.currentTimeMillis();

        // The try covers building the request. An exception there, such as a URL that the OkHttp
        // builder rejects, posts message 1 so the progress bar does not stay visible.
        try
        {
            OkHttpClient okHttpClient = ApiUtils.createHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.addHeader("Content-Type", "application/json");
            builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
            builder.url(url);
            builder.get();
            Request request = builder.build();

            okHttpClient.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    e.printStackTrace();
                    messageHandler.sendEmptyMessage(1);
                    bundle.putString("status","failed");
                    bundle.putString("response",e.getLocalizedMessage());
                    bundle.putString("time_taken",ApiUtils.getElapsedTime(startTime));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    // The body is read once here. A second string() call on the same response
                    // would fail, so this text is also reused to parse the error.
                    String serverResponse = response.body().string();
                    if(response.isSuccessful())
                    {
                        Bundle data = new Bundle();
                        data.putString("response",serverResponse);
                        // The body travels as message data because the JSON is parsed on the main
                        // thread in case 0.
                        Message msg = new Message();
                        msg.setData(data);
                        msg.what = 0;//success
                        messageHandler.sendMessage(msg);
                    }
                    else
                    {
                        // Posted before the error text is parsed, so the empty view appears
                        // whether or not the body is JSON.
                        messageHandler.sendEmptyMessage(1);

                        try
                        {
                            // A JSON object with error_description gives that text. Anything else,
                            // such as a non-JSON page or an object without that key, throws and
                            // keeps the whole body instead.
                            JSONObject jsonObject = new JSONObject(serverResponse);
                            String errorDescription = jsonObject.getString("error_description");
                            bundle.putString("response",errorDescription);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            bundle.putString("response",serverResponse);
                        }

                        bundle.putString("status","failed");
                        bundle.putString("time_taken",ApiUtils.getElapsedTime(startTime));
                    }
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
            messageHandler.sendEmptyMessage(1);
            bundle.putString("status","failed");
            bundle.putString("response","json_construction_error");
            bundle.putString("time_taken",ApiUtils.getElapsedTime(startTime));
        }

    }
    /**
     * Marks the campaign liked on the server. showProgress blocks touches first, so the matching
     * hideProgress must come later: from message 3 on failure, or on success from the reload that
     * message 2 starts, which ends in message 0 or 1.
     */
    public void likeCampaign(String access_token,Deal campaign)
    {
        showProgress(getResources().getString(R.string.please_wait), getResources().getString(R.string.updating));
        // Same request as recordShare except referral_type=like.
        String url = DealIOApp.getBaseUrl()+"api/campaign/?access_token="+access_token+"&form_action=api_insert&referral_code="+ Uri.encode(User.getInstance().getReferral_code())+"&app=1&campaign_id="+campaign.id+"&email="+Uri.encode(User.getInstance().getEmail())+"&referral_type=like";

        OkHttpClient okHttpClient = ApiUtils.createHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
        builder.url(url);
        builder.get();
        Request request = builder.build();

        okHttpClient.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                e.printStackTrace();
                messageHandler.sendEmptyMessage(3);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                response.body().string();
                if(response.isSuccessful())
                {
                    // The Deal is not changed locally. The list fetched by message 2 brings the
                    // new isLike and likes count.
                    messageHandler.sendEmptyMessage(2);
                }
                else
                {
                    messageHandler.sendEmptyMessage(3);
                }

            }
        });
    }
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and every case runs on the UI thread. Returning true marks each message as handled.
     * Codes: 0 list loaded, 1 list failed, 2 like saved, 3 like failed, 4 share saved, 5 share
     * record failed, 6 like tapped, 7 share tapped, 8 share with image, 9 share text only.
     */
    public Handler messageHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                {
                    //success
                    campaigns.clear();
                    // The list was cleared just before, so a response that is not a JSON array
                    // leaves no stale rows behind.
                    String serverResponse = msg.getData().getString("response");

                    try
                    {
                        // A response that is not a JSON array, for example an error object, throws
                        // here and goes to the catch, which shows the empty view.
                        JSONArray jsonArray = new JSONArray(serverResponse);
                        // A length of zero chooses the empty view. The check is on the raw array,
                        // before Deal.isValid filters anything.
                        if(jsonArray.length() > 0)
                        {
                            for (int i=0; i<jsonArray.length(); i++)
                            {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Each element is turned back into a string because Deal validates
                                // and parses JSON text. Entries that fail isValid are skipped
                                // without any error.
                                if(Deal.isValid(jsonObject.toString()))
                                {
                                    campaigns.add(new Deal(jsonObject.toString()));
                                }
                            }
                            // hideProgress also ends the like overlay when this load was started
                            // by message 2.
                            hideProgress();
                            progressBar.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            hideProgress();
                            progressBar.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        hideProgress();
                        progressBar.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }

                }
                break;

                case 1:
                {
                    // Load failure shows the empty view and releases any touch block left from a
                    // like in progress.
                    hideProgress();
                    progressBar.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
                break;

                case 2:
                {
                    // Set before the reload so that rows rebound by it keep images that are
                    // already loaded. It stays true for the rest of the activity's life.
                    refreshing  = true;
                    // A new token is fetched for the reload. A token failure posts message 1,
                    // which also clears the progress overlay that likeCampaign put up.
                    TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback()
                    {
                        @Override
                        public void onSuccess(TokenData tokenData)
                        {
                            loadCampaigns(tokenData.getAccessToken());
                        }

                        @Override
                        public void onFailure(String error)
                        {
                            messageHandler.sendEmptyMessage(1);
                        }
                    });
                }
                break;

                case 3:
                {
                    hideProgress();
                    // Like failure removes the overlay so the screen takes touches again, and
                    // campaigns is left unchanged.
                    Toast.makeText(EarnActivity.this, "Unable to perform your action. Please try again after sometime.", Toast.LENGTH_LONG).show();
                }
                break;

                case 4:
                {
                    // Runs the same reload as case 2, but here a token failure posts nothing. No
                    // progress overlay is up during a share, so none needs clearing.
                    refreshing  = true;
                    TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback()
                    {
                        @Override
                        public void onSuccess(TokenData tokenData)
                        {
                            loadCampaigns(tokenData.getAccessToken());
                        }

                        @Override
                        public void onFailure(String error)
                        {
                        }
                    });
                }
                break;

                case 5:
                {

                    // A failed share record only shows a toast. The share sheet may already be
                    // open from message 8 or 9, because recording and sharing run independently.
                    Toast.makeText(EarnActivity.this, "Unable to perform your action. Please try again after sometime.", Toast.LENGTH_LONG).show();
                }
                break;

                case 6:
                {
                    // The Deal arrives as Gson JSON from the row click and is rebuilt here as a
                    // separate object. The like result reaches the list only through the later
                    // reload.
                    Bundle bundle = msg.getData();
                    if (bundle != null && bundle.containsKey("campaign"))
                    {
                        final String campaignString = bundle.getString("campaign");
                        final Deal deal = new Gson().fromJson(campaignString,Deal.class);
                        // If the token fetch fails, the flow ends with no message and no overlay,
                        // since showProgress is only called inside likeCampaign.
                        TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback()
                        {
                            @Override
                            public void onSuccess(TokenData tokenData)
                            {
                                likeCampaign(tokenData.getAccessToken(),deal);
                            }

                            @Override
                            public void onFailure(String error)
                            {
                            }
                        });
                    }
                }
                break;

                case 7:
                {
                    Bundle bundle = msg.getData();
                    if (bundle != null && bundle.containsKey("campaign"))
                    {

                        final String campaignString = bundle.getString("campaign");
                        final Deal deal = new Gson().fromJson(campaignString,Deal.class);
                        // Loads the portrait image in the user's language for the attachment. The
                        // device_language value in chooses bahasaPortrait.
                        String urlString = preferences.getString("device_language","en").equalsIgnoreCase("in") ? deal.bahasaPortrait : deal.englishPortrait;
                        // Using the application context ties this request to the application
                        // rather than to this activity's lifecycle.
                        RequestBuilder<Bitmap> requestBuilder = Glide.with(getApplicationContext()).asBitmap();
                        requestBuilder.load(urlString);
                        // The bitmap is requested at 300x300. onResourceReady leads to an image
                        // share (8), and onLoadFailed or onLoadCleared to a text-only share (9).
                        // The campaign JSON is forwarded so the next handler can rebuild the Deal.
                        requestBuilder.into(new CustomTarget<Bitmap>(300,300)
                        {
                            @Override
                            public void onLoadCleared(Drawable placeholder)
                            {
                                Bundle bundle = new Bundle();
                                bundle.putString("campaign",campaignString);
                                Message msg = new Message();
                                msg.setData(bundle);
                                msg.what = 9;//share without image
                                messageHandler.sendMessage(msg);
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable)
                            {
                                onLoadCleared(errorDrawable);
                            }

                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition)
                            {
                                // Kept in a field because messages carry only strings. Message 8
                                // reads sharedImage back when it writes the file.
                                sharedImage = bitmap;
                                Bundle bundle = new Bundle();
                                bundle.putString("campaign",campaignString);
                                Message msg = new Message();
                                msg.setData(bundle);
                                msg.what = 8;//success
                                messageHandler.sendMessage(msg);
                            }
                        });

                        // Recording the share starts alongside the image load. It does not wait
                        // for the share sheet or for the user to pick an app, and its result comes
                        // back as message 4 or 5.
                        TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback()
                        {
                            @Override
                            public void onSuccess(TokenData tokenData)
                            {
                                recordShare(tokenData.getAccessToken(),deal);
                            }

                            @Override
                            public void onFailure(String error)
                            {
                            }
                        });
                    }
                }
                break;

                case 8:
                {
                    Bundle bundle = msg.getData();
                    if (bundle != null && bundle.containsKey("campaign"))
                    {
                        final String campaignString = bundle.getString("campaign");
                        final Deal deal = new Gson().fromJson(campaignString,Deal.class);
                        String imageUrl;

                        final String name;
                        // Chooses the Ls image field and the name in one language, for the link
                        // preview and the share text.
                        if(preferences.getString("device_language","en").equalsIgnoreCase("in"))
                        {
                            imageUrl = deal.bahasaLs;
                            name = deal.bahasaName;
                        }
                        else
                        {
                            imageUrl = deal.englishLs;
                            name = deal.englishName;
                        }

                        // The Branch object describes the link's content. Title and description
                        // are fixed, and only the image changes from deal to deal.
                        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                                .setTitle("Deal.io")
                                .setContentDescription("Check this deal")
                                .setContentImageUrl(imageUrl)
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

                        // The generated link's data carries the campaign id under look_at and
                        // dealId under nav_to.
                        LinkProperties linkProperties = new LinkProperties()

                                .addControlParameter("look_at", deal.id)
                                .addControlParameter("nav_to", deal.dealId);

                        // Built before the link exists. onLinkCreate appends the link and the
                        // suffix once generateShortUrl calls back.
                        shareText = "Check this deal out\n";
                        shareText = shareText+name+" ";
                        branchUniversalObject.generateShortUrl(EarnActivity.this, linkProperties, new Branch.BranchLinkCreateListener()
                        {
                            @Override
                            public void onLinkCreate(String url, BranchError error)
                            {
                                // With a link and a bitmap, the share attaches the image. On a
                                // link error, the fallback web address with the campaign id is
                                // used and the share is text only.
                                if (error == null)
                                {

                                    shareText = shareText+url;
                                    shareText = shareText+" on DealIO";
                                    if(sharedImage != null)
                                    {
                                        try
                                        {
                                            // The current time in milliseconds names the file, so
                                            // separate shares write separate files in
                                            // cache/images.
                                            String fileName = String.valueOf(System.currentTimeMillis());
                                            File cachePath = new File(getCacheDir(), "images");
                                            // mkdirs creates the images folder on first use and
                                            // changes nothing when it already exists.
                                            cachePath.mkdirs();
                                            FileOutputStream stream = new FileOutputStream(cachePath + "/image_"+fileName+".png");
                                            // PNG is lossless, so the quality value 100 has no
                                            // effect on the output.
                                            sharedImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                            stream.close();

                                            // Rebuilds the same path to get a File for the
                                            // provider. The name must match the file just written.
                                            File imagePath = new File(getCacheDir(), "images");
                                            File newFile = new File(imagePath, "/image_"+fileName+".png");
                                            // getUriForFile throws when the authority or the
                                            // folder does not match the app's FileProvider setup.
                                            // That exception lands in the catch below, which
                                            // shares text only.
                                            Uri contentUri = FileProvider.getUriForFile(EarnActivity.this, "com.dalnoren.dealioandroidapp.fileprovider", newFile);
                                            if (contentUri != null) {
                                                Intent shareIntent = new Intent();
                                                shareIntent.setAction(Intent.ACTION_SEND); // Action to perform
                                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                                                shareIntent.setType(getContentResolver().getType(contentUri));// MIME type of the shared file
                                                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                                startActivity(Intent.createChooser(shareIntent, "Choose an app")); //share
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                            // Any failure while writing or exposing the file falls
                                            // back to the same text, shared as plain text.
                                            Intent share = new Intent();
                                            share.setAction(Intent.ACTION_SEND);
                                            share.setType("text/plain");
                                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                                            startActivity(Intent.createChooser(share, "Choose an app"));
                                        }

                                    }

                                }
                                else
                                {
                                    // Without a Branch link, the text points to a fixed web page
                                    // with the campaign id as a query value, and the cached bitmap
                                    // is not attached.
                                    shareText = shareText+"http://www.shopper.example/?campaign="+deal.id;
                                    shareText = shareText+" on DealIO";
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

                // Same as case 8 but always text-only. It is reached when the image load fails
                // or is cleared instead of completed.
                case 9:
                {
                    Bundle bundle = msg.getData();
                    if (bundle != null && bundle.containsKey("campaign"))
                    {
                        final String campaignString = bundle.getString("campaign");
                        final Deal deal = new Gson().fromJson(campaignString,Deal.class);
                        String imageUrl;

                        final String name;
                        if(preferences.getString("device_language","en").equalsIgnoreCase("in"))
                        {
                            imageUrl = deal.bahasaLs;
                            name = deal.bahasaName;
                        }
                        else
                        {
                            imageUrl = deal.englishLs;
                            name = deal.englishName;
                        }

                        // imageUrl still supplies the link preview image, even though nothing is
                        // attached to this share.
                        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                                .setTitle("Deal.io")
                                .setContentDescription("Check this deal")
                                .setContentImageUrl(imageUrl)
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

                        LinkProperties linkProperties = new LinkProperties()

                                .addControlParameter("look_at", deal.id)
                                .addControlParameter("nav_to", deal.dealId);

                        shareText = "Check this deal out\n";
                        shareText = shareText+name+" ";
                        branchUniversalObject.generateShortUrl(EarnActivity.this, linkProperties, new Branch.BranchLinkCreateListener()
                        {
                            @Override
                            public void onLinkCreate(String url, BranchError error)
                            {
                                if (error == null)
                                {

                                    shareText = shareText+url;
                                    shareText = shareText+" on DealIO";
                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                                }
                                else
                                {
                                    // Same fallback text as case 8 when the short link cannot be
                                    // created.
                                    shareText = shareText+"http://www.shopper.example/?campaign="+deal.id;
                                    shareText = shareText+" on DealIO";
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

            }
            return true;
        }
    });
    /**
     * Restores touch input and hides the overlay. It is harmless when no overlay is showing, which
     * happens for plain list loads reaching cases 0 and 1.
     */
    private void hideProgress()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.GONE);
    }

    /**
     * Blocks every touch on the window while the card is visible. Each caller must reach
     * hideProgress on every outcome, or the screen stays untouchable.
     */
    private void showProgress(String title, String message)
    {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.VISIBLE);
        // The title and message views are looked up inside the card on each call.
        TextView titleView = progressCard.findViewById(R.id.textView_title);
        TextView textView = progressCard.findViewById(R.id.textView_message);
        titleView.setText(title);
        textView.setText(message);

    }

    /**
     * Binds rows from the activity's campaigns list and preferences, so it keeps no data of its
     * own. The stored context is used for Glide loads and toasts.
     */
    private class CampaignAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {

        Context context;

        public CampaignAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getItemCount()
        {
            return campaigns == null ? 0 :campaigns.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_earn_activity,parent,false);
            return new CampaignViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Holders are recycled, so each bind sets every field again, except that the image
            // branch below can be skipped after a refresh.
            final Deal deal = campaigns.get(position);
            final CampaignViewHolder campaignViewHolder = (CampaignViewHolder)holder;
            campaignViewHolder.dealTypeView.setVisibility(View.GONE);
            String imageUrl;
            // The title and image URL follow the same device_language rule as sharing.
            if(preferences.getString("device_language","en").equalsIgnoreCase("in"))
            {
                campaignViewHolder.titleView.setText(deal.bahasaName);
                imageUrl=  deal.bahasaLs;
            }
            else
            {
                campaignViewHolder.titleView.setText(deal.englishName);
                imageUrl = deal.englishLs;
            }
            // Once refreshing is set, rebinding a view that already shows this image leaves the
            // image, shimmer and deal type as they were. No new image load is started for it.
            if(!refreshing || !imageUrl.equals(campaignViewHolder.imageUrl))
            {
                campaignViewHolder.imageUrl = imageUrl;
                // Each new load resets the placeholder state: shimmer shown and dummy image
                // hidden, until one of the listeners below settles it.
                campaignViewHolder.shimmerLayout.setVisibility(View.VISIBLE);
                campaignViewHolder.imageView.setVisibility(View.VISIBLE);
                campaignViewHolder.dummyImageView.setVisibility(View.GONE);
                RequestBuilder<Drawable> requestBuilder = Glide.with(this.context).load(imageUrl);
                // Both listeners return false, so Glide still puts the loaded image or its error
                // drawable on the target itself.
                requestBuilder.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure, the dummy image takes the place of the shimmer.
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
                // into cancels any earlier Glide request on this ImageView, so a recycled holder
                // does not end up showing the previous row's image.
                requestBuilder.into(campaignViewHolder.imageView);
                campaignViewHolder.dealTypeView.setText(deal.dealName);
            }

            campaignViewHolder.sharesCountView.setText(deal.shares);
            campaignViewHolder.likesCountView.setText(deal.likes);
            // The heart icon is only set for logged-in users. An isLike of 1, compared
            // case-insensitively, shows the red heart.
            if(User.getInstance().isUserLoggedIn())
            {
                if(deal.isLike.equalsIgnoreCase("1"))
                {
                    campaignViewHolder.likeButton.setImageDrawable(ContextCompat.getDrawable(EarnActivity.this,R.drawable.ic_heart_red_1));
                }
                else
                {
                    campaignViewHolder.likeButton.setImageDrawable(ContextCompat.getDrawable(EarnActivity.this,R.drawable.ic_heart_black_1));
                }
            }
        }

        /**
         * Holds one row's views and the image URL last loaded into them, and handles row, like and
         * share clicks itself.
         */
        public class CampaignViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {

            ImageView imageView,dummyImageView;
            /**
             * The URL last requested for imageView. onBindViewHolder compares it with the new URL
             * to skip reloading after a refresh.
             */
            String imageUrl;
            TextView titleView;
            ShimmerFrameLayout shimmerLayout;
            TextView dealTypeView;
            TextView likesCountView;
            TextView sharesCountView;
            ImageView likeButton;
            ImageView shareButton;

            public CampaignViewHolder(View itemView)
            {
                super(itemView);
                shimmerLayout = itemView.findViewById(R.id.shimmerLayout);
                imageView = itemView.findViewById(R.id.imageView);
                dummyImageView = itemView.findViewById(R.id.imageView_dummy);
                titleView = itemView.findViewById(R.id.textView);
                dealTypeView = itemView.findViewById(R.id.textView_deal_type);
                likesCountView = itemView.findViewById(R.id.textView_likes_count);
                sharesCountView = itemView.findViewById(R.id.textView_shares_count);
                likeButton = itemView.findViewById(R.id.imageView_like);
                shareButton = itemView.findViewById(R.id.imageView_share);
                // The row and both buttons share one listener. onClick tells them apart by view
                // id, and any view other than the two buttons reaches the default branch.
                itemView.setOnClickListener(this);
                likeButton.setOnClickListener(this);
                shareButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                // The Deal is turned into JSON once here so every branch can pass it through a
                // Bundle.
                int position = getAdapterPosition();
                final Deal deal = campaigns.get(position);
                final String campaignString =new Gson().toJson(deal);
                switch (v.getId())
                {
                    case R.id.imageView_share:
                    {
                        if(!User.getInstance().isUserLoggedIn())
                        {
                            Toast.makeText(context, "You have to register / login to access this feature", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("campaign",campaignString);
                            Message msg = new Message();
                            msg.setData(bundle);
                            msg.what = 7;
                            messageHandler.sendMessage(msg);

                        }
                    }
                    break;

                    case R.id.imageView_like:
                    {
                        if(!User.getInstance().isUserLoggedIn())
                        {
                            Toast.makeText(context, "You have to register / login to access this feature", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // Only an isLike of 0 sends a like. Any other value is treated as
                            // already liked.
                            if(deal.isLike.equalsIgnoreCase("0"))
                            {

                                Bundle bundle = new Bundle();
                                bundle.putString("campaign",campaignString);
                                Message msg = new Message();
                                msg.setData(bundle);
                                msg.what = 6;
                                messageHandler.sendMessage(msg);
                            }
                            else
                            {
                                Toast.makeText(context, "Already Liked", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;

                    default:
                    {

                        Bundle bundle = new Bundle();
                        bundle.putString("campaign_string",campaignString);
                        // dealId 2 and 3 open their own screens, and any other id opens
                        // CampaignActivity. The JSON sits under campaign_string inside a Bundle
                        // stored as the campaign extra.
                        if(deal.dealId.equalsIgnoreCase("2"))
                        {
                            startActivity(new Intent(EarnActivity.this,DealOfTheMonthActivity.class).putExtra("campaign",bundle));
                        }
                        else if(deal.dealId.equalsIgnoreCase("3"))
                        {
                            startActivity(new Intent(EarnActivity.this,DealOfTheWeekActivity.class).putExtra("campaign",bundle));
                        }
                        else
                        {
                            startActivity(new Intent(EarnActivity.this, CampaignActivity.class).putExtra("campaign",bundle));
                        }

                    }
                    break;
                }
            }
        }
    }

    // set after a like or share; rows then skip reloading the images they already show
    boolean refreshing = false;
}
