/*
 * Shows a one-column list of deals fetched from the server and lets a logged-in user open, like or
 * share each one. Network callbacks, the share image load and row clicks do no view work
 * themselves; each posts an integer-coded Message to handler, whose cases update the views and
 * start the next step. A like runs row click, case 6, token, recordLike, then case 2 or 3, and
 * case 2 reloads the list through loadCampaigns into case 0 or 1. A share runs row click then case
 * 7, which starts both an image load ending in case 8 or 9 (link plus share sheet) and recordShare
 * ending in case 4 or 5. The campaigns list, needsRefresh, sharedImage and shareText are fields
 * these steps and the adapter share.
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
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.load.engine.GlideException;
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

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.Target;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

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
 * Screen that owns the deal list, its loading and empty states, and the blocking progress card
 * used while a like is sent.
 */
public class WinActivity extends AppCompatActivity {
    Toolbar toolbar;
    RecyclerView recyclerView;
    WinAdapter adapter;
    ProgressBar progressBar;
    LinearLayout emptyLayout;
    AppPreferences prefs;
    CardView progressCard;
    /**
     * Rebuilt from scratch at the start of case 8 and case 9, then extended inside the link
     * callback, so it holds the text of the most recent share.
     */
    String shareText;
    /**
     * Filled only by case 0 of handler and read by the adapter by position; it is cleared before
     * each parse, so a failed parse leaves it empty.
     */
    private List<Deal> campaigns = new ArrayList<>();
    /**
     * Set by the share image target in case 7 just before it posts case 8, because the message
     * bundle carries only the campaign JSON, not the bitmap.
     */
    Bitmap sharedImage = null;
    /**
     * Starts false, so the first load binds every image; once true, onBindViewHolder skips
     * reloading a row whose holder already shows the same URL.
     */
    boolean needsRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_win);
        // Logs one screen-view event per creation, with the class's simple name as the screen
        // name.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, WinActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", bundle);
        // Read later for the "device_language" key, which picks the Bahasa or English names and
        // images.
        prefs = new AppPreferences(getApplicationContext());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Valid only after setSupportActionBar above; the home arrow is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty);
        // Initial state: spinner visible, list and empty layout hidden, until case 0 or case 1 of
        // handler settles which one to show.
        emptyLayout.setVisibility(View.GONE);
        progressCard = (CardView) findViewById(R.id.cardView_progress);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The row size does not depend on adapter contents, so RecyclerView can skip a full
        // relayout when items change.
        recyclerView.setHasFixedSize(true);
        // One span in vertical orientation makes the staggered grid behave as a single-column
        // list.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        // The adapter reads the campaigns field directly, so it shows zero rows until case 0 fills
        // the list and calls notifyDataSetChanged.
        adapter = new WinAdapter(WinActivity.this);
        recyclerView.setAdapter(adapter);
        // Logged-in users load with a fresh access token; guests load at once with the literal
        // token "no".
        if (User.getInstance().isUserLoggedIn()) {
            TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                @Override
                public void onSuccess(TokenData data) {
                    loadCampaigns(data.getAccessToken());
                }

                // If the token cannot be obtained, case 1 shows the empty layout.
                @Override
                public void onFailure(String error) {
                    handler.sendEmptyMessage(1);
                }
            });
        } else {
            loadCampaigns("no");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen rather than navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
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
     * Records a share of one deal on the server; called from case 7 after a token arrives. OkHttp
     * runs the callbacks on a worker thread, so they only post case 4 (recorded) or case 5
     * (failed) and let the handler touch the UI.
     */
    public void recordShare(String accessToken, final Deal deal) {

        // The token is sent as stored; the referral code and email are URI-encoded.
        String finalUrl = DealIOApp.getBaseUrl() + "api/campaign/?access_token=" + accessToken + "&form_action=api_insert&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&app=1&campaign_id=" + deal.id + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&referral_type=share";
        OkHttpClient httpClient = ApiUtils.createHttpClient();

        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json");
        // Each request carries a signature header built by AppUtils in addition to the access
        // token in the query string.
        builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
        builder.url(finalUrl);
        builder.get();
        okhttp3.Call call = httpClient.newCall(builder.build());
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(5);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // The body is read in full and discarded; only the status code decides between
                // case 4 and case 5.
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
     * Fetches the deal list with a GET and hands the raw body to case 0 of handler, or posts case
     * 1 on a network error, a non-2xx status or an exception while building the request. The like
     * flow (case 2) and share flow (case 4) call it again to refresh counts.
     */
    private void loadCampaigns(String accessToken) {
        String finalUrl = DealIOApp.getBaseUrl() + "api/campaign/?access_token=" + accessToken + "&form_action=api&did=6&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&app=1";
        Bundle logBundle = new Bundle();
        logBundle.putString("url", finalUrl);
        // Captured before the request so the time_taken entries cover the whole round trip.
        long startTime = System.currentTimeMillis();
        // Errors thrown while the request is built, such as OkHttp rejecting a malformed URL with
        // IllegalArgumentException, reach the outer catch and show the empty layout.
        try {
            OkHttpClient httpClient = ApiUtils.createHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.addHeader("Content-Type", "application/json");
            builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));

            builder.url(finalUrl);
            builder.get();
            okhttp3.Call call = httpClient.newCall(builder.build());
            call.enqueue(new okhttp3.Callback() {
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
                    // The body can be read only once, so it is read before the status check and
                    // reused by both branches.
                    String responseStr = response.body().string();
                    if (response.isSuccessful()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("response", responseStr);
                        // The body travels in the message bundle under "response"; case 0 parses
                        // it on the handler thread.
                        Message message = new Message();
                        message.setData(bundle);
                        message.what = 0;
                        handler.sendMessage(message);
                    } else {
                        handler.sendEmptyMessage(1);
                        try {
                            // Non-2xx bodies are tried as a JSON object with an error_description
                            // field; if that parse fails, the raw body is kept instead.
                            JSONObject jsonObject = new JSONObject(responseStr);
                            String errorDescription = jsonObject.getString("error_description");
                            logBundle.putString("response", errorDescription);
                        } catch (Exception e) {
                            e.printStackTrace();
                            logBundle.putString("response", responseStr);
                        }
                        logBundle.putString("status", "failed");
                        logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Records a like on the server, reached from case 6. It first shows the progress card, which
     * also blocks touches; case 3 hides it on failure, while on success case 2 leaves it up
     * through the reload until case 0 or case 1 hides it.
     */
    public void recordLike(String accessToken, final Deal deal) {
        showProgress(getResources().getString(R.string.please_wait), getResources().getString(R.string.updating));
        String finalUrl = DealIOApp.getBaseUrl() + "api/campaign/?access_token=" + accessToken + "&form_action=api_insert&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&app=1&campaign_id=" + deal.id + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&referral_type=like";
        OkHttpClient httpClient = ApiUtils.createHttpClient();

        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
        builder.url(finalUrl);
        builder.get();
        okhttp3.Call call = httpClient.newCall(builder.build());
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                response.body().string();
                if (response.isSuccessful()) {
                    // Success moves to case 2, which reloads the list so the new like count and
                    // red heart appear.
                    handler.sendEmptyMessage(2);
                } else {
                    handler.sendEmptyMessage(3);
                }
            }
        });
    }

    /**
     * Binds each deal in campaigns to a card with title, image, like and share counts, and like
     * and share buttons; it keeps no list of its own.
     */
    private class WinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;

        public WinAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The adapter position indexes campaigns directly, so the list must not change between
            // notifyDataSetChanged calls.
            Deal campaign = campaigns.get(position);
            WinViewHolder vh = (WinViewHolder) holder;
            // Hidden on every bind; the setText further down only changes its text, not its
            // visibility.
            vh.dealType.setVisibility(View.GONE);
            String imageUrl = "";
            // The stored language defaults to "en"; only "in" (case-insensitive) selects the
            // Bahasa title and landscape image.
            if (prefs.getString("device_language", "en").equalsIgnoreCase("in")) {
                vh.title.setText(campaign.bahasaName);
                imageUrl = campaigns.get(position).bahasaLs;
            } else {
                vh.title.setText(campaign.englishName);
                imageUrl = campaigns.get(position).englishLs;
            }
            // After a like or share succeeds (see case 2 and case 4), rebinding a row that already
            // shows this image leaves the image, shimmer and deal type views as they were.
            if (!needsRefresh || !imageUrl.equals(vh.imageUrl)) {
                // Remembered on the holder so the next bind can compare against it.
                vh.imageUrl = imageUrl;
                // The shimmer runs while Glide loads and the placeholder image stays hidden until
                // a failure is reported.
                vh.shimmerLayout.setVisibility(View.VISIBLE);
                vh.image.setVisibility(View.VISIBLE);
                vh.imageDummy.setVisibility(View.GONE);

                RequestBuilder<Drawable> requestBuilder = com.bumptech.glide.Glide.with(context).load(imageUrl);

                // Both listener methods return false, so Glide still applies the loaded drawable
                // or its error handling to the target after these view changes.
                requestBuilder.listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure the placeholder image replaces the shimmer; the real image
                        // view stays visible underneath.
                        vh.imageDummy.setVisibility(View.VISIBLE);
                        vh.shimmerLayout.stopShimmer();
                        vh.shimmerLayout.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        vh.imageDummy.setVisibility(View.GONE);
                        vh.shimmerLayout.stopShimmer();
                        vh.shimmerLayout.setVisibility(View.GONE);
                        return false;
                    }
                });
                requestBuilder.into(vh.image);
                vh.dealType.setText(campaign.dealName);
            }
            // Counts are set on every bind, including rows that skipped the image reload, so a
            // reload after a like or share updates them.
            vh.sharesCount.setText(campaign.shares);
            vh.likesCount.setText(campaign.likes);
            // For guests the heart icon is not set here, so it keeps the layout's drawable or
            // whatever was last set on that recycled view.
            if (User.getInstance().isUserLoggedIn()) {
                // An isLike of "1" shows the red heart; any other value shows the black one.
                if (campaign.isLike.equalsIgnoreCase("1")) {
                    vh.likeButton.setImageDrawable(ContextCompat.getDrawable(WinActivity.this, R.drawable.ic_heart_red_1));
                } else {
                    vh.likeButton.setImageDrawable(ContextCompat.getDrawable(WinActivity.this, R.drawable.ic_heart_black_1));
                }
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows while campaigns is null; the field is initialised to an empty list, so
            // this is the count of loaded deals.
            return campaigns == null ? 0 : campaigns.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_win_activity, parent, false);
            return new WinViewHolder(view);
        }

        /**
         * Holds one row's views; the row, the like button and the share button share this single
         * click listener, which tells them apart by view id.
         */
        public class WinViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            ShimmerFrameLayout shimmerLayout;
            ImageView image, imageDummy, likeButton, shareButton;
            TextView title, dealType, likesCount, sharesCount;
            /**
             * URL most recently handed to Glide for this holder, compared in onBindViewHolder
             * while needsRefresh is true.
             */
            String imageUrl;

            public WinViewHolder(View v) {
                super(v);
                shimmerLayout = (ShimmerFrameLayout) v.findViewById(R.id.shimmerLayout);
                image = (ImageView) v.findViewById(R.id.imageView);
                imageDummy = (ImageView) v.findViewById(R.id.imageView_dummy);
                title = (TextView) v.findViewById(R.id.textView);
                dealType = (TextView) v.findViewById(R.id.textView_deal_type);
                likesCount = (TextView) v.findViewById(R.id.textView_likes_count);
                sharesCount = (TextView) v.findViewById(R.id.textView_shares_count);
                likeButton = (ImageView) v.findViewById(R.id.imageView_like);
                shareButton = (ImageView) v.findViewById(R.id.imageView_share);
                v.setOnClickListener(WinViewHolder.this);
                likeButton.setOnClickListener(WinViewHolder.this);
                shareButton.setOnClickListener(WinViewHolder.this);
            }

            @Override
            public void onClick(View v) {
                int pos = getAdapterPosition();
                final Deal selectedCampaign = campaigns.get(pos);
                Gson gson = new Gson();
                // The deal is sent as JSON in a Bundle, and case 6 and case 7 rebuild a separate
                // Deal object from it with Gson.
                String campaignString = gson.toJson(selectedCampaign);
                switch (v.getId()) {
                    case R.id.imageView_like:
                        if (User.getInstance().isUserLoggedIn()) {
                            // Only an isLike of "0" sends a like; any other value shows the
                            // already-liked toast, so each deal can be liked once from this
                            // screen.
                            if (selectedCampaign.isLike.equalsIgnoreCase("0")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("campaign", campaignString);
                                Message message = new Message();
                                message.setData(bundle);
                                // Case 6 fetches a token and calls recordLike; the click handler
                                // itself does no network work.
                                message.what = 6;
                                handler.sendMessage(message);
                            } else {
                                Toast.makeText(context, "Already Liked", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, "You have to register / login to access this feature", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.imageView_share:
                        if (User.getInstance().isUserLoggedIn()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("campaign", campaignString);
                            Message message = new Message();
                            message.setData(bundle);
                            // Case 7 starts both the share image load and the server record for
                            // this deal.
                            message.what = 7;
                            handler.sendMessage(message);
                        } else {
                            Toast.makeText(context, "You have to register / login to access this feature", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Taps on the row itself open a detail screen, passing the JSON under
                    // "campaign_string" inside a bundle stored as the "campaign" extra.
                    default:
                        Bundle bundle = new Bundle();
                        bundle.putString("campaign_string", campaignString);
                        // A dealId of "2" opens DealOfTheMonthActivity, "3" opens
                        // DealOfTheWeekActivity, and any other value opens CampaignActivity.
                        if (selectedCampaign.dealId.equalsIgnoreCase("2")) {
                            startActivity(new Intent(WinActivity.this, DealOfTheMonthActivity.class).putExtra("campaign", bundle));
                        } else if (selectedCampaign.dealId.equalsIgnoreCase("3")) {
                            startActivity(new Intent(WinActivity.this, DealOfTheWeekActivity.class).putExtra("campaign", bundle));
                        } else {
                            startActivity(new Intent(WinActivity.this, CampaignActivity.class).putExtra("campaign", bundle));
                        }
                        break;
                }
            }
        }
    }

    /**
     * Undoes showProgress: lets the window take touches again and hides the card. Called by the
     * list-result cases and case 3.
     */
    private void hideProgress() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.GONE);
    }

    /**
     * Sets FLAG_NOT_TOUCHABLE on the window so no taps reach the list while the card is shown;
     * hideProgress must be reached to restore input.
     */
    private void showProgress(String title, String message) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.VISIBLE);
        TextView titleTv = (TextView) progressCard.findViewById(R.id.textView_title);
        TextView messageTv = (TextView) progressCard.findViewById(R.id.textView_message);
        titleTv.setText(title);
        messageTv.setText(message);
    }

    /**
     * Message codes: 0 list body received, 1 load failed, 2 like recorded, 3 like failed, 4 share
     * recorded, 5 share failed, 6 start a like, 7 start a share, 8 share with image, 9 share
     * without image. Created on the thread that builds the activity, so all cases run on the main
     * thread.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Cleared before parsing, so every outcome of this case leaves only freshly
                    // parsed deals, or none.
                    campaigns.clear();
                    Bundle data = msg.getData();
                    String response = data.getString("response");
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        // An empty array shows the empty layout rather than an empty list.
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Entries that Deal.isValid rejects are skipped. Example: an array
                                // of three objects with one invalid gives two rows; if all are
                                // invalid the list is shown with zero rows and the empty layout
                                // stays hidden.
                                if (Deal.isValid(jsonObject.toString())) {
                                    Deal campaign = new Deal(jsonObject.toString());
                                    campaigns.add(campaign);
                                }
                            }
                            hideProgress();
                            progressBar.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        } else {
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
                case 1:
                    // Also hides the progress card, so a failed reload after a like still gives
                    // the screen back its touches.
                    hideProgress();
                    progressBar.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    // From here on, onBindViewHolder stops reloading the images rows already show.
                    // Nothing shown resets the flag, so it stays set for the life of the activity.
                    needsRefresh = true;
                    // The overlay from recordLike stays up until the reload reaches case 0 or 1.
                    // If the token cannot be obtained, case 1 hides it.
                    TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                        @Override
                        public void onSuccess(TokenData data) {
                            loadCampaigns(data.getAccessToken());
                        }

                        @Override
                        public void onFailure(String error) {
                            handler.sendEmptyMessage(1);
                        }
                    });
                    break;
                case 3:
                    // Hides the card shown by recordLike and leaves the list as it was.
                    hideProgress();
                    Toast.makeText(WinActivity.this, "Unable to perform your action. Please try again after sometime.", Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    // Same refresh as case 2 but with no progress card shown; if the token cannot
                    // be obtained nothing happens and the old counts stay.
                    needsRefresh = true;
                    TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                        @Override
                        public void onSuccess(TokenData data) {
                            loadCampaigns(data.getAccessToken());
                        }

                        @Override
                        public void onFailure(String error) {
                        }
                    });
                    break;
                case 5:
                    // Share failures only show a toast, because the share flow shows no progress
                    // card.
                    Toast.makeText(WinActivity.this, "Unable to perform your action. Please try again after sometime.", Toast.LENGTH_LONG).show();
                    break;
                case 6:
                    Bundle recordLikeBundle = msg.getData();
                    // The bundle must carry "campaign", as set by the row click; otherwise the
                    // message is ignored.
                    if (recordLikeBundle != null && recordLikeBundle.containsKey("campaign")) {
                        String campaignString = recordLikeBundle.getString("campaign");
                        final Gson gson = new Gson();
                        final Deal selectedCampaign = gson.fromJson(campaignString, Deal.class);
                        // If the token cannot be obtained, the like is dropped silently and no
                        // progress card was shown yet.
                        TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                            @Override
                            public void onSuccess(TokenData data) {
                                recordLike(data.getAccessToken(), selectedCampaign);
                            }

                            @Override
                            public void onFailure(String error) {
                            }
                        });
                    }
                    break;
                case 7:
                    Bundle recordShareBundle = msg.getData();
                    if (recordShareBundle != null && recordShareBundle.containsKey("campaign")) {
                        String campaignString = recordShareBundle.getString("campaign");
                        final Gson gson = new Gson();
                        final Deal selectedCampaign = gson.fromJson(campaignString, Deal.class);
                        // The share image uses the portrait artwork for the selected language,
                        // while cases 8 and 9 put the landscape image into the link.
                        String cImage = "";
                        if (prefs.getString("device_language", "en").equalsIgnoreCase("in")) {
                            cImage = selectedCampaign.bahasaPortrait;
                        } else {
                            cImage = selectedCampaign.englishPortrait;
                        }
                        // load the share image; success goes to case 8, failure to case 9
                        RequestBuilder<Bitmap> bitmapRequest = com.bumptech.glide.Glide.with(getApplicationContext()).asBitmap();
                        bitmapRequest.load(cImage);

                        // Glide is asked for a 300 by 300 bitmap; onLoadFailed delegates to
                        // onLoadCleared, so both post case 9 with the same campaign JSON.
                        bitmapRequest.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(300, 300) {
                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                                Bundle bundle = new Bundle();
                                bundle.putString("campaign", campaignString);
                                Message message = new Message();
                                message.setData(bundle);
                                message.what = 9;
                                handler.sendMessage(message);
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                onLoadCleared(errorDrawable);
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                // Stored in the field before the message is posted, since case 8
                                // reads sharedImage rather than the message bundle.
                                sharedImage = resource;
                                Bundle bundle = new Bundle();
                                bundle.putString("campaign", campaignString);
                                Message message = new Message();
                                message.setData(bundle);
                                message.what = 8;
                                handler.sendMessage(message);
                            }
                        });
                        // Runs alongside the image load; the server record and the share sheet
                        // complete independently and in no fixed order.
                        TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                            @Override
                            public void onSuccess(TokenData data) {
                                recordShare(data.getAccessToken(), selectedCampaign);
                            }

                            @Override
                            public void onFailure(String error) {
                            }
                        });
                    }
                    break;
                case 8:
                    // Builds a short link for the deal and opens the share sheet with the cached
                    // bitmap attached as a PNG.
                    Bundle withImageShareBundle = msg.getData();
                    if (withImageShareBundle != null && withImageShareBundle.containsKey("campaign")) {
                        String campaignString = withImageShareBundle.getString("campaign");
                        Gson gson = new Gson();
                        Deal selectedCampaign = gson.fromJson(campaignString, Deal.class);
                        // The title and landscape image follow the same "in" versus default
                        // language rule as the list rows.
                        String cName = "";
                        String cImage = "";
                        if (prefs.getString("device_language", "en").equalsIgnoreCase("in")) {
                            cName = selectedCampaign.bahasaName;
                            cImage = selectedCampaign.bahasaLs;
                        } else {
                            cName = selectedCampaign.englishName;
                            cImage = selectedCampaign.englishLs;
                        }
                        //generateLink

                        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                                .setTitle("Deal.io")
                                .setContentDescription("Check this deal")
                                .setContentImageUrl(cImage)
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

                        // The deal's id and dealId travel as the link's control parameters.
                        LinkProperties linkProperties = new LinkProperties()
                                .addControlParameter("look_at", selectedCampaign.id)
                                .addControlParameter("nav_to", selectedCampaign.dealId);
                        // Example: a deal named "Summer Sale" and link U give "Check this deal
                        // out\nSummer Sale U on DealIO".
                        shareText = "Check this deal out\n";
                        shareText = shareText + cName + " ";
                        branchUniversalObject.generateShortUrl(WinActivity.this, linkProperties,
                                new Branch.BranchLinkCreateListener() {
                                    @Override
                                    public void onLinkCreate(String url, BranchError error) {
                                        // A null error means url holds the generated link; when
                                        // sharedImage is null, this branch opens no share sheet.
                                        if (error == null) {
                                            Log.i("BRANCH SDK", "got my Branch link to share: " + url);
                                            shareText += url;
                                            shareText += " on DealIO";
                                            if (sharedImage != null) {
                                                try {
                                                    // The timestamp makes each share write its own file
                                                    // under the app cache's images folder.
                                                    String timestamp = String.valueOf(System.currentTimeMillis());
                                                    File cachePath = new File(getCacheDir(), "images");
                                                    // mkdirs returns false when the folder already
                                                    // exists; the result is not needed.
                                                    cachePath.mkdirs(); // don't forget to make the directory
                                                    FileOutputStream stream = new FileOutputStream(cachePath + "/image_" + timestamp + ".png");

                                                    // PNG is lossless, so the quality argument of 100
                                                    // has no effect on the output.
                                                    sharedImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                                    stream.close();
                                                    File imagePath = new File(getCacheDir(), "images");
                                                    // Rebuilds the path just written; the leading slash
                                                    // in the child name still resolves inside the images
                                                    // folder.
                                                    File newFile = new File(imagePath, "/image_" + timestamp + ".png");

                                                    // The authority string must match a FileProvider
                                                    // declared in the manifest, or getUriForFile throws
                                                    // and the catch falls back to a text-only share.
                                                    Uri contentUri = FileProvider.getUriForFile(WinActivity.this, "com.dalnoren.dealioandroidapp.fileprovider", newFile);

                                                    if (contentUri != null) {
                                                        Intent shareIntent = new Intent();
                                                        shareIntent.setAction(Intent.ACTION_SEND);
                                                        // Lets the receiving app read the cached image
                                                        // through the content URI without storage
                                                        // permission.
                                                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                                                        shareIntent.setType(getContentResolver().getType(contentUri));
                                                        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                                        startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Intent intent = new Intent();
                                                    intent.setAction(Intent.ACTION_SEND);
                                                    intent.setType("text/plain");
                                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                                    startActivity(Intent.createChooser(intent, "Choose an app"));
                                                }
                                            }
                                        } else {
                                            // Without a generated link, the text carries a plain
                                            // web address with the deal's id instead.
                                            shareText += "http://www.shop.example/?campaign=" + selectedCampaign.id;
                                            shareText += " on DealIO";
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_SEND);
                                            intent.setType("text/plain");
                                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                            startActivity(Intent.createChooser(intent, "Choose an app"));
                                        }
                                    }
                                });
                    }
                    break;
                case 9:
                    // Same link and text as case 8, used when the share image could not be loaded,
                    // so only text is shared.
                    Bundle withoutImageShareBundle = msg.getData();
                    if (withoutImageShareBundle != null && withoutImageShareBundle.containsKey("campaign")) {
                        String campaignString = withoutImageShareBundle.getString("campaign");
                        Gson gson = new Gson();
                        final Deal selectedCampaign = gson.fromJson(campaignString, Deal.class);
                        String cName = "";
                        String cImage = "";
                        if (prefs.getString("device_language", "en").equalsIgnoreCase("in")) {
                            cName = selectedCampaign.bahasaName;
                            cImage = selectedCampaign.bahasaLs;
                        } else {
                            cName = selectedCampaign.englishName;
                            cImage = selectedCampaign.englishLs;
                        }
                        //generateLink

                        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                                .setTitle("Deal.io")
                                .setContentDescription("Check this deal")
                                .setContentImageUrl(cImage)
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

                        LinkProperties linkProperties = new LinkProperties()
                                .addControlParameter("look_at", selectedCampaign.id)
                                .addControlParameter("nav_to", selectedCampaign.dealId);
                        shareText = "Check this deal out\n";
                        shareText = shareText + cName + " ";
                        branchUniversalObject.generateShortUrl(WinActivity.this, linkProperties,
                                new Branch.BranchLinkCreateListener() {
                                    @Override
                                    public void onLinkCreate(String url, BranchError error) {
                                        // Both branches open a plain-text share sheet; they differ
                                        // only in using the generated link or the fallback
                                        // address.
                                        if (error == null) {
                                            Log.i("BRANCH SDK", "got my Branch link to share: " + url);
                                            shareText += url;
                                            shareText += " on DealIO";
                                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                            sharingIntent.setType("text/plain");
                                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                            startActivity(Intent.createChooser(sharingIntent, "Choose an app"));
                                        } else {
                                            shareText += "http://www.shop.example/?campaign=" + selectedCampaign.id;
                                            shareText += " on DealIO";
                                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                            sharingIntent.setType("text/plain");
                                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                            startActivity(Intent.createChooser(sharingIntent, "Choose an app"));
                                        }
                                    }
                                });
                    }
                    break;
            }
            // Returning true marks every message as handled here, including codes no case matches.
            return true;
        }
    });
}
