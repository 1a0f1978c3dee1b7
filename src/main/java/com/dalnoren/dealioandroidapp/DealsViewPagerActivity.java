package com.dalnoren.dealioandroidapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.common.reflect.TypeToken;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.Deal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Swipes through deal details, each page bound by CampaignActivity.bindDeal. The deals come as a
 * Gson list under "campaigns" {campaignList, position} (featured banners, Deals_v2_Activity), or
 * one deal is loaded by its type and id: {isFromOutsideLink, deal_id, campaign_id} from a deep link,
 * or {isFromBookmarks, campaign_id}, whose type is read from the stored bookmark. Opening a deal's
 * action sets RESULT_OK.
 */
public class DealsViewPagerActivity extends AppCompatActivity {

    Toolbar toolbar;
    ViewPager viewPager;
    DealsPagerAdapter adapter;
    ProgressBar progressBar;
    LinearLayout emptyLayout;
    List<Deal> deals = new ArrayList<>();
    String campaignId = "";
    boolean fromOutsideLink = false;

    // Message codes: 0 campaigns loaded (body under "response"), 1 loading failed.
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            progressBar.setVisibility(View.GONE);
            switch (msg.what) {
                case 0:
                    Deal deal = CampaignActivity.findDeal(msg.getData().getString("response"), campaignId);
                    if (deal != null) {
                        deals.add(deal);
                        adapter.notifyDataSetChanged();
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

    private class DealsPagerAdapter extends PagerAdapter {
        LayoutInflater inflater;

        public DealsPagerAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return deals.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.include_deal_detail, container, false);
            CampaignActivity.bindDeal(DealsViewPagerActivity.this, itemView, deals.get(position));
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deals_view_pager);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, DealsViewPagerActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", bundle);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty);
        emptyLayout.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        adapter = new DealsPagerAdapter(this);
        viewPager.setAdapter(adapter);

        CampaignActivity.setUpContainer(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("campaigns")) {
                Bundle campaigns = extras.getBundle("campaigns");
                List<Deal> campaignList = new Gson().fromJson(campaigns.getString("campaignList"), new TypeToken<List<Deal>>(){}.getType());
                deals.addAll(campaignList);
                adapter.notifyDataSetChanged();
                viewPager.setCurrentItem(campaigns.getInt("position"));
                progressBar.setVisibility(View.GONE);
            } else if (extras.containsKey("isFromBookmarks")) {
                campaignId = extras.getString("campaign_id");
                CampaignActivity.requestCampaigns(this, bookmarkedDealType(campaignId), handler);
            } else if (extras.containsKey("isFromOutsideLink")) {
                fromOutsideLink = extras.getBoolean("isFromOutsideLink");
                campaignId = extras.getString("campaign_id");
                CampaignActivity.requestCampaigns(this, extras.getString("deal_id"), handler);
            }
        }
    }

    /**
     * The deal type of a bookmarked campaign, from the deal JSON the bookmark holds
     * ({campaignId: [{"campaign": dealJson}]}); "" when it is not there.
     */
    private String bookmarkedDealType(String campaignId) {
        String bookmarks = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("bookmarks", "");
        try {
            String dealJson = new JSONObject(bookmarks).getJSONArray(campaignId).getJSONObject(0).getString("campaign");
            return new Gson().fromJson(dealJson, Deal.class).dealId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A deep-link launch has nothing of this app beneath it.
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
}
