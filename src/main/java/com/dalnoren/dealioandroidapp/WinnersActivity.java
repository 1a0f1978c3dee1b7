/*
 * Shows three horizontally scrolling lists of campaign winners (featured, monthly, weekly) after
 * fetching them from the backend. onCreate wires the views, then asks TokenManager for an access
 * token, and loadWinners uses that token for an OkHttp GET. The request callbacks run off the UI
 * thread and report back only by posting numbered messages to messageHandler. The handler parses
 * the JSON into the three shared lists that the adapters read, switches between the progress bar
 * and the content, and builds share intents. Each row's share button serializes its winner with
 * Gson and posts it to the same handler, so view work stays on the main thread.
 */
package com.dalnoren.dealioandroidapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.CampaignInfo;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WinnersActivity extends AppCompatActivity {

    Toolbar toolbar;

    RecyclerView featuredRecycler;
    RecyclerView monthRecycler;
    RecyclerView weekRecycler;

    FeaturedWinnersAdapter featuredAdapter;
    MonthWinnersAdapter monthAdapter;
    WeekWinnersAdapter weekAdapter;

    LinearLayout featuredLayout, monthLayout, weekLayout;
    ScrollView contentScroll;
    ProgressBar progressBar;

    /**
     * The three lists are written inside messageHandler and read by the matching adapter's
     * getItemCount, onBindViewHolder and onClick. Both sides run on the main thread, so a refill
     * completes between binds.
     */
    private List<CampaignInfo> featuredWinners = new ArrayList<CampaignInfo>();
    private List<CampaignInfo> weekWinners = new ArrayList<CampaignInfo>();
    private List<CampaignInfo> monthWinners = new ArrayList<CampaignInfo>();

    /**
     * These hold the image and caption for share code 3. That path writes and attaches an image
     * only when shareBitmap is non-null. shareText is rebuilt on each share message.
     */
    Bitmap shareBitmap = null;
    String shareText;

    /**
     * The screen starts with the progress bar shown and the scroll view gone. They change only
     * when the handler processes code 0 (success shows content) or code 1 (failure hides both).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_winners);

        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Logs a custom screen-view event that carries this class's simple name as screen_name.
        Bundle params = new Bundle();
        params.putString("screen_name", WinnersActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", params);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        featuredLayout = (LinearLayout) findViewById(R.id.linearLayout_featured_winners);
        monthLayout = (LinearLayout) findViewById(R.id.linearLayout_dom_winners);
        weekLayout = (LinearLayout) findViewById(R.id.linearLayout_dow_winners);

        featuredWinners.clear();
        weekWinners.clear();
        monthWinners.clear();

        contentScroll = (ScrollView) findViewById(R.id.scrollView_content);
        contentScroll.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        featuredRecycler = (RecyclerView) findViewById(R.id.recyclerView_featured_winners);
        featuredRecycler.setHasFixedSize(true);
        // A StaggeredGridLayoutManager with one span in horizontal orientation lays the items out
        // as a single sideways-scrolling row. The month and week lists repeat the same setup.
        featuredRecycler.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        featuredAdapter = new FeaturedWinnersAdapter(this);
        featuredRecycler.setAdapter(featuredAdapter);

        monthRecycler = (RecyclerView) findViewById(R.id.recyclerView_winners_of_the_month);
        monthRecycler.setHasFixedSize(true);
        monthRecycler.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        // For a horizontal list, DividerItemDecoration.HORIZONTAL draws vertical lines between
        // items. Only the month and week rows get them; the featured row has none.
        monthRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));
        monthAdapter = new MonthWinnersAdapter(this);
        monthRecycler.setAdapter(monthAdapter);

        weekRecycler = (RecyclerView) findViewById(R.id.recyclerView_winners_of_the_week);
        weekRecycler.setHasFixedSize(true);
        weekRecycler.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        weekRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));
        weekAdapter = new WeekWinnersAdapter(this);
        weekRecycler.setAdapter(weekAdapter);

        // Winners are loaded only after a token is obtained. A failed token request goes to code 1
        // like a failed load.
        TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
            @Override
            public void onSuccess(TokenData tokenData) {
                // On success the access token goes straight to loadWinners. Nothing changes on
                // screen until that request's callback posts to messageHandler.
                loadWinners(tokenData.getAccessToken());
            }

            @Override
            public void onFailure(String error) {
                messageHandler.sendEmptyMessage(1);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
     * Turns a year-month-day string into an abbreviated month name plus four-digit year in the
     * device locale; for example, month 04 becomes "Apr" followed by the year in an English
     * locale. Any parse failure, including an empty string or a plain word, returns the input
     * unchanged. SimpleDateFormat is lenient by default and only needs a leading match, so month
     * 13 rolls into January of the next year and text after the day is ignored.
     */
    private String formatMonthYear(String input) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());

        try {
            Date date = inputFormat.parse(input);
            return outputFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return input; // Fallback if parsing fails
        }
    }

    /**
     * Sends the signed GET for the winners feed and turns every outcome into a message. A 2xx
     * response sends code 0 with the raw body. A network failure, a non-2xx status, or an
     * exception while building the request sends code 1. The method returns at once, and results
     * arrive later on an OkHttp worker thread.
     */
    private void loadWinners(String token) {
        // The token is appended to the query string as given, and the user's email URI-encoded.
        String url = DealIOApp.getBaseUrl() + "api/winner/?form_action=app_winners&access_token=" + token + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&app=1";

        // parameters collects request diagnostics: the URL here, then status, response text and
        // elapsed time in the failure paths. It is final so the anonymous callback can write to
        // it. startTime is taken before the call, so the elapsed time covers the whole round trip.
        final Bundle parameters = new Bundle();
        parameters.putString("url", url);
        final long startTime = System.currentTimeMillis();

        // The try covers synchronous setup only: creating the client, signing, and building the
        // request (for instance, Request.Builder.url rejecting a malformed URL). Errors thrown
        // later inside the callbacks are not caught here.
        try {
            OkHttpClient client = ApiUtils.createHttpClient();

            Request.Builder builder = new Request.Builder();
            builder.addHeader("Content-Type", "application/json");
            // The api_signature header is computed fresh for each request from the application
            // context.
            builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
            builder.url(url);
            builder.get();

            // enqueue runs the call asynchronously, and OkHttp invokes these callbacks on a
            // background thread. They therefore must not touch views; they only post to
            // messageHandler and fill parameters.
            client.newCall(builder.build()).enqueue(new okhttp3.Callback() {

                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    e.printStackTrace();

                    // Code 1 is sent before the diagnostics are recorded, so the UI drops the
                    // spinner without waiting on them.
                    messageHandler.sendEmptyMessage(1);

                    parameters.putString("status", "failed");
                    parameters.putString("response", e.getLocalizedMessage());

                    String elapsedTime = ApiUtils.getElapsedTime(startTime);
                    parameters.putString("time_taken", elapsedTime);
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {

                    // The body is read before the status is checked because a ResponseBody can be
                    // consumed only once and the error branch needs it too. string() reads the
                    // whole body into memory.
                    String body = response.body().string();
                    if (response.isSuccessful()) {
                        // The body reaches the main thread inside the message's data Bundle under
                        // "response", which case 0 reads back.
                        Bundle data = new Bundle();
                        data.putString("response", body);

                        Message message = new Message();
                        message.setData(data);

                        message.what = 0;
                        messageHandler.sendMessage(message);
                    } else {
                        // Any non-2xx status hides the content at once. The body is then parsed
                        // for an error_description field; if it is not JSON or lacks that field,
                        // the raw body is stored instead.
                        messageHandler.sendEmptyMessage(1);
                        try {
                            JSONObject object = new JSONObject(body);
                            body = object.getString("error_description");
                            parameters.putString("response", body);
                        } catch (Exception e) {
                            e.printStackTrace();
                            parameters.putString("response", body);
                        }

                        parameters.putString("status", "failed");
                        String elapsedTime = ApiUtils.getElapsedTime(startTime);
                        parameters.putString("time_taken", elapsedTime);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            messageHandler.sendEmptyMessage(1);
        }

    }

    /**
     * The handler is created during field initialization, so Handler(Callback) binds it to the
     * looper of the thread constructing the activity, the main thread, and every case runs there.
     * The codes are: 0 parse and show winners; 1 hide everything after a failure; 2 decode a
     * winner posted by a share button; 3 share a winner's caption with a cached PNG of
     * shareBitmap; 4 share the caption alone. Returning true marks each message handled.
     */
    public Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            switch (message.what) {
                case 0: {
                    // The lists are cleared before refilling, so a second success message replaces
                    // rows rather than appending duplicates.
                    featuredWinners.clear();
                    monthWinners.clear();
                    weekWinners.clear();

                    String response = message.getData().getString("response");

                    try {
                        JSONObject responseObject = new JSONObject(response);

                        // getJSONArray throws if the key is absent or not an array, which sends
                        // the whole parse to the catch below. The month and week keys must match
                        // the server's labels exactly, spaces and capitals included.
                        JSONArray featuredWinnerArray = responseObject.getJSONArray("featured");

                        // An empty array hides the whole section layout instead of leaving an
                        // empty row. notifyDataSetChanged still runs, so the adapter reports zero
                        // items.
                        if (featuredWinnerArray.length() > 0) {
                            for (int i = 0; i < featuredWinnerArray.length(); i++) {

                                // These getString results are discarded, but each call throws if
                                // its key is missing, so together they act as a required-field
                                // check. For example, one entry lacking winner_image stops parsing
                                // of that entry and every entry after it. CampaignInfo then
                                // receives the entry re-serialized as a JSON string.
                                JSONObject jsonObject = featuredWinnerArray.getJSONObject(i);
                                jsonObject.getString("firstname");
                                jsonObject.getString("avatar");
                                jsonObject.getString("campaign_name1");
                                jsonObject.getString("campaign_name2");
                                jsonObject.getString("start_date");
                                jsonObject.getString("end_date");
                                jsonObject.getString("winner_image");
                                featuredWinners.add(new CampaignInfo(jsonObject.toString()));
                            }
                        } else {
                            featuredLayout.setVisibility(View.GONE);
                        }
                        featuredAdapter.notifyDataSetChanged();

                        // Sections are parsed in the order featured, month, week, and each
                        // notifies its adapter as it finishes. If a later section throws, earlier
                        // sections keep their new rows, but the catch hides the scroll view, so
                        // those rows are not seen.
                        JSONArray domWinnersArray = responseObject.getJSONArray("Deal of the month");

                        if (domWinnersArray.length() > 0) {
                            for (int i = 0; i < domWinnersArray.length(); i++) {

                                JSONObject jsonObject = domWinnersArray.getJSONObject(i);
                                jsonObject.getString("firstname");
                                jsonObject.getString("avatar");
                                jsonObject.getString("campaign_name1");
                                jsonObject.getString("campaign_name2");
                                jsonObject.getString("start_date");
                                jsonObject.getString("end_date");
                                jsonObject.getString("winner_image");
                                monthWinners.add(new CampaignInfo(jsonObject.toString()));
                            }
                        } else {
                            monthLayout.setVisibility(View.GONE);
                        }

                        monthAdapter.notifyDataSetChanged();


                        JSONArray dowWinnerArray = responseObject.getJSONArray("Deal of the week");

                        if (dowWinnerArray.length() > 0) {
                            for (int i = 0; i < dowWinnerArray.length(); i++) {

                                JSONObject jsonObject = dowWinnerArray.getJSONObject(i);
                                jsonObject.getString("firstname");
                                jsonObject.getString("avatar");
                                jsonObject.getString("campaign_name1");
                                jsonObject.getString("campaign_name2");
                                jsonObject.getString("start_date");
                                jsonObject.getString("end_date");
                                jsonObject.getString("winner_image");
                                // Each week entry passes the same seven-field check before it is
                                // added.
                                weekWinners.add(new CampaignInfo(jsonObject.toString()));
                            }
                        } else {
                            weekLayout.setVisibility(View.GONE);
                        }

                        weekAdapter.notifyDataSetChanged();

                        // The content replaces the progress bar only after all three arrays have
                        // parsed.
                        progressBar.setVisibility(View.GONE);
                        contentScroll.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        // Malformed JSON or a missing field removes the spinner and leaves the
                        // content hidden, the same end state as code 1.
                        e.printStackTrace();

                        progressBar.setVisibility(View.GONE);
                        contentScroll.setVisibility(View.GONE);
                    }
                }
                break;

                // Code 1 covers a failed token fetch, a network error, a non-2xx status, and
                // request-setup errors. The screen is left with neither spinner nor content.
                case 1: {
                    progressBar.setVisibility(View.GONE);
                    contentScroll.setVisibility(View.GONE);
                }
                break;

                case 2: {
                    // Code 2 carries a winner serialized by Gson under "winner", as posted by each
                    // adapter's share button. A missing bundle or key skips the case.
                    Bundle bundle = message.getData();

                    if (bundle != null && bundle.containsKey("winner")) {
                        String winnerString = bundle.getString("winner");
                        CampaignInfo winner = new Gson().fromJson(winnerString, CampaignInfo.class);
                    }
                }
                break;

                // The caption is the winner's end date, a newline, then the first campaign name;
                // endDate "E" and campaignName1 "N" give "E\nN". If shareBitmap is null, this case
                // sends nothing.
                case 3: {
                    Bundle bundle = message.getData();

                    if (bundle != null && bundle.containsKey("winner")) {
                        String winnerString = bundle.getString("winner");
                        CampaignInfo winner = new Gson().fromJson(winnerString, CampaignInfo.class);

                        shareText = winner.endDate + "\n";
                        shareText += winner.campaignName1;

                        if (shareBitmap != null) {
                            try {
                                // The millisecond timestamp gives each shared image its own file
                                // name, image_<millis>.png, inside the cache's images folder.
                                // mkdirs does nothing when the folder exists. PNG is lossless, so
                                // the quality argument 100 has no effect.
                                String timeStamp = String.valueOf(System.currentTimeMillis());
                                File mydir = new File(WinnersActivity.this.getCacheDir(), "images");
                                mydir.mkdirs();
                                FileOutputStream out = new FileOutputStream(mydir + "/image_" + timeStamp + ".png");

                                shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();

                                // The same path is rebuilt as a File for FileProvider. Its
                                // authority string must match a provider declared for this
                                // package, and its configured paths must include the cache images
                                // folder. Otherwise getUriForFile throws IllegalArgumentException
                                // and the text-only share below runs.
                                File image = new File(WinnersActivity.this.getCacheDir(), "images");
                                image = new File(image, "/image_" + timeStamp + ".png");

                                Uri bitmapUri = FileProvider.getUriForFile(WinnersActivity.this, "com.dalnoren.dealioandroidapp.fileprovider", image);

                                if (bitmapUri != null) {
                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    // The flag grants the receiving app temporary read access to
                                    // the content URI. The MIME type comes from the provider,
                                    // which derives it from the .png extension.
                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    String mimeType = WinnersActivity.this.getContentResolver().getType(bitmapUri);
                                    shareIntent.setType(mimeType);
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                                    startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                                }
                            } catch (Exception e) {
                                // Any failure while writing the image or getting its URI falls
                                // back to sharing the caption as plain text.
                                e.printStackTrace();
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                            }
                        }
                    }
                }
                break;

                // Code 4 shares the same end-date and campaign caption as code 3, but always as
                // plain text with no image.
                case 4: {
                    Bundle bundle = message.getData();

                    if (bundle != null && bundle.containsKey("winner")) {
                        String winnerString = bundle.getString("winner");
                        CampaignInfo winner = new Gson().fromJson(winnerString, CampaignInfo.class);

                        shareText = winner.endDate + "\n";
                        shareText += winner.campaignName1;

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


    /**
     * Adapter over featuredWinners. Of the three adapters, it alone uses the featured item layout
     * and fills the date view with a formatted month and year.
     */
    private class FeaturedWinnersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public FeaturedWinnersAdapter(Context context) {

        }

        @Override
        public int getItemCount() {
            return featuredWinners == null ? 0 : featuredWinners.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // endDate must be non-null, since equalsIgnoreCase is called on it. An empty value
            // hides the date view, and formatMonthYear then returns the empty string unchanged.
            final CampaignInfo campaign = featuredWinners.get(position);
            WinnerViewHolder itemHolder = (WinnerViewHolder) holder;

            if (campaign.endDate.equalsIgnoreCase("")) {
                itemHolder.dateView.setVisibility(View.GONE);
            } else {
                itemHolder.dateView.setVisibility(View.VISIBLE);
            }

            // The date text always comes from formatMonthYear, so an unparseable end date is shown
            // as sent rather than blank.
            String formattedDate = formatMonthYear(campaign.endDate);
            itemHolder.dateView.setText(formattedDate);
            itemHolder.campaignView.setText(campaign.campaignName1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself. The parent is
            // passed only so the layout params in the item XML take effect.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_winners_featured, parent, false);
            return new WinnerViewHolder(itemView);
        }

        /**
         * View holder
         */
        public class WinnerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            /**
             * Only the date view, campaign-name view and share button are kept. The click listener
             * is set on the share button alone.
             */
            TextView dateView, campaignView;
            ImageView shareButton;

            public WinnerViewHolder(final View itemView) {
                super(itemView);

                ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);

                dateView = (TextView) itemView.findViewById(R.id.textView_date);
                TextView nameView = (TextView) itemView.findViewById(R.id.textView_name);
                campaignView = (TextView) itemView.findViewById(R.id.textView_campaign_name);
                shareButton = (ImageView) itemView.findViewById(R.id.imageView_share);
                shareButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Finds the row this holder is bound to. The winner goes through Gson to a JSON
                // string so it can ride in the Bundle as plain text, and case 2 of messageHandler
                // decodes it with the same mapping.
                int position = getAdapterPosition();
                CampaignInfo winner = featuredWinners.get(position);
                String jsonString = new Gson().toJson(winner);

                if (v.getId() == R.id.imageView_share) {
                    Bundle data = new Bundle();
                    data.putString("winner", jsonString);

                    Message message = new Message();
                    message.setData(data);

                    message.what = 2;
                    messageHandler.sendMessage(message);
                }
            }
        }
    }


    /**
     * Same structure as the featured adapter, but over monthWinners and with the shared month/week
     * row layout. Its bind sets only the date view's visibility, not its text.
     */
    private class MonthWinnersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public MonthWinnersAdapter(Context context) {

        }

        @Override
        public int getItemCount() {
            return monthWinners == null ? 0 : monthWinners.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final CampaignInfo campaign = monthWinners.get(position);
            WinnerViewHolder itemHolder = (WinnerViewHolder) holder;

            if (campaign.endDate.equalsIgnoreCase("")) {
                itemHolder.dateView.setVisibility(View.GONE);
            } else {
                itemHolder.dateView.setVisibility(View.VISIBLE);
            }
            itemHolder.campaignView.setText(campaign.campaignName1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The month and week adapters inflate the same row layout.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_winners_dom_dow, parent, false);
            return new WinnerViewHolder(itemView);
        }

        /**
         * View holder
         */
        public class WinnerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView dateView, campaignView;
            ImageView shareButton;

            public WinnerViewHolder(final View itemView) {
                super(itemView);

                ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);

                dateView = (TextView) itemView.findViewById(R.id.textView_date);
                TextView nameView = (TextView) itemView.findViewById(R.id.textView_name);
                campaignView = (TextView) itemView.findViewById(R.id.textView_campaign_name);
                shareButton = (ImageView) itemView.findViewById(R.id.imageView_share);
                shareButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // The share click serializes this month winner and posts code 2, as the featured
                // holder does.
                CampaignInfo winner = monthWinners.get(position);
                String jsonString = new Gson().toJson(winner);

                if (v.getId() == R.id.imageView_share) {
                    Bundle data = new Bundle();
                    data.putString("winner", jsonString);

                    Message message = new Message();
                    message.setData(data);

                    message.what = 2;
                    messageHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Mirrors MonthWinnersAdapter over weekWinners, using the same row layout and the same
     * visibility-only handling of the date view.
     */
    private class WeekWinnersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public WeekWinnersAdapter(Context context) {

        }

        @Override
        public int getItemCount() {
            return weekWinners == null ? 0 : weekWinners.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final CampaignInfo campaign = weekWinners.get(position);
            WinnerViewHolder itemHolder = (WinnerViewHolder) holder;

            if (campaign.endDate.equalsIgnoreCase("")) {
                itemHolder.dateView.setVisibility(View.GONE);
            } else {
                itemHolder.dateView.setVisibility(View.VISIBLE);
            }
            itemHolder.campaignView.setText(campaign.campaignName1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_winners_dom_dow, parent, false);
            return new WinnerViewHolder(itemView);
        }

        /**
         * View holder
         */
        public class WinnerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView dateView, campaignView;
            ImageView shareButton;

            public WinnerViewHolder(final View itemView) {
                super(itemView);

                ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);

                dateView = (TextView) itemView.findViewById(R.id.textView_date);
                TextView nameView = (TextView) itemView.findViewById(R.id.textView_name);
                campaignView = (TextView) itemView.findViewById(R.id.textView_campaign_name);
                shareButton = (ImageView) itemView.findViewById(R.id.imageView_share);
                shareButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // Posts code 2 with the week winner, so share clicks from all three rows reach the
                // same handler case.
                CampaignInfo winner = weekWinners.get(position);
                String jsonString = new Gson().toJson(winner);

                if (v.getId() == R.id.imageView_share) {
                    Bundle data = new Bundle();
                    data.putString("winner", jsonString);

                    Message message = new Message();
                    message.setData(data);

                    message.what = 2;
                    messageHandler.sendMessage(message);
                }
            }
        }
    }
}
