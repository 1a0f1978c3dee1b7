/*
 * Shows winners fetched from the server as swipeable cards and lets a logged-in user like or share
 * a winner. loadWinners sends an asynchronous GET, and its OkHttp callbacks post numbered messages
 * to handler, which runs on the main thread and refills the winners list that WinnersPagerAdapter
 * reads. A share tap posts message 2, which starts a Glide bitmap load and a share-count request
 * side by side. The bitmap load ends in message 3 (image and text share) or message 4 (text-only
 * share). A successful like or share update posts 5 or 7 to reload the whole list, and a failed
 * one posts 6 or 8 to show a toast.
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
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.CampaignInfo;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import com.bumptech.glide.RequestBuilder;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Winners_v2_Activity extends AppCompatActivity {

    Toolbar toolbar;
    WinnersPagerAdapter adapter;
    CardView progressCard;
    ProgressBar progressBar;
    ViewPager viewPager;
    String shareText;
    /**
     * Backing list for the pager adapter. It is cleared and refilled only inside message 0 on the
     * main thread, and each change is followed by notifyDataSetChanged.
     */
    private List<CampaignInfo> winners = new ArrayList<>();
    /**
     * Holds the last bitmap Glide delivered for a share. Only JSON travels in the message bundle,
     * so message 3 reads the image from this field.
     */
    Bitmap winnerBitmap = null;
    /**
     * Built without a looper argument, so it runs on the looper of the thread that constructs the
     * activity, the main thread. Background callbacks therefore post codes here instead of
     * touching views. Codes: 0 list loaded, 1 load failed, 2 share tapped, 3 image ready, 4 image
     * missing, 5 and 6 like result, 7 and 8 share result.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            CampaignInfo winner;
            Bundle bundle;
            switch (message.what) {
                case 0:
                    try {
                        // Clearing first makes the list hold only this response's winners; if
                        // parsing throws partway, the entries added before the error stay.
                        winners.clear();
                        bundle = message.getData();
                        JSONObject dealObject;
                        JSONArray weekArray;
                        JSONArray monthArray;
                        JSONObject featuredObject;
                        String response = bundle.getString("response");
                        JSONObject responseObject = new JSONObject(response);
                        // getJSONArray throws when the key is missing or is not an array, which
                        // jumps to the catch block; a missing "featured" key therefore leaves the
                        // list empty.
                        JSONArray featuredArray = responseObject.getJSONArray("featured");
                        int i;
                        if (featuredArray.length() > 0) {
                            for (i = 0; i < featuredArray.length(); i++) {
                                featuredObject = featuredArray.getJSONObject(i);
                                // A winner is kept only if it has a non-empty winner_image. Order
                                // is featured first, then month, then week. For example, two
                                // featured entries (one with an empty image) plus one monthly
                                // entry give two cards.
                                if ((featuredObject.has("winner_image")) && (!featuredObject.getString("winner_image").equalsIgnoreCase("")))
                                    winners.add(new CampaignInfo(featuredObject.toString()));
                            }
                        }
                        monthArray = responseObject.getJSONArray("Deal of the month");
                        if (monthArray.length() > 0) {
                            for (i = 0; i < monthArray.length(); i++) {
                                dealObject = monthArray.getJSONObject(i);
                                if ((dealObject.has("winner_image")) && (!dealObject.getString("winner_image").equalsIgnoreCase("")))
                                    winners.add(new CampaignInfo(dealObject.toString()));
                            }
                        }
                        weekArray = responseObject.getJSONArray("Deal of the week");
                        if (weekArray.length() > 0) {
                            for (i = 0; i < weekArray.length(); i++) {
                                dealObject = weekArray.getJSONObject(i);
                                if ((dealObject.has("winner_image")) && (!dealObject.getString("winner_image").equalsIgnoreCase("")))
                                    winners.add(new CampaignInfo(dealObject.toString()));

                            }
                        }
                        // Because getItemPosition returns POSITION_NONE, this rebuilds every live
                        // page, so reloaded like and share counts appear.
                        adapter.notifyDataSetChanged();

                        progressBar.setVisibility(View.GONE);
                        // Also clears the touch block set by showProgress, which is how a like
                        // finishes: message 5 calls loadWinners, which ends here or in message 1.
                        hideProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The adapter is told of the cleared, partly filled list, and the progress
                        // views are hidden on both paths so a malformed response never leaves the
                        // screen stuck behind the overlay.
                        adapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        hideProgress();
                    }
                    break;
                case 1:
                    // The progress card and touch block from showProgress are cleared too, as a
                    // reload after a like or share may be what failed.
                    progressBar.setVisibility(View.GONE);
                    hideProgress();
                    break;
                case 2:
                    bundle = message.getData();
                    if (bundle != null) {
                        if (bundle.containsKey("winner")) {
                            final String winnerJson = bundle.getString("winner");
                            // The JSON was produced by Gson in instantiateItem, so it parses back
                            // into the same fields.
                            winner = new Gson().fromJson(winnerJson, CampaignInfo.class);
                            final CampaignInfo sharedWinner = winner;

                            // The request uses the application context, so the bitmap load is not
                            // tied to this activity's lifecycle.
                            final RequestBuilder<Bitmap> requestBuilder = com.bumptech.glide.Glide.with(getApplicationContext())
                                    .asBitmap();
                            requestBuilder.load(winner.getWinnerImage());
                            // The 300 by 300 target size makes Glide decode a bitmap sized for
                            // those bounds rather than the full image.
                            requestBuilder.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(300, 300) {

                                @Override
                                public void onLoadCleared(Drawable drawable) {
                                    // Falls back to a text-only share through message 4, passing
                                    // the same winner JSON along.
                                    Bundle bundle1 = new Bundle();
                                    bundle1.putString("winner", winnerJson);
                                    Message message1 = new Message();
                                    message1.setData(bundle1);
                                    message1.what = 4;
                                    handler.sendMessage(message1);
                                }

                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    // A failed load is handled like a cleared one, so the user
                                    // still gets a text share.
                                    onLoadCleared(errorDrawable);
                                }

                                @Override
                                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                    // Set before message 3 is posted, so the handler sees it when
                                    // that message runs.
                                    winnerBitmap = resource;
                                    Bundle bundle1 = new Bundle();
                                    bundle1.putString("winner", winnerJson);
                                    Message message1 = new Message();
                                    message1.setData(bundle1);
                                    message1.what = 3;
                                    handler.sendMessage(message1);
                                }
                            });

                            // The share-count update is sent as soon as the share is tapped, in
                            // parallel with the image load. On success, message 7 reloads the
                            // list.
                            TokenManager.getInstance(getApplicationContext())
                                    .getToken(new TokenManager.TokenCallback() {
                                        @Override
                                        public void onSuccess(TokenData tokenData) {
                                            shareWinner(tokenData.getAccessToken(), sharedWinner);
                                        }

                                        @Override
                                        public void onFailure(String error) {
                                        }
                                    });

                        }
                    }
                    break;
                case 3:
                    bundle = message.getData();
                    if (bundle != null) {
                        if (bundle.containsKey("winner")) {
                            String winnerJson = bundle.getString("winner");
                            winner = new Gson().fromJson(winnerJson, CampaignInfo.class);
                            // The share text has three lines: end date, "first last" name, and
                            // campaign name. For example, endDate E, names A and B, and campaign C
                            // give "E\nA B\nC".
                            shareText = winner.endDate + "\n";
                            shareText += winner.firstName + " " + winner.lastName + "\n";
                            shareText += winner.campaignName1;
                            try {
                                if (winnerBitmap != null) {
                                    // The millisecond timestamp gives each share its own file, so
                                    // an earlier share's file is not overwritten while another app
                                    // may still read it.
                                    String timestamp = String.valueOf(System.currentTimeMillis());
                                    File imagePath = new File(getCacheDir(), "images");
                                    // mkdirs returns false when the folder already exists; that
                                    // result is ignored, and the stream opening below is what
                                    // fails if the folder is unusable.
                                    imagePath.mkdirs();
                                    FileOutputStream stream = new FileOutputStream(imagePath + "/image_" + timestamp + ".png");
                                    // PNG is lossless, so the quality argument of 100 has no
                                    // effect on the output.
                                    winnerBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                    stream.close();
                                    // Points at the file just written. The leading slash in the
                                    // child name still resolves inside imagePath.
                                    File newFile = new File(imagePath, "/image_" + timestamp + ".png");
                                    // The authority string must match a FileProvider registered
                                    // for the app, or getUriForFile throws and the catch block
                                    // shares text only.
                                    Uri bmpUri = FileProvider.getUriForFile(Winners_v2_Activity.this, "com.dalnoren.dealioandroidapp.fileprovider", newFile);
                                    if (bmpUri != null) {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_SEND);
                                        // Lets the receiving app read the content URI without any
                                        // storage permission of its own.
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // Takes the MIME type from the provider, derived from the
                                        // .png extension.
                                        intent.setType(getContentResolver().getType(bmpUri));
                                        intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                        startActivity(Intent.createChooser(intent, "Choose an app"));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any failure while writing the file or building the URI falls
                                // back to the same text-only share as message 4.
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                startActivity(Intent.createChooser(intent, "Choose an app"));
                            }

                        }

                    }
                    break;
                case 4:
                    bundle = message.getData();
                    if (bundle != null) {
                        if (bundle.containsKey("winner")) {
                            String winnerJson = bundle.getString("winner");
                            winner = new Gson().fromJson(winnerJson, CampaignInfo.class);
                            // Builds the same three-line text as message 3, without an image.
                            shareText = winner.endDate + "\n";
                            shareText += winner.firstName + " " + winner.lastName + "\n";
                            shareText += winner.campaignName1;
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(Intent.createChooser(intent, "Choose an app"));

                        }

                    }
                    break;
                case 5:
                    // The like was recorded; reloading fetches fresh counts and like state. The
                    // progress overlay stays until message 0 or 1 hides it.
                    loadWinners();
                    break;
                case 6:
                    // The like failed, so the overlay from showProgress is removed here, since no
                    // reload follows.
                    hideProgress();
                    Toast.makeText(Winners_v2_Activity.this, "Unable to perform your action. Please try again after sometime.", Toast.LENGTH_LONG).show();
                    break;
                case 7:
                    // The share count was recorded; the list is reloaded to show the new count.
                    loadWinners();
                    break;
                case 8:
                    // shareWinner shows no overlay, so only the toast is needed.
                    Toast.makeText(Winners_v2_Activity.this, "Unable to perform your action. Please try again after sometime.", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
            // Returning true marks every message as handled, so the Handler's own handleMessage is
            // not called.
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_winners_v2);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressCard = (CardView) findViewById(R.id.cardView_progress);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The spinner stays visible until the first load ends in message 0 or 1.
        progressBar.setVisibility(View.VISIBLE);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        adapter = new WinnersPagerAdapter(this);

        viewPager.setAdapter(adapter);
        // Keeps two pages on each side of the current one alive, so nearby cards are not rebuilt
        // on every swipe.
        viewPager.setOffscreenPageLimit(2);
        // With clipping off and 48-pixel padding, the edges of the neighboring cards show beside
        // the current one. The padding and margin values are pixels, not dp.
        viewPager.setClipToPadding(false);
        viewPager.setPadding(48, 0, 48, 0);
        viewPager.setPageMargin(16);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Passing false keeps the normal drawing order of the pages.
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {

                // Computes the content width, excluding the side padding. Example: a measured
                // width of 1096 with 48 on each side gives 1000.
                int pageWidth = viewPager.getMeasuredWidth() - viewPager.getPaddingLeft() - viewPager.getPaddingRight();
                int paddingLeft = viewPager.getPaddingLeft();
                // This is the page's offset from the current scroll position, in page widths.
                // Resting on page 1 with a 16-pixel margin, scrollX is 1016 and the next page's
                // left edge is 2080, so (2080 - 1064) / 1000 = 1.016. That is just past 1, so the
                // resting neighbors are drawn at 0.8 height while the current page, at 0, is full
                // height.
                float transformPos = (float) (page.getLeft() - (viewPager.getScrollX() + paddingLeft)) / pageWidth;
                if (transformPos < -1) { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    page.setScaleY(0.8f);
                } else if (transformPos <= 1) { // [-1,1]
                    page.setScaleY(1);
                } else { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    page.setScaleY(0.8f);
                }
            }
        });


        // Starts the first fetch; its result arrives as message 0 or 1.
        loadWinners();
    }


    /**
     * Undoes showProgress: clearing FLAG_NOT_TOUCHABLE lets the window take touches again.
     */
    private void hideProgress() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.GONE);
    }

    private void loadWinners() {
        // The referral code is appended only for a logged-in user, and it is URI-encoded.
        String url = DealIOApp.getBaseUrl() + "api/winner/?form_action=app_winners";
        if (User.getInstance().isUserLoggedIn()) {
            url += "&referral_code=" + Uri.encode(User.getInstance().getReferral_code());
        }
        final Bundle params = new Bundle();
        params.putString("url", url);

        final long startTime = System.currentTimeMillis();
        try {
            // Exceptions thrown while building or enqueuing the request, such as a malformed URL,
            // are caught below and post message 1 so the spinner still goes away.
            OkHttpClient client = ApiUtils.createHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.get();
            Request request = builder.build();


            // OkHttp runs these callbacks on a background thread, which is why results are posted
            // to handler instead of touching views here.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                    params.putString("status", "failed");
                    params.putString("response", e.getLocalizedMessage());
                    params.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can be read only once and is needed in both branches, so it is read
                    // before the status is checked. Reading it also closes the response.
                    final String body = response.body().string();
                    if (response.isSuccessful()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("response", body);
                        Message message = new Message();
                        message.setData(bundle);
                        message.what = 0;
                        handler.sendMessage(message);
                    } else {
                        // Any non-2xx status hides the spinner through message 1. Nothing parsed
                        // here reaches the screen.
                        handler.sendEmptyMessage(1);
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            params.putString("response", jsonObject.getString("error_description"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            params.putString("response", body);
                        }
                        params.putString("status", "failed");
                        params.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                    }
                }
            });
        } catch (Exception e) {
            handler.sendEmptyMessage(1);
            e.printStackTrace();
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up arrow closes the activity. The item is still passed to super
            // afterward.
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
     * Blocks touches with the overlay, then sends a like update for one winner. Success posts 5,
     * which reloads the list; failure posts 6, which removes the overlay and shows a toast.
     */
    public void likeWinner(String token, CampaignInfo winner) {
        showProgress(getResources().getString(R.string.please_wait), getResources().getString(R.string.updating));
        // The token is joined into the query string as given; the email and referral code are
        // URI-encoded.
        String url = DealIOApp.getBaseUrl() + "api/winner/list/?access_token=" + token + "&form_action=likes_update" + "&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&winner_id=" + winner.getId() + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&type=like";
        OkHttpClient client = ApiUtils.createHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json");
        // Each request carries a signature header built by AppUtils.
        builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
        builder.url(url);
        builder.get();
        Request request = builder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(6);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read only to drain and close the response; its content is not used.
                response.body().string();
                if (response.isSuccessful()) {
                    handler.sendEmptyMessage(5);
                } else {
                    handler.sendEmptyMessage(6);
                }
            }
        });
    }

    /**
     * Sends the share-count update for one winner with type=share. Unlike likeWinner, it shows no
     * overlay. Success posts 7 to reload the list; failure posts 8 to show a toast.
     */
    public void shareWinner(String token, CampaignInfo winner) {
        String url = DealIOApp.getBaseUrl() + "api/winner/list/?access_token=" + token + "&form_action=likes_update" + "&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&winner_id=" + winner.getId() + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&type=share";
        OkHttpClient client = ApiUtils.createHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
        builder.url(url);
        builder.get();
        Request request = builder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(8);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.body().string();
                if (response.isSuccessful()) {
                    handler.sendEmptyMessage(7);
                } else {
                    handler.sendEmptyMessage(8);
                }
            }
        });
    }

    private void showProgress(String title, String message) {
        // Passing the same flag as value and mask turns on FLAG_NOT_TOUCHABLE, so the whole window
        // ignores taps until hideProgress clears it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.VISIBLE);
        TextView textViewTitle = (TextView) progressCard.findViewById(R.id.textView_title);
        TextView textViewMessage = (TextView) progressCard.findViewById(R.id.textView_message);
        textViewTitle.setText(title);
        textViewMessage.setText(message);
    }

    /**
     * Builds one card view per entry of the activity's winners list. instantiateItem returns the
     * root view itself, so isViewFromObject can compare by identity.
     */
    private class WinnersPagerAdapter extends PagerAdapter {


        LayoutInflater inflater;
        Context context;

        public WinnersPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public int getCount() {
            return winners.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching, then added to the container explicitly before it is
            // returned.
            View root = inflater.inflate(R.layout.item_viewpager_winners_activity_v2, container, false);
            final CampaignInfo winner = winners.get(position);
            // Serialized once per card; the share tap sends this JSON so the handler gets its own
            // copy of the winner.
            final String winnerJson = new Gson().toJson(winner);
            TextView textViewCampaignName = (TextView) root.findViewById(R.id.textView_campaign_type);
            ImageView imageViewWinner = (ImageView) root.findViewById(R.id.imageView_winner);
            TextView textViewWinnerName = (TextView) root.findViewById(R.id.textView_winner_name);
            TextView textViewWinnerDetails = (TextView) root.findViewById(R.id.textView_winner_details);
            ImageView imageViewLike = (ImageView) root.findViewById(R.id.imageView_like);
            TextView textViewLikes = (TextView) root.findViewById(R.id.textView_likes);
            ImageView imageViewShare = (ImageView) root.findViewById(R.id.imageView_share);
            TextView textViewShares = (TextView) root.findViewById(R.id.textView_shares);
            LinearLayout llLikes = (LinearLayout) root.findViewById(R.id.ll_likes);
            LinearLayout llShares = (LinearLayout) root.findViewById(R.id.ll_shares);


            textViewCampaignName.setText(winner.getCampaignName1());
            // Glide is asked to load the winner image only when the URL is non-empty.
            if (!winner.getWinnerImage().equalsIgnoreCase("")) {
                com.bumptech.glide.Glide.with(context).load(winner.getWinnerImage()).into(imageViewWinner);
            }
            textViewWinnerName.setText(winner.getFirstName() + " " + winner.getLastName());
            textViewWinnerDetails.setText(winner.getCampaignName1() + " winner" + "\n" + winner.getNotifyMessage());
            textViewLikes.setText(winner.getLikes());
            textViewShares.setText(winner.getShares());
            llLikes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!User.getInstance().isUserLoggedIn()) {
                        Toast.makeText(context, "You have to register / login to access this feature", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A like is sent only when the winner is not already liked ("1"); tapping a
                    // liked card does nothing.
                    if (!winner.getIsLike().equalsIgnoreCase("1")) {
                        TokenManager.getInstance(getApplicationContext())
                                .getToken(new TokenManager.TokenCallback() {
                                    @Override
                                    public void onSuccess(TokenData tokenData) {
                                        likeWinner(tokenData.getAccessToken(), winner);
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                    }
                                });
                    }
                }
            });
            llShares.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!User.getInstance().isUserLoggedIn()) {
                        Toast.makeText(context, "You have to register / login to access this feature", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Sharing is not done here. Message 2 starts the image load and the
                    // share-count request on the handler.
                    Bundle bundle = new Bundle();
                    bundle.putString("winner", winnerJson);
                    Message message = new Message();
                    message.setData(bundle);
                    message.what = 2;
                    handler.sendMessage(message);

                }
            });
            // The like icon is switched only for a logged-in user; otherwise the layout's own icon
            // stays.
            if (User.getInstance().isUserLoggedIn()) {
                if (winner.getIsLike().equalsIgnoreCase("1")) {
                    imageViewLike.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_like_red_deals));
                } else {
                    imageViewLike.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_like_grey_deals));
                }
            }
            container.addView(root);
            return root;
        }


        /**
         * This older overload has the same effect, casting the container to ViewPager before
         * removing the view.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }


        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all live pages,
            // so cards always reflect the reloaded list.
            return PagerAdapter.POSITION_NONE;
        }


    }


}
