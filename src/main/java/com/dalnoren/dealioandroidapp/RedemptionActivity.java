/*
 * Lists vouchers in groups fetched from the server and redeems one on tap. onCreate shows the
 * spinner, gets an access token and calls fetchVouchers. OkHttp callbacks run off the UI thread,
 * so each result is posted as a Message to handler, whose numbered cases change the views and the
 * shared vouchers list on the thread that created the activity. The outer adapter draws one row
 * per ItemGroup, each holding its own two-column VoucherAdapter. A redeem button posts case 2,
 * which gets a fresh token and calls redeemVoucher; that call blocks touches until one of cases 3
 * to 6 calls hideProgress.
 */
package com.dalnoren.dealioandroidapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.model.GroupItem;
import com.dalnoren.dealioandroidapp.api.model.ItemGroup;
import com.dalnoren.dealioandroidapp.auth.AppPreferences;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RedemptionActivity extends AppCompatActivity {

    Toolbar toolbar;

    RecyclerView recyclerView;
    /**
     * The outer adapter reads vouchers directly, so it must be notified after the handler changes
     * that list.
     */
    VoucherGroupAdapter adapter;
    ProgressBar progressBar;
    LinearLayout emptyLayout;
    /**
     * The overlay card is shown by showProgress during a redeem request and hidden by
     * hideProgress; it is separate from progressBar, the spinner used while the list loads.
     */
    CardView progressCard;

    /**
     * Shared by handler case 0, which clears and refills it, and VoucherGroupAdapter, which reads
     * it by position; both run on the handler's thread.
     */
    List<ItemGroup> vouchers = new ArrayList();

    /**
     * Undoes showProgress. Cases 0 and 1 also call it when no redeem is in progress; clearing a
     * flag that is not set leaves the window as it was.
     */
    private void hideProgress()
    {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.GONE);
    }

    /**
     * Used by handler case 3. The title and text come from string resources, and Ok only dismisses
     * the dialog.
     */
    private void showSuccessDialog()
    {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.success));
        builder.setMessage(this.getResources().getString(R.string.success_message));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {

                di.dismiss();

            }
        });

        AlertDialog alert = builder.create();
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redemption);

        /*Firebase analytics*/
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, RedemptionActivity.class.getSimpleName());
        firebaseAnalytics.logEvent("android_screen_view", params);

        final AppPreferences prefs = new AppPreferences(getApplicationContext());

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);

        emptyLayout = (LinearLayout)this.findViewById(R.id.ll_empty);
        // Start state: the empty view and the list are hidden and the spinner is visible. Handler
        // case 0 or 1 later decides which of them to show.
        emptyLayout.setVisibility(View.GONE);

        progressCard = (CardView)this.findViewById(R.id.cardView_progress);

        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setVisibility(View.GONE);


        progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);


        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // One column, vertical, so each voucher group takes a full-width row.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));

        // The adapter is attached before any data arrives; getItemCount returns 0 until case 0
        // fills vouchers.
        adapter = new VoucherGroupAdapter(this);
        recyclerView.setAdapter(adapter);

        // The voucher fetch waits for a token; if getting the token fails, nothing is requested
        // and message 1 shows the empty view.
        TokenManager.getInstance(getApplicationContext())
                .getToken(new TokenManager.TokenCallback() {
                    @Override
                    public void onSuccess(TokenData data) {
                        fetchVouchers(data.getAccessToken());
                    }

                    @Override
                    public void onFailure(String message) {
                        handler.sendEmptyMessage(1);
                    }
                });


    }

    /**
     * Handler(Callback) binds to the looper of the thread running this field initializer, the one
     * creating the activity, so worker threads can post here and have their view changes run on
     * that thread. Codes in msg.what: 0 vouchers JSON, 1 show empty, 2 redeem tap, 3 redeem
     * success, 4 server refusal, 5 network or parse failure, 6 HTTP error. Returning true marks
     * every message handled, unknown codes included.
     */
    public Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    // Clearing first means a repeated response replaces the groups instead of
                    // appending. If parsing fails midway, the groups already added stay in the
                    // list, but the list is hidden.
                    vouchers.clear();
                    final String response = msg.getData().getString("response");
                    try{
                        JSONObject jsonObject = new JSONObject(response);
                        // An empty object {} counts as having no vouchers and shows the empty view
                        // instead of the list.
                        if(jsonObject.length() > 0){

                            // Each top-level key is a voucher group holding an array of vouchers
                            List<String> parentItems = new ArrayList();
                            Iterator<String> itr = jsonObject.keys();
                            while (itr.hasNext()) {
                                parentItems.add(itr.next());
                            }
                            for(int i = 0;i<parentItems.size();i++){
                                // getJSONArray throws if a group's value is not an array, and each
                                // getString below throws on a missing field. Either one drops to
                                // the catch, so a single malformed voucher hides the whole list.
                                JSONArray childArray = jsonObject.getJSONArray(parentItems.get(i));
                                List<GroupItem> childItems = new ArrayList();
                                for(int j = 0;j<childArray.length();j++){
                                    JSONObject childObject = childArray.getJSONObject(j);
                                    String id = childObject.getString("id");
                                    String code = childObject.getString("code");
                                    String name = childObject.getString("name");
                                    String pointsRequired = childObject.getString("points");
                                    String description = childObject.getString("description");
                                    String voucherType = childObject.getString("voucher_type");
                                    String carrier = childObject.getString("carrier");
                                    String image = childObject.getString("image");
                                    // Values go to GroupItem in this order. The voucher adapter
                                    // reads name, pointsRequired and image from it, so changing this
                                    // order changes what those fields hold.
                                    childItems.add(new GroupItem(id, code, name, pointsRequired, description, voucherType, carrier, image));
                                }

                                // Example: {"Food":[v1,v2],"Travel":[v3]} gives two groups titled
                                // Food and Travel, holding two vouchers and one voucher.
                                ItemGroup group = new ItemGroup(parentItems.get(i), childItems);
                                vouchers.add(group);
                            }

                            // hideProgress here only gives touches back; the load spinner is the
                            // separate progressBar, hidden on the next line.
                            hideProgress();
                            progressBar.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            // Rebinds every group row, and each bind builds a new VoucherAdapter
                            // from that group's items.
                            adapter.notifyDataSetChanged();
                        }
                        else{
                            hideProgress();
                            progressBar.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        }

                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                        hideProgress();
                        progressBar.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }

                    break;

                // Reached on a token failure in onCreate, or on a network failure, non-2xx reply
                // or request-building error in fetchVouchers.
                case 1:
                    hideProgress();
                    progressBar.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    break;

                case 2:
                    // The bundle carries the id and points of the tapped voucher, set by the
                    // redeem button's listener.
                    final Bundle bundle = msg.getData();
                    if(bundle != null) {

                        // A fresh token is requested for each tap. If getting it fails nothing
                        // else happens, and since no overlay has been shown yet, the screen stays
                        // usable.
                        TokenManager.getInstance(getApplicationContext())
                                .getToken(new TokenManager.TokenCallback() {
                                    @Override
                                    public void onSuccess(TokenData data) {
                                        redeemVoucher(data.getAccessToken(), bundle);
                                    }

                                    @Override
                                    public void onFailure(String message) {
                                    }
                                });

                    }
                    break;

                case 3:
                    hideProgress();
                    // Rebinding makes each redeem button re-check available_points, which
                    // redeemVoucher stored from the response before posting this case.
                    adapter.notifyDataSetChanged();
                    // No dialog is shown once the activity is finishing, for example after the
                    // user pressed up while the request was running.
                    if (isFinishing() == false) {
                        showSuccessDialog();
                    }

                    break;

                case 4:
                    hideProgress();
                    adapter.notifyDataSetChanged();
                    // Case 4 means the server answered 2xx with a status other than success; its
                    // message field is shown in the failure dialog.
                    Bundle refusalBundle = msg.getData();
                    if (refusalBundle != null) {
                        String errorMessage = refusalBundle.getString("message");
                        if (isFinishing() == false) {
                            showErrorDialog(errorMessage);
                        }
                    }
                    break;

                case 5:
                    hideProgress();
                    adapter.notifyDataSetChanged();
                    if (isFinishing() == false) {
                        // Covers network failures, a 2xx body that could not be parsed, and errors
                        // while building the request.
                        showErrorDialog("Unable to contact server at this time. Please try again after some time.");
                    }
                    break;

                // Only an explicit "failed" status in the bundle shows a dialog: the status and
                // message of the error body, when it has them.
                case 6:
                    hideProgress();
                    adapter.notifyDataSetChanged();
                    Bundle errorBundle = msg.getData();
                    if(errorBundle != null) {
                        String status = errorBundle.getString("status");
                        String errorMessage = errorBundle.getString("message");
                        if(isFinishing() == false) {
                            if (status != null && status.equalsIgnoreCase("failed")) {
                                showErrorDialog(errorMessage);
                            }
                        }
                    }
                    break;
            }


            return true;

        }
    });

    /**
     * Runs the list request asynchronously and turns each outcome into a handler message: 0 with
     * the body on 2xx, 1 on network failure, on a non-2xx reply, or when building the request
     * throws. logBundle collects the url, status, response and elapsed time for the failure paths.
     */
    private void fetchVouchers(String token){

        // The token and email are URI-encoded, so characters such as '&' or '+' in them keep
        // the query intact.
        String url = new StringBuilder()
                .append(DealIOApp.getBaseUrl())
                .append("api/vouchers/")
                .append("?access_token=")
                .append(Uri.encode(token))
                .append("&email=")
                .append(Uri.encode(User.getInstance().getEmail()))
                .append("&app=1")
                .toString();

        final Bundle logBundle = new Bundle();
        logBundle.putString("url", url);

        // Taken before the client is built, so the time_taken values passed through
        // ApiUtils.getElapsedTime include request setup as well as the call.
        final long startTime = System.currentTimeMillis();
        try{

            OkHttpClient httpClient = ApiUtils.createHttpClient();

            Request.Builder builder = new Request.Builder();
            builder.addHeader("Content-Type", "application/json");
            builder.addHeader("api_signature", AppUtils.buildSignedRequest(this.getApplicationContext()));
            builder.url(url);
            builder.get();
            // enqueue returns at once, and both callbacks run on an OkHttp worker thread. That is
            // why they reach the views only through handler messages.
            httpClient.newCall(builder.build()).enqueue(new Callback() {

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
                    // The body is read once, before the status check, because both branches need
                    // it; OkHttp lets string() consume a body only once.
                    final String resp = response.body().string();

                    if (response.isSuccessful()) {

                        Bundle bundle = new Bundle();
                        bundle.putString("response", resp);
                        Message message = new Message();
                        message.setData(bundle);
                        message.what = 0;
                        handler.sendMessage(message);

                    } else {
                        // The empty view is requested first. The parse below only fills the log
                        // entry, falling back to the raw body when it is not JSON or has no
                        // error_description.
                        handler.sendEmptyMessage(1);

                        try {
                            JSONObject jsonObject = new JSONObject(resp);
                            String error = jsonObject.getString("error_description");
                            logBundle.putString("response", error);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            logBundle.putString("response", resp);
                        }


                        logBundle.putString("status", "failed");
                        logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                    }
                }
            });

        }
        catch(Exception ex){
            // Reached when building the request throws, for example inside buildSignedRequest or
            // on a URL that Request.Builder rejects. The logged response label is the same
            // whatever the cause.
            ex.printStackTrace();
            handler.sendEmptyMessage(1);
            logBundle.putString("status", "failed");
            logBundle.putString("response", "json_construction_error");
            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
        }

    }

    /**
     * Sends the redeem request for the voucher id in bundle after showing the touch-blocking
     * overlay. The outcome reaches handler as 3 (status success), 4 (2xx with any other status), 5
     * (network failure, 2xx body that cannot be parsed, or request-building error) or 6 (non-2xx).
     * Each of those cases calls hideProgress, which ends the block.
     */
    private void redeemVoucher(String token, Bundle bundle){

        showProgress(this.getResources().getString(R.string.please_wait), this.getResources().getString(R.string.submitting_your_request));

        // Default shared preferences hold the saved ip_address and receive the point totals that
        // VoucherAdapter reads when binding.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        String ip = preferences.getString("ip_address", "");

        String url = new StringBuilder()
                .append(DealIOApp.getBaseUrl())
                .append("api/vouchers/")
                .append("?access_token=")
                .append(Uri.encode(token))
                .append("&form_action=insert_voucher")
                .append("&voucher_id=")
                .append(bundle.getString("id"))
                .append("&referral_code=")
                .append(Uri.encode(User.getInstance().getReferral_code()))
                .append("&email=")
                .append(Uri.encode(User.getInstance().getEmail()))
                .append("&ip_address=")
                .append(ip)
                .append("&app=1")
                .toString();

        final Bundle logBundle = new Bundle();
        logBundle.putString("email", User.getInstance().getEmail());
        logBundle.putString("url", url);
        logBundle.putString("login_type", User.getInstance().getRegister_type());

        final long startTime = System.currentTimeMillis();
        try{

            OkHttpClient httpClient = ApiUtils.createHttpClient();

            Request.Builder builder = new Request.Builder();
            builder.addHeader("Content-Type", "application/json");
            builder.addHeader("api_signature", AppUtils.buildSignedRequest(this.getApplicationContext()));
            builder.url(url);
            builder.get();
            httpClient.newCall(builder.build()).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(5);
                    logBundle.putString("status", "failed");
                    logBundle.putString("response", e.getLocalizedMessage());
                    logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String resp = response.body().string();

                    if (response.isSuccessful()) {

                        try {
                            JSONObject jsonObject = new JSONObject(resp);
                            // user_points is read before status, so a 2xx body without it goes to
                            // the catch and case 5 even when its status is success.
                            JSONObject object = jsonObject.getJSONObject("user_points");
                            String total = object.getString("total");
                            String available = object.getString("available");
                            String redeemSum = object.getString("redemption_sum");
                            // Point values are stored as strings. VoucherAdapter parses
                            // available_points with Integer.valueOf, so the new balance takes
                            // effect on the next rebind, which case 3 or 4 triggers.
                            preferences.edit().putString("total_points", total).apply();
                            preferences.edit().putString("available_points", available).apply();
                            preferences.edit().putString("redeemed_points", redeemSum).apply();
                            String status = jsonObject.getString("status");
                            String message = jsonObject.getString("message");
                            // Example: {"status":"success","message":"...","user_points":{...}}
                            // posts case 3; any other status, such as "failed", posts case 4
                            // carrying the message.
                            if (status != null && status.equalsIgnoreCase("success")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("message", message);
                                Message msg = new Message();
                                msg.setData(bundle);
                                msg.what = 3;
                                handler.sendMessage(msg);
                            }
                            else{
                                Bundle bundle = new Bundle();
                                bundle.putString("message", message);
                                Message msg = new Message();
                                msg.setData(bundle);
                                msg.what = 4;
                                handler.sendMessage(msg);
                                logBundle.putString("status", "failed");
                                logBundle.putString("response", message);
                                logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                            }
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                            handler.sendEmptyMessage(5);
                            logBundle.putString("status", "failed");
                            logBundle.putString("response", ex.getLocalizedMessage());
                            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                        }

                    } else {

                        // Fields are copied until one is missing, so a body that is not JSON
                        // leaves the bundle empty and case 6 only hides the overlay. A body with
                        // status but no message passes the status alone.
                        Bundle errorBundle = new Bundle();
                        try {
                            JSONObject jsonObject = new JSONObject(resp);
                            errorBundle.putString("status", jsonObject.getString("status"));
                            errorBundle.putString("message", jsonObject.getString("message"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        Message msg = new Message();
                        msg.setData(errorBundle);
                        msg.what = 6;
                        handler.sendMessage(msg);

                        logBundle.putString("status", "failed");
                        logBundle.putString("response", resp);
                        logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                    }
                }
            });

        }
        catch(Exception ex){
            ex.printStackTrace();
            handler.sendEmptyMessage(5);
            logBundle.putString("status", "failed");
            logBundle.putString("response", "json_construction_error");
            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
        }



    }

    /**
     * FLAG_NOT_TOUCHABLE is the same flag hideProgress clears.
     * Every request path must end in a handler case that calls hideProgress.
     */
    private void showProgress(String title, String message){

        // Block touches while the request is in progress
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.VISIBLE);

        TextView titleView = (TextView)progressCard.findViewById(R.id.textView_title);
        TextView messageView = (TextView)progressCard.findViewById(R.id.textView_message);

        titleView.setText(title);
        messageView.setText(message);

    }

    /**
     * Used by cases 4, 5 and 6 with a fixed failure title; the message is shown as passed in.
     */
    private void showErrorDialog(String message){

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.failed));
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in onCreate arrives as android.R.id.home. Finishing returns to the
        // previous screen, and super still runs for every item.
        if(item.getItemId() == android.R.id.home){
            this.finish();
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
     * The outer adapter gives one row per ItemGroup in vouchers; each row holds a title and a
     * nested two-column grid of that group's vouchers.
     */
    private class VoucherGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Context context;

        public VoucherGroupAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return vouchers == null ? 0 : vouchers.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemGroup group = vouchers.get(position);
            GroupViewHolder vh = (GroupViewHolder) holder;
            vh.titleView.setText(group.title);
            // A new VoucherAdapter on each bind means a recycled row never shows another group's
            // vouchers. The cost is that inner views are rebuilt on every bind.
            vh.vouchersList.setAdapter(new VoucherAdapter(context, group.items));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_redemption_vertical, parent, false);
            return new GroupViewHolder(v);
        }

        /**
         * The inner layout manager is set once per holder, in its constructor; only the inner
         * adapter changes on rebind.
         */
        private class GroupViewHolder extends RecyclerView.ViewHolder{
            TextView titleView;
            RecyclerView vouchersList;
            public GroupViewHolder(View itemView){
                super(itemView);
                titleView = (TextView)itemView.findViewById(R.id.textView);
                vouchersList = itemView.findViewById(R.id.recyclerView);
                vouchersList.setHasFixedSize(true);
                vouchersList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            }
        }

    }

    /**
     * The inner adapter over one group's items keeps the list reference it is given. Its redeem
     * buttons post to the activity's handler.
     */
    private class VoucherAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        Context context;
        List<GroupItem> items;
        public VoucherAdapter(Context context, List<GroupItem> items){
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_redemption_horizontal, parent, false);
            return new VoucherViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GroupItem voucher = items.get(position);
            VoucherViewHolder vh = (VoucherViewHolder)holder;
            // In this code, name is shown as the code text; the field name does not match what it
            // displays.
            vh.codeView.setText(RedemptionActivity.this.getResources().getString(R.string.voucher_code) + " " + voucher.name);
            vh.pointsView.setText(RedemptionActivity.this.getResources().getString(R.string.points_required) + " " + voucher.pointsRequired);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // The balance is read from preferences on every bind, defaulting to "0".
            // Integer.valueOf throws NumberFormatException on any stored or voucher value that is
            // not a whole number, such as "10.5".
            int availablePoints = Integer.valueOf(preferences.getString("available_points", "0"));
            int pointsRequired = Integer.valueOf(voucher.pointsRequired);
            // Example: 100 available and 120 required disables the button, while 120 required and
            // 120 available enables it, because the comparison is inclusive.
            if(pointsRequired <= availablePoints){
                vh.redeemButton.setEnabled(true);
            }
            else{
                vh.redeemButton.setEnabled(false);
            }

            // An empty image string loads the bundled placeholder; any other value is handed to
            // Glide to load as given.
            if(voucher.image.equalsIgnoreCase("")) {

                com.bumptech.glide.Glide.with(context)
                        .load(R.drawable.drawable_no_image_placeholder_2)
                        .into(vh.image);
            }
            else{

                com.bumptech.glide.Glide.with(context)
                        .load(voucher.image)
                        .into(vh.image);
            }
        }

        private class VoucherViewHolder extends RecyclerView.ViewHolder{
            ImageView image;
            TextView codeView;
            TextView pointsView;
            Button redeemButton;
            public VoucherViewHolder(View itemView) {
                super(itemView);
                image = (ImageView)itemView.findViewById(R.id.imageView);
                codeView = (TextView)itemView.findViewById(R.id.textView_voucher_code);
                pointsView = (TextView)itemView.findViewById(R.id.textView_points_required);
                redeemButton = (Button)itemView.findViewById(R.id.button_redeem);
                // The listener is set once, in the holder's constructor, and looks up the voucher
                // through items when clicked.
                redeemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, not bind time, so it follows later
                        // inserts. It is NO_POSITION (-1) during a pending layout change, and the
                        // tap is then ignored.
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        GroupItem voucher = items.get(position);
                        Bundle bundle = new Bundle();
                        bundle.putString("id", voucher.id);
                        bundle.putString("points", voucher.pointsRequired);
                        Message message = new Message();
                        message.setData(bundle);
                        message.what = 2;
                        // Posts case 2. A click only arrives while the button is enabled, that is,
                        // when the points required were at most the available balance at the last
                        // bind.
                        handler.sendMessage(message);
                    }
                });
            }
        }
    }
}
