package com.dalnoren.dealioandroidapp;

/**
 * The deal of the month (deal type 2) in detail: a deal passed under "campaign", or, with no
 * extras, the current one of that type.
 */
public class DealOfTheMonthActivity extends CampaignActivity {

    public DealOfTheMonthActivity() {
        dealType = "2";
        titleId = R.string.deal_of_the_month;
    }
}
