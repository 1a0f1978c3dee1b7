package com.dalnoren.dealioandroidapp;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.Deal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Swipes through deal details, each page bound by CampaignActivity.bindDeal; the rest of the
 * screen (toolbar, loading, the invite container, up and back) is CampaignActivity's. The deals
 * come as a Gson list under "campaigns" {campaignList, position} (featured banners,
 * Deals_v2_Activity), or one deal is loaded by its type and id: {isFromOutsideLink, deal_id,
 * campaign_id} from a deep link, or {isFromBookmarks, campaign_id}, whose type is read from the
 * stored bookmark. Opening a deal's action sets RESULT_OK.
 */
public class DealsViewPagerActivity extends CampaignActivity {

    ViewPager viewPager;
    DealsPagerAdapter adapter;
    List<Deal> deals = new ArrayList<>();

    public DealsViewPagerActivity() {
        layoutId = R.layout.activity_deals_view_pager;
    }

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
    void showDeals(Bundle extras) {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        adapter = new DealsPagerAdapter(this);
        viewPager.setAdapter(adapter);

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

    @Override
    void showDeal(Deal deal) {
        deals.add(deal);
        adapter.notifyDataSetChanged();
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
}
