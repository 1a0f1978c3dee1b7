/*
 * Shows a one-column list of deals from the campaign API and lets logged-in users like, share or
 * open each one. One Handler is the hub: network callbacks, image loads and item clicks post
 * numbered messages to it, and it updates the shared campaigns list, the views and the progress
 * overlay. Loading starts in onCreate, with a token from TokenManager or the literal "no" for
 * guests. A recorded like or share fetches a fresh token and reloads the whole list, with
 * dataLoaded set so that bound rows keep their images. A share runs in steps: record it and fetch
 * a portrait bitmap, then build a short link and open a chooser with the text and, where possible,
 * an image file from the cache.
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
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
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
 * The adapter, the holders and the handler all read and write this activity's fields directly, so
 * they share one list and one set of views.
 */
public class DealsActivity extends AppCompatActivity {

    Toolbar toolbar;
    RecyclerView recyclerView;
    DealsAdapter adapter;
    ProgressBar progressBar;
    LinearLayout emptyLayout;
    AppPreferences prefs;
    CardView progressCard;
    /**
     * Built up in pieces across the asynchronous link callback. Codes 8 and 9 reset it before each
     * share, so text from an earlier share is not carried into the next one.
     */
    String shareText;
    /**
     * Backing list for the adapter. It is cleared and refilled in place, never replaced, so the
     * adapter and the click handlers always index the same list object.
     */
    private List<Deal> campaigns = new ArrayList<>();
    /**
     * Written by the image target in code 7 and read in code 8 when the image file is written.
     */
    Bitmap sharedImage = null;
    // Set after a like or share so that rebinding skips reloading the images that holders
    // already show.
    boolean dataLoaded = false;
    // Message codes: 0/1 deal list loaded/failed, 2/3 like recorded/failed, 4/5 share recorded/failed,
    // 6 like a deal, 7 share a deal, 8 share with the loaded image, 9 share without image.
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // The body must be a JSON array. Each element is serialised back to a string and
                // checked with Deal.isValid before a Deal is built, and elements that fail the
                // check are dropped. An array whose entries all fail still takes the non-empty
                // branch, so the list shows with no rows.
                case 0:
                    // Clearing first means a reload after a like or share replaces the rows rather
                    // than appending to them.
                    campaigns.clear();
                    String response = msg.getData().getString("response");
                    try {
                        JSONArray campaignsArr = new JSONArray(response);
                        if (campaignsArr.length() > 0) {
                            for (int i=0; i<campaignsArr.length(); i++) {
                                JSONObject campaignObj = campaignsArr.getJSONObject(i);
                                if (Deal.isValid(campaignObj.toString())) {
                                    Deal deal = new Deal(campaignObj.toString());
                                    campaigns.add(deal);
                                }
                            }
                            // Hides the overlay that recordLike may have shown. A like's reload
                            // ends here or in code 1.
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
                    hideProgress();
                    progressBar.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    break;
                // The like is stored on the server, so the list is fetched again to pick up the
                // new counts and the isLike flag. The overlay from recordLike stays up until code
                // 0 or 1 hides it. A token failure sends code 1, which also clears it.
                case 2:
                    dataLoaded = true;
                    TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                        @Override
                        public void onSuccess(TokenData tokenData) {
                            loadDeals(tokenData.getAccessToken());
                        }

                        @Override
                        public void onFailure(String error) {
                            handler.sendEmptyMessage(1);
                        }
                    });
                    break;
                // Clears the blocking overlay that recordLike set up, so the screen takes touches
                // again.
                case 3:
                    hideProgress();
                    Toast.makeText(DealsActivity.this, "Unable to perform your action. Please try again after sometime.", Toast.LENGTH_LONG).show();
                    break;
                // Reloads the same way as code 2 so the share count updates. No overlay is shown
                // for shares, and if the token fetch fails the current list simply stays.
                case 4:
                    dataLoaded = true;
                    TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                        @Override
                        public void onSuccess(TokenData tokenData) {
                            loadDeals(tokenData.getAccessToken());
                        }

                        @Override
                        public void onFailure(String error) {
                        }
                    });
                    break;
                case 5:
                    Toast.makeText(DealsActivity.this, "Unable to perform your action. Please try again after sometime.", Toast.LENGTH_LONG).show();
                    break;
                // The Deal is rebuilt from the JSON that the click handler packed, because only a
                // Bundle crosses the message. recordLike then runs once a token is available.
                case 6:
                    Bundle data = msg.getData();
                    if (data != null && data.containsKey("campaign")) {
                        String cmp = data.getString("campaign");
                        final Deal deal = new Gson().fromJson(cmp, Deal.class);
                        TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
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
                // Starts two independent tasks that do not wait for each other: fetching the
                // portrait image for the share, and recording the share on the server. Code 4 or 5
                // from the record can arrive before or after the chooser opens.
                case 7:
                    data = msg.getData();
                    if (data != null && data.containsKey("campaign")) {
                        final String cmp = data.getString("campaign");
                        final Deal deal = new Gson().fromJson(cmp, Deal.class);
                        String imgUrl;
                        // A device_language of "in", compared case-insensitively, selects the
                        // Bahasa field. Any other value, or a missing one (default "en"), selects
                        // English. The same rule is used when binding rows and building share
                        // text.
                        if (prefs.getString("device_language", "en").equalsIgnoreCase("in")) {
                            imgUrl = deal.bahasaPortrait;
                        } else {
                            imgUrl = deal.englishPortrait;
                        }
                        // Loading through the application context ties the request to the app
                        // lifecycle rather than this activity, so the bitmap can still arrive
                        // while the activity is paused.
                        RequestBuilder<Bitmap> imgRequest = Glide.with(getApplicationContext()).asBitmap();

                        imgRequest.load(imgUrl);
                        // The image is fetched at 300 by 300. Success continues with code 8, which
                        // attaches the bitmap. Failure and clearing continue with code 9, which
                        // sends text only. The deal JSON is sent on so that step can rebuild the
                        // deal.
                        imgRequest.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(300, 300) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                sharedImage = bitmap;
                                Bundle data = new Bundle();
                                data.putString("campaign", cmp);
                                Message msg = new Message();
                                msg.setData(data);
                                msg.what = 8;
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                                Bundle data = new Bundle();
                                data.putString("campaign", cmp);
                                Message msg = new Message();
                                msg.setData(data);
                                msg.what = 9;
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                // A failed load takes the same path as a cleared one, so both end
                                // in the text-only share of code 9.
                                onLoadCleared(errorDrawable);
                            }
                        });

                        TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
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
                // Builds the share text and a short link, then attaches the fetched bitmap as a
                // cached PNG. The deal's landscape image URL serves as the link's content image,
                // while the attached file is the portrait bitmap.
                case 8:
                    data = msg.getData();
                    if (data != null && data.containsKey("campaign")) {
                        String cmp = data.getString("campaign");
                        Deal deal = new Gson().fromJson(cmp, Deal.class);
                        String text, link;
                        if (prefs.getString("device_language", "en").equalsIgnoreCase("in")) {
                            text = deal.bahasaName;
                            link = deal.bahasaLs;
                        } else {
                            text = deal.englishName;
                            link = deal.englishLs;
                        }

                        BranchUniversalObject buo = new BranchUniversalObject()
                                .setTitle("Deal.io")
                                .setContentDescription("Check this deal")
                                .setContentImageUrl(link)
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

                        // Carries the deal's id and its deal-type id in the link, so that opening
                        // it can lead back to this deal.
                        LinkProperties lp = new LinkProperties()
                                .addControlParameter("look_at", deal.id)
                                .addControlParameter("nav_to", deal.dealId);

                        // The finished text has the form "Check this deal out\n" + name + " " +
                        // short URL + " on DealIO". For a deal named "Coffee" it reads "Check this
                        // deal out\nCoffee <url> on DealIO".
                        shareText = "Check this deal out\n";
                        shareText += text + " ";

                        buo.generateShortUrl(DealsActivity.this, lp, new Branch.BranchLinkCreateListener() {
                            @Override
                            public void onLinkCreate(String url, BranchError error) {
                                if (error == null) {
                                    shareText += url;
                                    shareText += " on DealIO";

                                    if (sharedImage != null) {
                                        try {
                                            // A millisecond timestamp gives each share its own
                                            // file name, so a new share never overwrites a file
                                            // that an earlier chooser may still be reading.
                                            String imgName = String.valueOf(System.currentTimeMillis());
                                            File cachePath = new File(getCacheDir(), "images");
                                            cachePath.mkdirs(); // don't forget to make the directory
                                            FileOutputStream stream = new FileOutputStream(cachePath + "/image_" + imgName + ".png");
                                            // The quality argument has no effect for PNG, which is
                                            // lossless. The whole bitmap is written before the
                                            // stream is closed.
                                            sharedImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                            stream.close();

                                            // Rebuilds the same path that was just written. The
                                            // authority string must match a FileProvider declared
                                            // for the app, or getUriForFile throws and the catch
                                            // below sends text only.
                                            File imagePath = new File(getCacheDir(), "images");
                                            File newFile = new File(imagePath, "/image_" + imgName + ".png");
                                            Uri contentUri = FileProvider.getUriForFile(DealsActivity.this, "com.dalnoren.dealioandroidapp.fileprovider", newFile);

                                            if (contentUri != null) {
                                                Intent shareIntent = new Intent();
                                                shareIntent.setAction(Intent.ACTION_SEND);
                                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                                                // The MIME type comes from the provider for the .png
                                                // file, which is an image type. The chooser can then
                                                // offer apps that accept images.
                                                shareIntent.setType(getContentResolver().getType(contentUri));
                                                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                                startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.setType("text/plain");
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                            startActivity(Intent.createChooser(sendIntent, "Choose an app"));
                                        }
                                    }
                                } else {
                                    shareText += "http://www.shop.example/?campaign=" + deal.id;
                                    shareText += " on DealIO";

                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    startActivity(Intent.createChooser(sendIntent, "Choose an app"));
                                }
                            }
                        });
                    }
                    break;
                // Same text and link steps as code 8, but always sends plain text, because no
                // bitmap was obtained.
                case 9:
                    data = msg.getData();
                    if (data != null && data.containsKey("campaign")) {
                        String cmp = data.getString("campaign");
                        Deal deal = new Gson().fromJson(cmp, Deal.class);

                        String text, link;
                        if (prefs.getString("device_language", "en").equalsIgnoreCase("in")) {
                            text = deal.bahasaName;
                            link = deal.bahasaLs;
                        } else {
                            text = deal.englishName;
                            link = deal.englishLs;
                        }

                        BranchUniversalObject buo = new BranchUniversalObject()
                                .setTitle("Deal.io")
                                .setContentDescription("Check this deal")
                                .setContentImageUrl(link)
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

                        LinkProperties lp = new LinkProperties()
                                .addControlParameter("look_at", deal.id)
                                .addControlParameter("nav_to", deal.dealId);

                        shareText = "Check this deal out\n";
                        shareText += text + " ";

                        buo.generateShortUrl(DealsActivity.this, lp, new Branch.BranchLinkCreateListener() {
                            @Override
                            public void onLinkCreate(String url, BranchError error) {
                                if (error == null) {
                                    shareText += url;
                                    shareText += " on DealIO";

                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    startActivity(Intent.createChooser(sendIntent, "Choose an app"));
                                }
                                else {
                                    shareText += "http://www.shop.example/?campaign=" + deal.id;
                                    shareText += " on DealIO";

                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    startActivity(Intent.createChooser(sendIntent, "Choose an app"));
                                }
                            }
                        });

                    }
                    break;
            }
            return true;
        }
    });

    /**
     * Undoes showProgress: it gives touches back to the window and hides the card. Each call to
     * showProgress needs a matching call here, or the screen ignores every touch.
     */
    private void hideProgress() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.GONE);
    }

    /**
     * Binds rows from the activity's campaigns list and routes their clicks back to the activity's
     * handler.
     */
    private class DealsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Context context;

        public DealsAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // Each row is inflated with attachToRoot false, so the RecyclerView itself adds it to
            // the parent.
            View view = layoutInflater.inflate(R.layout.item_recyclerview_earn_activity, parent, false);
            return new DealViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The position comes from RecyclerView, so it always lies within the current size of
            // campaigns.
            final Deal deal = campaigns.get(position);
            final DealViewHolder dealHolder = (DealViewHolder) holder;
            // The deal-type label is always hidden. Its text is set only when the image is
            // reloaded below.
            dealHolder.dealType.setVisibility(View.GONE);

            String url;
            if (prefs.getString("device_language", "en").equalsIgnoreCase("in")) {
                dealHolder.title.setText(deal.bahasaName);
                url = deal.bahasaLs;
            } else {
                dealHolder.title.setText(deal.englishName);
                url = deal.englishLs;
            }

            // After a like or share, rebinding a holder that already shows this image keeps its
            // image and placeholder state. This avoids a second download and a flash of shimmer.
            if (!dataLoaded || !url.equals(dealHolder.imageUrl)) {
                dealHolder.imageUrl = url;
                dealHolder.shimmerLayout.setVisibility(View.VISIBLE);
                dealHolder.image.setVisibility(View.VISIBLE);
                dealHolder.dummyImage.setVisibility(View.GONE);

                RequestBuilder<Drawable> imgRequest = Glide.with(this.context).load(url);

                // Both callbacks return false, so Glide still places the loaded image, or its
                // error drawable, into the target view. These callbacks only switch the shimmer
                // and the fallback image.
                imgRequest.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure the fallback image is shown and the shimmer stopped, so a
                        // broken URL leaves a static placeholder rather than endless shimmer.
                        dealHolder.dummyImage.setVisibility(View.VISIBLE);
                        dealHolder.shimmerLayout.stopShimmer();
                        dealHolder.shimmerLayout.setVisibility(View.GONE);

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        dealHolder.dummyImage.setVisibility(View.GONE);
                        dealHolder.shimmerLayout.stopShimmer();
                        dealHolder.shimmerLayout.setVisibility(View.GONE);
                        return false;
                    }
                });
                imgRequest.into(dealHolder.image);

                dealHolder.dealType.setText(deal.dealName);
            }

            // Counts and like state are set on every bind, even when the image is kept. A reload
            // after a like or share therefore always shows the new numbers.
            dealHolder.sharesCount.setText(deal.shares);
            dealHolder.likesCount.setText(deal.likes);

            // For guests the like icon is left as the layout or the recycled row had it.
            if (User.getInstance().isUserLoggedIn()) {
                if (deal.isLike.equalsIgnoreCase("1")) {
                    dealHolder.likeButton.setImageDrawable(ContextCompat.getDrawable(DealsActivity.this, R.drawable.ic_heart_red_1));
                } else {
                    dealHolder.likeButton.setImageDrawable(ContextCompat.getDrawable(DealsActivity.this, R.drawable.ic_heart_black_1));
                }
            }
        }

        @Override
        public int getItemCount() {
            // Guards a null list, though the field starts as an empty list and is only cleared and
            // refilled.
            return campaigns == null ? 0 : campaigns.size();
        }

        /**
         * Caches the row's views once and serves as the single click listener for the row, the
         * like icon and the share icon.
         */
        public class DealViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView title, dealType;
            ImageView image, dummyImage;
            /**
             * The URL last loaded into this row. onBindViewHolder compares it with the deal's URL
             * to decide whether to reload.
             */
            String imageUrl;
            TextView likesCount, sharesCount;
            ImageView likeButton, shareButton;
            ShimmerFrameLayout shimmerLayout;

            public DealViewHolder(View itemView) {
                super(itemView);
                shimmerLayout = (ShimmerFrameLayout) itemView.findViewById(R.id.shimmerLayout);
                image = (ImageView) itemView.findViewById(R.id.imageView);
                dummyImage = (ImageView) itemView.findViewById(R.id.imageView_dummy);
                title = (TextView) itemView.findViewById(R.id.textView);
                dealType = (TextView) itemView.findViewById(R.id.textView_deal_type);
                likesCount = (TextView) itemView.findViewById(R.id.textView_likes_count);
                sharesCount = (TextView) itemView.findViewById(R.id.textView_shares_count);
                likeButton = (ImageView) itemView.findViewById(R.id.imageView_like);
                shareButton = (ImageView) itemView.findViewById(R.id.imageView_share);

                // One listener serves three views. onClick tells them apart by view id, and any id
                // other than share or like counts as a tap on the row.
                itemView.setOnClickListener(this);
                likeButton.setOnClickListener(this);
                shareButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The position is read at click time, so it matches the current list rather than
                // the row's position when it was bound.
                int position = getAdapterPosition();
                Deal deal = campaigns.get(position);

                // The deal is turned into JSON so that it can travel in a Bundle, to the handler
                // or to the detail screen.
                String campaignJson = new Gson().toJson(deal);

                switch (v.getId()) {
                    case R.id.imageView_share:
                        if (!User.getInstance().isUserLoggedIn()) {
                            Toast.makeText(context, "You have to register / login to access this feature", Toast.LENGTH_SHORT).show();
                        } else {
                            Bundle data = new Bundle();
                            data.putString("campaign", campaignJson);
                            Message msg = new Message();
                            msg.setData(data);
                            msg.what = 7;
                            handler.sendMessage(msg);
                        }
                        break;
                    case R.id.imageView_like:
                        if (!User.getInstance().isUserLoggedIn()) {
                            Toast.makeText(context, "You have to register / login to access this feature", Toast.LENGTH_SHORT).show();
                        } else {
                            // Only an isLike of "0" sends a like. Any other value is reported as
                            // already liked, so no second request is sent.
                            if (deal.isLike.equalsIgnoreCase("0")) {
                                Bundle data = new Bundle();
                                data.putString("campaign", campaignJson);
                                Message msg = new Message();
                                msg.setData(data);
                                msg.what = 6;
                                handler.sendMessage(msg);
                            } else {
                                Toast.makeText(context, "Already Liked", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    // A tap on the row opens a detail screen chosen by dealId: "1" day, "2" month,
                    // "3" week, and anything else the generic campaign screen. The JSON goes in a
                    // nested Bundle under "campaign" with the key "campaign_string".
                    default:
                        Bundle campaignBundle = new Bundle();
                        campaignBundle.putString("campaign_string", campaignJson);
                        if (deal.dealId.equalsIgnoreCase("2")) {
                            startActivity(new Intent(DealsActivity.this, DealOfTheMonthActivity.class)
                                    .putExtra("campaign", campaignBundle));
                        } else if (deal.dealId.equalsIgnoreCase("3")) {
                            startActivity(new Intent(DealsActivity.this, DealOfTheWeekActivity.class)
                                    .putExtra("campaign", campaignBundle));
                        } else if (deal.dealId.equalsIgnoreCase("1")) {
                            startActivity(new Intent(DealsActivity.this, DealOfTheDayActivity.class)
                                    .putExtra("campaign", campaignBundle));
                        } else {
                            startActivity(new Intent(DealsActivity.this, CampaignActivity.class)
                                    .putExtra("campaign", campaignBundle));
                        }
                        break;
                }

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earn);

        FirebaseAnalytics mFirebaseAnalytics;
        // Logs one screen-view event, carrying this class's simple name, each time the activity is
        // created.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", DealsActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", bundle);

        // Must be set before the adapter binds any row, because onBindViewHolder and the handler
        // read device_language from it.
        prefs = new AppPreferences(this.getApplicationContext());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty);
        // Starting state: only the progress bar is visible, until code 0 or 1 chooses between the
        // list and the empty layout.
        emptyLayout.setVisibility(View.GONE);

        progressCard = (CardView) findViewById(R.id.cardView_progress);

        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // A staggered grid with a single span lays the rows out as a plain vertical list.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        adapter = new DealsAdapter(this);
        recyclerView.setAdapter(adapter);

        // Logged-in users load with a fresh token. If the token fetch fails, code 1 shows the empty
        // layout.
        if (User.getInstance().isUserLoggedIn()) {
            TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                @Override
                public void onSuccess(TokenData tokenData) {
                    loadDeals(tokenData.getAccessToken());
                }

                @Override
                public void onFailure(String error) {
                    handler.sendEmptyMessage(1);
                }
            });
        } else {
            // Guests load without a token fetch, passing "no" in the access_token parameter.
            loadDeals("no");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes the activity, which returns to the previous screen.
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
     * Records a share with a GET whose query carries referral_type=share and the campaign id. It
     * reports the result as code 4 on success or 5 on failure.
     */
    public void recordShare(String accessToken, Deal campaign) {
        // The referral code and email are URI-encoded; the token and campaign id are appended as
        // they are.
        String url = DealIOApp.getBaseUrl() + "api/campaign/?access_token=" + accessToken
                + "&form_action=api_insert" + "&referral_code=" + Uri.encode(User.getInstance().getReferral_code())
                + "&app=1" + "&campaign_id=" + campaign.id + "&email=" + Uri.encode(User.getInstance().getEmail())
                + "&referral_type=share";

        OkHttpClient client = ApiUtils.createHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("Content-Type", "application/json");
        // Each request carries a signature header from AppUtils along with the token in the query.
        requestBuilder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
        requestBuilder.url(url);
        requestBuilder.get();

        // OkHttp runs these callbacks on a worker thread, so they only post codes to the handler
        // and touch no views.
        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(5);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full and discarded before the status is checked, which also
                // releases the response.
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
     * Fetches the deal list with form_action=api and did=1. A success body goes to code 0 as the
     * string "response", and any failure becomes code 1.
     */
    private void loadDeals(String accessToken) {
        String url = DealIOApp.getBaseUrl() + "api/campaign/?access_token=" + accessToken
                + "&form_action=api&did=1&referral_code=" + Uri.encode(User.getInstance().getReferral_code())
                + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&app=1";

        // Collects the URL, the status, the response or error text and the time taken for this
        // request.
        final Bundle logBundle = new Bundle();
        logBundle.putString("url", url);
        final long startTime = System.currentTimeMillis();
        try {
            OkHttpClient client = ApiUtils.createHttpClient();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.addHeader("Content-Type", "application/json");
            requestBuilder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
            requestBuilder.url(url);
            requestBuilder.get();
            client.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);

                    logBundle.putString("status", "failed");
                    logBundle.putString("response", e.getLocalizedMessage());
                    logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read before the status check so that an error body can still be
                    // parsed below.
                    String jsonData = response.body().string();
                    if (response.isSuccessful()) {
                        Bundle data = new Bundle();
                        data.putString("response", jsonData);
                        Message msg = new Message();
                        msg.setData(data);
                        msg.what = 0;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(1);
                        String error = null;
                        try {
                            // A JSON error body supplies its error_description. Any other body, or
                            // one without that key, is kept as raw text.
                            JSONObject jsonObject = new JSONObject(jsonData);
                            error = jsonObject.getString("error_description");
                            logBundle.putString("response", error);
                        } catch (Exception e) {
                            e.printStackTrace();
                            logBundle.putString("response", jsonData);
                        }

                        logBundle.putString("status", "failed");
                        logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(1);
            logBundle.putString("status", "failed");
            logBundle.putString("response", "json_construction_error");
            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
        }
    }

    /**
     * Blocks the screen with the progress overlay first, then records a like with
     * referral_type=like. It reports code 2 or 3, and both paths in the handler later hide the
     * overlay.
     */
    public void recordLike(String accessToken, Deal campaign) {

        showProgress(getResources().getString(R.string.please_wait), getResources().getString(R.string.updating));

        String url = DealIOApp.getBaseUrl() + "api/campaign/?access_token=" + accessToken
                + "&form_action=api_insert" + "&referral_code=" + Uri.encode(User.getInstance().getReferral_code())
                + "&app=1" + "&campaign_id=" + campaign.id + "&email=" + Uri.encode(User.getInstance().getEmail())
                + "&referral_type=like";
        OkHttpClient client = ApiUtils.createHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("Content-Type", "application/json");
        requestBuilder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
        requestBuilder.url(url);
        requestBuilder.get();

        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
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
     * FLAG_NOT_TOUCHABLE makes the window ignore every touch until hideProgress clears it. The
     * card's title and message views are looked up on each call.
     */
    private void showProgress(String title, String message) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        );
        progressCard.setVisibility(View.VISIBLE);
        TextView titleTV = (TextView) progressCard.findViewById(R.id.textView_title);
        TextView messageTV = (TextView) progressCard.findViewById(R.id.textView_message);
        titleTV.setText(title);
        messageTV.setText(message);
    }
}
