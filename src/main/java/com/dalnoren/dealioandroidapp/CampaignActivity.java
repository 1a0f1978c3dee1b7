package com.dalnoren.dealioandroidapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.Deal;
import com.dalnoren.dealioandroidapp.auth.AppPreferences;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.network.client.ApiRequest;
import com.dalnoren.dealioandroidapp.profile.User;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one deal in detail: its landscape image, name and description in the stored language, its
 * points, its end date and whether it has expired, a bookmark toggle and a button that opens the
 * deal's action.
 * The deal comes as Gson JSON under "campaign" → "campaign_string" (the deal lists), or is loaded
 * by its deal type and id ("isFromOutsideLink", "deal_id", "campaign_id", sent by SignInActivity).
 * DealOfTheDay/Week/MonthActivity extend it with their deal type: started without extras they load
 * that type's campaigns and show the current one. DealsViewPagerActivity extends it too, showing
 * its deals as pages.
 */
public class CampaignActivity extends AppCompatActivity {

    Toolbar toolbar;
    View dealView;
    ProgressBar progressBar;
    LinearLayout emptyLayout;

    /**
     * The deal type ("did") loaded when the screen is started without extras, the toolbar title
     * and the layout; the DealOfThe* screens and DealsViewPagerActivity set their own.
     */
    String dealType = "";
    int titleId = R.string.app_name;
    int layoutId = R.layout.activity_campaign;

    /**
     * The campaign to pick from the loaded list; null picks the current one.
     */
    String campaignId = null;
    boolean fromOutsideLink = false;

    // Message codes: 0 campaigns loaded (body under "response"), 1 loading failed.
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            progressBar.setVisibility(View.GONE);
            switch (msg.what) {
                case 0:
                    Deal deal = findDeal(msg.getData().getString("response"), campaignId);
                    if (deal != null) {
                        showDeal(deal);
                    } else {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    emptyLayout.setVisibility(View.VISIBLE);
                    break;
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, getClass().getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", bundle);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(titleId);

        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty);
        emptyLayout.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        setUpContainer(this);

        showDeals(getIntent().getExtras());
    }

    /**
     * Sets up the deal view and shows the deal the extras give, or loads it; DealsViewPagerActivity
     * sets up its pages instead.
     */
    void showDeals(Bundle extras) {
        dealView = findViewById(R.id.scrollView_deal);
        dealView.setVisibility(View.GONE);
        if (extras != null && extras.containsKey("campaign")) {
            String campaignString = extras.getBundle("campaign").getString("campaign_string");
            progressBar.setVisibility(View.GONE);
            showDeal(new Gson().fromJson(campaignString, Deal.class));
        } else if (extras != null && extras.containsKey("isFromOutsideLink")) {
            fromOutsideLink = extras.getBoolean("isFromOutsideLink");
            campaignId = extras.getString("campaign_id");
            requestCampaigns(this, extras.getString("deal_id"), handler);
        } else {
            requestCampaigns(this, dealType, handler);
        }
    }

    /**
     * Shows a given or loaded deal; DealsViewPagerActivity adds it as a page.
     */
    void showDeal(Deal deal) {
        bindDeal(this, dealView, deal);
        dealView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A screen opened from a link (a deep link, or sign-in after one) may have nothing of
            // this app beneath it.
            if (fromOutsideLink) {
                startActivity(new Intent(this, DashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open invite; only then does it leave the screen.
        if (fromOutsideLink && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            startActivity(new Intent(this, DashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        super.onBackPressed();
    }

    /**
     * Fills a view inflated from include_deal_detail with the deal. The language "in" picks the
     * Bahasa name, description and image; anything else the English ones. The reward shows when
     * the deal has one. An expired deal keeps its bookmark but its action can no longer be
     * started.
     */
    static void bindDeal(final AppCompatActivity activity, View view, final Deal deal) {
        ImageView image = (ImageView) view.findViewById(R.id.imageView);
        TextView nameText = (TextView) view.findViewById(R.id.textView_name);
        TextView descriptionText = (TextView) view.findViewById(R.id.textView_description);
        TextView pointsText = (TextView) view.findViewById(R.id.textView_points);
        TextView endDateText = (TextView) view.findViewById(R.id.textView_end_date);
        TextView expiredText = (TextView) view.findViewById(R.id.textView_expired);
        Button actionButton = (Button) view.findViewById(R.id.button_action);
        final Button bookmarkButton = (Button) view.findViewById(R.id.button_bookmark);

        AppPreferences prefs = new AppPreferences(activity.getApplicationContext());
        String url;
        if (prefs.getString("device_language", "en").equalsIgnoreCase("in")) {
            nameText.setText(deal.bahasaName);
            descriptionText.setText(deal.bahasaDescription);
            url = deal.bahasaLs;
        } else {
            nameText.setText(deal.englishName);
            descriptionText.setText(deal.englishDescription);
            url = deal.englishLs;
        }
        Glide.with(activity).load(url).into(image);

        // the reward's word as the points history has it
        int rewardWord = "points".equalsIgnoreCase(deal.rewardType) ? R.string.points : R.string.sweepstake_entries;
        pointsText.setText(activity.getResources().getString(R.string.deal_detail_points, activity.getResources().getString(rewardWord), deal.points));
        pointsText.setVisibility(deal.points == null ? View.GONE : View.VISIBLE);
        endDateText.setText(activity.getResources().getString(R.string.deal_detail_expires, AppUtils.formatDate(deal.endDate)));
        boolean expired = AppUtils.isExpired(deal.endDate);
        expiredText.setVisibility(expired ? View.VISIBLE : View.GONE);

        actionButton.setText(actionLabel(activity, deal));
        actionButton.setEnabled(!expired);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAction(activity, deal);
            }
        });

        // The bookmark stores the whole deal as Gson JSON, which BookmarksFragment reads back.
        bookmarkButton.setText(AppUtils.isBookmarked(activity, deal.id) ? R.string.deal_detail_bookmarked : R.string.deal_detail_bookmark);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.toggleBookmark(activity, deal.id, new Gson().toJson(deal));
                bookmarkButton.setText(AppUtils.isBookmarked(activity, deal.id) ? R.string.deal_detail_bookmarked : R.string.deal_detail_bookmark);
            }
        });
    }

    /**
     * The action button's text: the label of the deal's action, or the server's action name for
     * an action without one.
     */
    private static String actionLabel(Context context, Deal deal) {
        if (deal.action.equalsIgnoreCase("1")) {
            return context.getResources().getString(R.string.survey_action);
        } else if (deal.action.equalsIgnoreCase("2")) {
            return context.getResources().getString(R.string.hot_deals_action);
        } else if (deal.action.equalsIgnoreCase("3")) {
            return context.getResources().getString(R.string.invite_action);
        } else if (deal.action.equalsIgnoreCase("4")) {
            return context.getResources().getString(R.string.video_action);
        } else if (deal.action.equalsIgnoreCase("5")) {
            return context.getResources().getString(R.string.best_deals_action);
        } else if (deal.action.equalsIgnoreCase("6")) {
            return context.getResources().getString(R.string.install_action);
        }
        return deal.actionName;
    }

    /**
     * Opens the screen of the deal's action with the extras those screens read: "deal_id" (the
     * deal type) and "campaign" (the deal as Gson JSON). A guest signs in first and comes back to
     * the deal through CampaignActivity. Opening an action sets RESULT_OK, which Deals_v2_Activity
     * waits for to close itself.
     */
    static void openAction(AppCompatActivity activity, Deal deal) {
        if (!User.getInstance().isUserLoggedIn()) {
            activity.startActivity(new Intent(activity, SignInActivity.class)
                    .putExtra("isFromOutsideLink", true)
                    .putExtra("deal_id", deal.dealId)
                    .putExtra("campaign_id", deal.id));
            return;
        }

        String campaignJson = new Gson().toJson(deal);
        Intent intent = null;
        if (deal.action.equalsIgnoreCase("1") || deal.action.equalsIgnoreCase("5")) {
            // Survey and web deals
            intent = new Intent(activity, WebViewActivity.class);
        } else if (deal.action.equalsIgnoreCase("4")) {
            // Watch
            intent = new Intent(activity, VideoActivity.class);
        } else if (deal.action.equalsIgnoreCase("2")) {
            // Hot deals
            intent = new Intent(activity, MapsActivity.class).putExtra("from", "campaign");
        } else if (deal.action.equalsIgnoreCase("3")) {
            // Invite friends
            showInvite(activity, campaignJson);
            activity.setResult(Activity.RESULT_OK);
        } else if (deal.action.equalsIgnoreCase("6")) {
            // Install
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deal.actionLink)));
            activity.setResult(Activity.RESULT_OK);
        }

        if (intent != null) {
            activity.startActivity(intent
                    .putExtra("deal_id", deal.dealId)
                    .putExtra("campaign", campaignJson));
            activity.setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Shows InviteFragment with the deal as its "campaign" argument in the screen's container, over
     * the deal; back closes it again.
     */
    private static void showInvite(AppCompatActivity activity, String campaignJson) {
        InviteFragment inviteFragment = new InviteFragment();
        Bundle arguments = new Bundle();
        arguments.putString("campaign", campaignJson);
        inviteFragment.setArguments(arguments);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, inviteFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The container (layout id container) is shown while a fragment is on the back stack.
     */
    static void setUpContainer(final AppCompatActivity activity) {
        final View container = activity.findViewById(R.id.container);
        activity.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    container.setVisibility(View.VISIBLE);
                } else {
                    container.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Loads the campaigns of a deal type, with a fresh token for a signed-in user and the literal
     * token "no" for a guest. The handler gets message 0 with the body under "response", or 1.
     */
    static void requestCampaigns(final Context context, final String did, final Handler handler) {
        if (User.getInstance().isUserLoggedIn()) {
            TokenManager.getInstance(context.getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                @Override
                public void onSuccess(TokenData tokenData) {
                    loadCampaigns(context, tokenData.getAccessToken(), did, handler);
                }

                @Override
                public void onFailure(String error) {
                    handler.sendEmptyMessage(1);
                }
            });
        } else {
            loadCampaigns(context, "no", did, handler);
        }
    }

    private static void loadCampaigns(Context context, String accessToken, String did, final Handler handler) {
        String url = DealIOApp.getBaseUrl() + "api/campaign/?access_token=" + accessToken
                + "&form_action=api&did=" + did + "&referral_code=" + Uri.encode(User.getInstance().getReferral_code())
                + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&app=1";

        Bundle request = new Bundle();
        request.putString("method", "get");
        request.putString("url", url);
        ApiRequest.send(context.getApplicationContext(), request, true, null, null, new ApiRequest.ResponseCallback() {
            @Override
            public void onSuccess(Bundle data) {
                Bundle bundle = new Bundle();
                bundle.putString("response", data.getString("response"));
                Message msg = new Message();
                msg.setData(bundle);
                msg.what = 0;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(Bundle data) {
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onError(Bundle data) {
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * Picks from a campaign list the valid deal with the given id, or with a null id the first
     * one that has not expired (the current deal of its type). Null when there is none.
     */
    static Deal findDeal(String response, String campaignId) {
        try {
            JSONArray campaignsArr = new JSONArray(response);
            for (int i = 0; i < campaignsArr.length(); i++) {
                JSONObject campaignObj = campaignsArr.getJSONObject(i);
                if (Deal.isValid(campaignObj.toString())) {
                    Deal deal = new Deal(campaignObj.toString());
                    if (campaignId != null ? deal.id.equalsIgnoreCase(campaignId) : !AppUtils.isExpired(deal.endDate)) {
                        return deal;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
