/*
 * Shows a user's points history: on each resume it gets an access token, requests the points
 * summary over HTTP, and shows the totals plus a month-by-month list of earnings and redemptions.
 * The network callbacks never touch views. They post numbered messages to the handler, which
 * parses the JSON on the handler's thread, fills the shared items list, sorts it newest first and
 * refreshes the adapter. The adapter reads that same list, and only the handler changes it. The
 * host must implement PointsListener, which onAttach enforces. The handler calls back to the host
 * when totals load and when a refreshed user record lets redemption go ahead.
 */
package com.dalnoren.dealioandroidapp;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.PointsEntry;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose views are bound in onViewCreated, filled by handler messages, and reloaded from
 * the server every time onResume runs.
 */
public class PointsFragment extends Fragment {

    /**
     * Rows for the list, shared by the handler and the adapter. Only handler case 0 clears, adds
     * to or sorts it, so it is read and written on the handler's thread.
     */
    private List<PointsEntry> items = new ArrayList<>();
    /**
     * Created in onViewCreated before any request is sent, so notifyDataSetChanged in the handler
     * always has an adapter to refresh.
     */
    PointsAdapter adapter;

    LinearLayout emptyLayout;
    LinearLayout contentLayout;

    TextView availablePoints;
    TextView totalPoints;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    Button redeemButton;

    /**
     * The host set in onAttach. It is used for toasts and the adapter, and its application context
     * is used for preferences, TokenManager and request signing.
     */
    Context context;

    /**
     * The host cast to PointsListener in onAttach. The null checks below guard each callback.
     */
    private PointsListener listener;

    /**
     * With no Looper argument, this Handler binds to the looper of the thread that builds the
     * fragment, so messages sent from OkHttp's background threads are handled there.
     */
    public Handler handler =  new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message codes: 0 carries a points JSON under "response", 1 means loading points
            // failed, 4 carries a user JSON under "response", and 5 means loading the user failed.
            switch (msg.what) {
                // points loaded
                case 0: {
                    // The list is cleared before parsing. If parsing then fails, the empty state
                    // is shown and the adapter is told of the emptied list.
                    items.clear();
                    // The raw body placed in the bundle by loadPoints' onResponse. A null or
                    // malformed string makes the JSONObject constructor throw, which leads to the
                    // empty state.
                    String mJsonResponse = msg.getData().getString("response");
                    try {
                        JSONObject jsonObject = new JSONObject(mJsonResponse);
                        // An empty object such as {} skips all parsing and shows the empty state.
                        // A non-empty object must hold "total", "available" and "redemption_sum",
                        // or getString throws and the outer catch shows the empty state.
                        if (jsonObject.length() > 0) {
                            String total = jsonObject.getString("total");
                            String available = jsonObject.getString("available");
                            String redeemedPoints = jsonObject.getString("redemption_sum");
                            availablePoints.setText(available);
                            totalPoints.setText(total);
                            // Each total is written as a string with its own asynchronous apply,
                            // under the keys total_points, available_points and redeemed_points.
                            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                                    .putString("total_points", total)
                                    .apply();
                            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                                    .putString("available_points", available)
                                    .apply();
                            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                                    .putString("redeemed_points", redeemedPoints)
                                    .apply();

                            // Called after the totals are stored and before the month entries are
                            // parsed, so it still fires if parsing of the list later fails.
                            if (listener != null) {
                                listener.onPointsLoaded();
                            }

                            // The key order here does not matter, since items is sorted by date
                            // after every month has been read.
                            List<String> keys = new ArrayList<String>();
                            Iterator<String> iterator = jsonObject.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                keys.add(key);
                            }
                            for (int i = 0; i < keys.size(); i++) {
                                String key = keys.get(i);
                                // Every key other than the three totals is treated as a month
                                // bucket. getJSONObject throws on a non-object value, and the
                                // outer catch then abandons the whole list and shows the empty
                                // state.
                                if (!key.equalsIgnoreCase("total") && !key.equalsIgnoreCase("available") && !key.equalsIgnoreCase("redemption_sum")) {
                                    // A month value is expected to be an object with optional
                                    // "earnings" and "redemption" arrays.
                                    JSONObject pointsObject = jsonObject.getJSONObject(key);
                                    if (pointsObject.has("earnings")) {
                                        JSONArray pointsEarningsArray = pointsObject.getJSONArray("earnings");
                                        // get all earnings data for this month
                                        if (pointsEarningsArray != null && pointsEarningsArray.length() > 0) {
                                            // This try covers the month-key parse and the whole
                                            // earnings loop. A failure stops adding this month's
                                            // earnings but keeps rows already added, and then
                                            // continues with its redemptions and with other
                                            // months.
                                            try {
                                                final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM_yyyy", Locale.US);
                                                final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.US);
                                                // The key must look like a short month and year
                                                // joined by an underscore, for example Jan_2020,
                                                // which formats as January 2020. Rows are grouped
                                                // under that label.
                                                Date monthDate = monthFormat.parse(key);
                                                String dateString = dateFormat.format(monthDate);
                                                // Every field defaults to an empty string and the
                                                // date to null when its key is absent, so the
                                                // adapter's equalsIgnoreCase calls never see a null
                                                // from a missing key.
                                                for (int j = 0; j < pointsEarningsArray.length(); j++) {
                                                    JSONObject earningsObject = pointsEarningsArray.getJSONObject(j);
                                                    String reward = "";
                                                    String rewardType = "";
                                                    String audienceReward = "";
                                                    String audienceRewardType = "";
                                                    String is_referral = "";
                                                    String name1 = "";
                                                    String name2 = "";
                                                    String action_name = "";
                                                    String learn_name = "";
                                                    String referral = "";
                                                    String date = "";
                                                    Date d = null;
                                                    if (earningsObject.has("reward")) {
                                                        reward = earningsObject.getString("reward");
                                                    }
                                                    if (earningsObject.has("reward_type")) {
                                                        rewardType = earningsObject.getString("reward_type");
                                                        // The server value "sweepstakes" is swapped for a
                                                        // display label. Any value other than "points" is
                                                        // still shown as sweepstake entries by the adapter.
                                                        if (rewardType.equalsIgnoreCase("sweepstakes"))
                                                            rewardType = "Sweepstake Entries";
                                                    }
                                                    if (earningsObject.has("audience_reward")) {
                                                        audienceReward = earningsObject.getString("audience_reward");
                                                    }
                                                    if (earningsObject.has("audience_reward_type")) {
                                                        audienceRewardType = earningsObject.getString("audience_reward_type");
                                                        if (audienceRewardType.equalsIgnoreCase("sweepstakes"))
                                                            audienceRewardType = "Sweepstake Entries";
                                                    }
                                                    // The key is read with the spelling is_refferal. Its
                                                    // value picks the row kind in the adapter: "0", "1",
                                                    // "2" or "3".
                                                    if (earningsObject.has("is_refferal")) {
                                                        is_referral = earningsObject.getString("is_refferal");
                                                    }
                                                    if (earningsObject.has("name1")) {
                                                        name1 = earningsObject.getString("name1");
                                                    }
                                                    if (earningsObject.has("name2")) {
                                                        name2 = earningsObject.getString("name2");
                                                    }
                                                    if (earningsObject.has("action_name")) {
                                                        action_name = earningsObject.getString("action_name");
                                                    }
                                                    if (earningsObject.has("learn_name")) {
                                                        learn_name = earningsObject.getString("learn_name");
                                                    }
                                                    if (earningsObject.has("referral_code")) {
                                                        referral = earningsObject.getString("referral_code");
                                                    }
                                                    // The raw string is kept for display and also parsed
                                                    // into a Date for sorting. A string that does not
                                                    // match the pattern throws ParseException into the
                                                    // month catch above, which ends this month's
                                                    // earnings loop.
                                                    if (earningsObject.has("dateAdded")) {
                                                        date = earningsObject.getString("dateAdded");
                                                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
                                                        d = df.parse(date);
                                                    }
                                                    // The last three arguments, which redemption rows
                                                    // fill below, are passed empty for earnings rows.
                                                    PointsEntry item = new PointsEntry(dateString, reward, rewardType, audienceRewardType, audienceReward, is_referral, name1, name2, action_name, learn_name, referral, date, d, "", "", "");
                                                    items.add(item);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // Redemptions for the same month are parsed in their own try,
                                    // so a failure in the earnings block does not stop them.
                                    if (pointsObject.has("redemption")) {
                                        JSONArray pointsRedeemedArray = pointsObject.getJSONArray("redemption");
                                        // get all redemption data for this month
                                        if (pointsRedeemedArray != null && pointsRedeemedArray.length() > 0) {
                                            try {
                                                final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM_yyyy", Locale.US);
                                                final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.US);
                                                Date monthDate = monthFormat.parse(key);
                                                String dateString = dateFormat.format(monthDate);
                                                for (int j = 0; j < pointsRedeemedArray.length(); j++) {
                                                    JSONObject redemptionObject = pointsRedeemedArray.getJSONObject(j);
                                                    String pointsRedeemed = "";
                                                    String name = "";
                                                    String code = "";
                                                    String date = "";
                                                    Date d = null;
                                                    if (redemptionObject.has("points_redeemed")) {
                                                        pointsRedeemed = redemptionObject.getString("points_redeemed");
                                                    }
                                                    if (redemptionObject.has("name")) {
                                                        name = redemptionObject.getString("name");
                                                    }
                                                    // The value under the "points" key is passed as the
                                                    // last constructor argument.
                                                    if (redemptionObject.has("points")) {
                                                        code = redemptionObject.getString("points");
                                                    }
                                                    if (redemptionObject.has("dateAdded")) {
                                                        date = redemptionObject.getString("dateAdded");
                                                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
                                                        d = df.parse(date);
                                                    }
                                                    // "99" in the isReferral position marks a redemption
                                                    // row. The adapter checks for it last and overrides
                                                    // the earnings layout.
                                                    PointsEntry item = new PointsEntry(dateString, "", "", "", "", "99", "", "", "", "", "", date, d, pointsRedeemed, name, code);
                                                    items.add(item);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                }
                            }
                            Collections.sort(items, new Comparator<PointsEntry>() {
                                @Override
                                public int compare(PointsEntry entry, PointsEntry other){
                                    // Sorts newest first by the dateAdded Date. An entry with no
                                    // "dateAdded" key has a null date and sorts last. The adapter's
                                    // month headers assume this order keeps each month's rows
                                    // together.
                                    if (entry.dateAdded == null || other.dateAdded == null)
                                        return (entry.dateAdded == null ? 1 : 0) - (other.dateAdded == null ? 1 : 0);
                                    // Reversed arguments give descending order, so the newest
                                    // dateAdded comes first. For example, a March entry sorts
                                    // before a January entry of the same year.
                                    return other.dateAdded.compareTo(entry.dateAdded);
                                }
                            });
                            // The success path hides the spinner and empty state and shows the
                            // totals and list only after sorting, so the adapter never binds
                            // half-sorted data.
                            progressBar.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.GONE);
                            contentLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        } else {
                            // With an empty object the list is already cleared, so notifying the
                            // adapter removes any rows left from an earlier load.
                            progressBar.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            contentLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        // Any parse failure ends here. The items cleared at the start, plus any
                        // rows added before the failure, are what the adapter is told about.
                        e.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        contentLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                // loading points failed
                case 1: {
                    // This hides the spinner, empty state and list but leaves contentLayout and
                    // the totals as they were, then reports the failure in a toast.
                    progressBar.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    Toast.makeText(context, "Unable to contact server. Please try again after sometime.", Toast.LENGTH_LONG).show();
                    break;
                }
                // loading the user failed
                case 5: {
                    // The host is told to stop its own progress indicator before the failure toast
                    // appears.
                    if (listener != null) {
                        listener.hideProgress();
                    }
                    Toast.makeText(context, "Failed", Toast.LENGTH_LONG).show();
                    break;
                }
                // user loaded
                case 4: {
                    // A missing bundle does nothing at all: no toast and no listener call.
                    Bundle bundle = msg.getData();
                    if (bundle != null){
                        String user = bundle.getString("response");
                        try {
                            JSONObject jsonObject = new JSONObject(user);
                            // The JSON is first parsed to check it, then its string form is stored
                            // in the User singleton. The singleton is serialized with Gson and
                            // saved through TokenManager, so the refreshed user persists.
                            User userObj = User.getInstance();
                            userObj.setUser(jsonObject.toString());
                            String jsonUser = new Gson().toJson(userObj);
                            TokenManager.getInstance(context.getApplicationContext()).saveUser(jsonUser);
                            if (listener != null){
                                listener.hideProgress();
                                // Redemption goes ahead only after the user record has been saved.
                                // The same callback is also reached directly from the redeem
                                // button.
                                listener.onRedeemClicked();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (listener != null){
                                listener.hideProgress();
                                // The toast only shows when a listener is present, because it sits
                                // inside the null check.
                                Toast.makeText(context,"Unable to fetch your information, Please try again.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                }
            }
            // Returning true marks every message as handled, including unknown codes, which fall
            // through the switch and do nothing.
            return true;
        }
    });

    /**
     * Fails fast with a RuntimeException when the host does not implement PointsListener, so the
     * cast below always succeeds.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof PointsFragment.PointsListener)) {
            throw new RuntimeException(context.toString() + " must implement IPointsListener");
        }

        this.context = context;
        listener = (PointsFragment.PointsListener) context;
    }

    /**
     * The layout must contain every id looked up in onViewCreated, or findViewById returns null
     * and later calls on those views throw.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_points, container, false);
    }

    @Override
    public void onResume() {
        // The points are fetched on every resume, for example when coming back from redemption.
        // The clear at the start of handler case 0 stops rows from doubling. A token failure
        // becomes message 1.
        super.onResume();

        // fetch points
        // fetch the access token
        TokenManager.getInstance(context.getApplicationContext()).getToken(new TokenManager.TokenCallback() {
            @Override
            public void onSuccess(TokenData token) {
                // loadPoints runs on whatever thread TokenManager uses for the callback. It
                // touches no views and only enqueues a request.
                loadPoints(token.getAccessToken());
            }

            @Override
            public void onFailure(String error) {
                handler.sendEmptyMessage(1);
            }
        });

    }

    /**
     * Views start with the spinner showing and both the empty and content layouts hidden. The
     * handler switches them once a points message arrives.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The singleton is fetched or created with the application context here. The returned
        // instance is not kept.
        TokenManager.getInstance(context.getApplicationContext());

        // Log screen view in firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Records a screen view named after this class under the event name android_screen_view.
        Bundle mBundle = new Bundle();
        mBundle.putString("screen_name", PointsFragment.class.getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", mBundle);

        emptyLayout = view.findViewById(R.id.ll_empty);
        emptyLayout.setVisibility(View.GONE);

        contentLayout = view.findViewById(R.id.ll_content);
        contentLayout.setVisibility(View.GONE);

        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        availablePoints = view.findViewById(R.id.textView_available_points);
        totalPoints = view.findViewById(R.id.textView_total_points);
        recyclerView = view.findViewById(R.id.recyclerView);
        // Tells RecyclerView that adapter changes don't alter its own size, so it can skip
        // re-measuring when the list changes.
        recyclerView.setHasFixedSize(true);
        // One span in vertical orientation makes the staggered grid act as a single-column list.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(
                1,
                StaggeredGridLayoutManager.VERTICAL
        );
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        adapter = new PointsFragment.PointsAdapter(context);
        recyclerView.setAdapter(adapter);

        redeemButton = view.findViewById(R.id.button_redeem);
        // A tap goes straight to the host. Handler case 4 reaches the same callback after a user
        // reload.
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onRedeemClicked();
                }
            }
        });

    }
    /**
     * Sends an asynchronous GET for the user's points. On an HTTP success, the body goes to the
     * handler as message 0 under "response". A transport failure, a non-success status, or an
     * exception while building the request sends message 1 instead.
     */
    private void loadPoints(String mAccessToken){

        // The request uses query parameters built from the User singleton's referral code and
        // email at call time, each URI-encoded.
        String url = DealIOApp.getBaseUrl() + "api/winner/?access_token=" + mAccessToken + "&form_action=user_points&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&app=1";

        // Collects the URL, a status, a response or error text and the elapsed time for this
        // request. The callbacks fill it in on each failure path.
        Bundle eventBundle = new Bundle();
        eventBundle.putString("url", url);
        // Captured before the client is built, so getElapsedTime measures from here, including
        // request setup.
        long millis = System.currentTimeMillis();

        try{
            // A new client comes from ApiUtils on every call, and the api_signature header is
            // computed for every request from the application context.
            OkHttpClient mClient = ApiUtils.createHttpClient();

            Request.Builder builder = new Request.Builder();
            builder.addHeader("Content-Type", "application/json");
            builder.addHeader("api_signature", AppUtils.buildSignedRequest(context.getApplicationContext()));
            builder.url(url);
            builder.get();
            final Request request = builder.build();

            // enqueue runs the call on OkHttp's own threads, so both callbacks below must reach
            // the UI through the handler.
            mClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    e.printStackTrace();
                    // The failure message is posted before the event data is recorded, so the UI
                    // reacts at once.
                    handler.sendEmptyMessage(1);
                    eventBundle.putString("status", "failed");
                    eventBundle.putString("response", e.getLocalizedMessage());
                    eventBundle.putString("time_taken", ApiUtils.getElapsedTime(millis));
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    // The whole body is read as a string before the status is checked, so error
                    // bodies can be inspected too. The body can only be read once.
                    String jsonData = response.body().string();
                    // Only a status in the 2xx range counts as success. Any other status sends
                    // message 1 even if the body holds JSON.
                    if (response.isSuccessful()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("response", jsonData);
                        Message message = new Message();
                        message.setData(bundle);
                        message.what = 0;
                        handler.sendMessage(message);
                    } else {
                        handler.sendEmptyMessage(1);
                        try {
                            // An error body is expected as JSON with "error_description". If not,
                            // the catch records the raw body text instead.
                            JSONObject jsonObject = new JSONObject(jsonData);
                            String mErrorMessage = jsonObject.getString("error_description");
                            eventBundle.putString("status", "failed");
                            eventBundle.putString("response", mErrorMessage);
                            eventBundle.putString("time_taken", ApiUtils.getElapsedTime(millis));
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            eventBundle.putString("status", "failed");
                            eventBundle.putString("response", jsonData);
                            eventBundle.putString("time_taken", ApiUtils.getElapsedTime(millis));
                        }
                    }
                }
            });
        }
        catch (Exception e){
            // Reached when building the client, the signature or the request throws. The event is
            // recorded as json_construction_error.
            e.printStackTrace();
            handler.sendEmptyMessage(1);
            eventBundle.putString("status", "failed");
            eventBundle.putString("response", "json_construction_error");
            eventBundle.putString("time_taken", ApiUtils.getElapsedTime(millis));
        }
    }

    /**
     * A non-static inner class, so it reads the fragment's items list and resources directly and
     * holds no list of its own.
     */
    private class PointsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Context context;

        public PointsAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // An empty list yields zero rows, so the RecyclerView shows nothing until the handler
            // fills items.
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

            PointsEntry item = items.get(i);
            // The cast always holds because onCreateViewHolder returns only PointsViewHolder and
            // there is a single view type.
            PointsFragment.PointsAdapter.PointsViewHolder holder = (PointsFragment.PointsAdapter.PointsViewHolder) viewHolder;
            holder.monthView.setText(item.month);
            // The isReferral value picks the title and action text: "0" is a campaign with its
            // action, "1" a sign-up bonus, "2" an article read, and "3" a referral bonus. Rows
            // marked "1" and "3" hide the action line.
            if (item.isReferral.equalsIgnoreCase("0")){
                holder.campaignNameView.setText(item.campaignName);
                holder.campaignActionView.setText(item.campaignAction);
                holder.campaignActionView.setVisibility(View.VISIBLE);
            }
            else if (item.isReferral.equalsIgnoreCase("1")){
                holder.campaignNameView.setText(getResources().getString(R.string.sign_up_bonus));
                holder.campaignActionView.setText("");
                holder.campaignActionView.setVisibility(View.GONE);
            }
            else if (item.isReferral.equalsIgnoreCase("2")){
                holder.campaignNameView.setText(item.articleName);
                holder.campaignActionView.setText(getResources().getString(R.string.read_article));
                holder.campaignActionView.setVisibility(View.VISIBLE);
            }
            else if (item.isReferral.equalsIgnoreCase("3")){
                holder.campaignNameView.setText(getResources().getString(R.string.referral_bonus));
                holder.campaignActionView.setText("");
                holder.campaignActionView.setVisibility(View.GONE);
            }
            // Only "points", in any case, gets the points label. Every other value, including an
            // empty one, gets the sweepstake entries label.
            if (item.rewardType.equalsIgnoreCase("points")){
                holder.rewardTypeView.setText(getResources().getString(R.string.points));
            }
            else {
                holder.rewardTypeView.setText(getResources().getString(R.string.sweepstake_entries));
            }

            // A month header shows on the first row and wherever a row's month differs from the
            // row above. For example, rows January, January, December show headers on rows 0 and
            // 2.
            if (i > 0) {
                PointsEntry preceedingItem = items.get(i-1);
                if (preceedingItem.month.equals(item.month)) {
                    holder.header.setVisibility(View.GONE);
                }
                else {
                    holder.header.setVisibility(View.VISIBLE);
                }
            }
            else {
                holder.header.setVisibility(View.VISIBLE);
            }

            // The bonus line needs both an audience reward and its type. Its text is the bonus
            // label, the amount and the unit, for example "Bonus: 5 points".
            if (!item.audienceRewardType.equalsIgnoreCase("") && !item.audienceReward.equalsIgnoreCase("")){
                String bonusText = getResources().getString(R.string.bonus) + ": " + item.audienceReward + " ";
                if (item.audienceRewardType.equalsIgnoreCase("points")){
                    bonusText += getResources().getString(R.string.points);
                }
                else {
                    bonusText += getResources().getString(R.string.sweepstake_entries);
                }
                holder.campaignBonusView.setText(bonusText);
                holder.campaignBonusView.setVisibility(View.VISIBLE);
            }
            else {
                holder.campaignBonusView.setVisibility(View.GONE);
            }

            // When both rewards share a type, they are added into one figure. For example, reward
            // 10 and audience reward 5, both points, show 15. Both strings must be base-10
            // integers, or Integer.valueOf throws while the row binds.
            if (item.audienceRewardType.equalsIgnoreCase(item.rewardType) && !item.reward.equalsIgnoreCase("") && !item.audienceReward.equalsIgnoreCase("")){
                // Integer.valueOf returns Integer objects, which unbox for the addition.
                int points = Integer.valueOf(item.reward) + Integer.valueOf(item.audienceReward);
                holder.rewardView.setText(String.valueOf(points));
                // The colour is set again on every bind because a recycled row may still carry the
                // redemption colour set below.
                holder.rewardView.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            }
            else {
                holder.rewardView.setText(item.reward);
                holder.rewardView.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            }

            // Redemption rows are handled last so their values override the earnings layout set
            // above. The amount is shown negative in colorPrimary, for example "-250" for 250
            // points redeemed.
            if (item.isReferral.equalsIgnoreCase("99")){
                holder.campaignBonusView.setVisibility(View.GONE);
                holder.campaignNameView.setText(getResources().getString(R.string.redeemed));
                holder.campaignActionView.setText(getResources().getString(R.string.voucher_code) + item.voucherCode);
                holder.campaignActionView.setVisibility(View.VISIBLE);
                holder.rewardTypeView.setText(getResources().getString(R.string.points));
                holder.rewardView.setText("-" + item.pointsRedeemed);
                holder.rewardView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recyclerview_points_fragment, parent, false);
            return new PointsFragment.PointsAdapter.PointsViewHolder(view);
        }

        /**
         * Looks up each child view once when a row is inflated, so binding only sets text and
         * visibility.
         */
        public class PointsViewHolder extends RecyclerView.ViewHolder {

            LinearLayout header;
            TextView monthView;
            TextView campaignNameView;
            TextView campaignBonusView;
            TextView rewardView;
            TextView rewardTypeView;
            TextView campaignActionView;

            public PointsViewHolder(View view) {
                super(view);

                header = view.findViewById(R.id.ll_header);
                monthView = view.findViewById(R.id.textView_month);
                campaignNameView = view.findViewById(R.id.textView_campaign_name);
                rewardView = view.findViewById(R.id.textView_reward);
                rewardTypeView = view.findViewById(R.id.textView_reward_type);
                campaignActionView = view.findViewById(R.id.textView_campaign_action);
                campaignBonusView = view.findViewById(R.id.textView_campaign_bonus);
            }
        }

    }

    /**
     * Callbacks the host must provide. onAttach enforces this, and the handler and the redeem
     * button call them.
     */
    public interface PointsListener {

        void onPointsLoaded();
        void hideProgress();
        void onRedeemClicked();

    }

}
