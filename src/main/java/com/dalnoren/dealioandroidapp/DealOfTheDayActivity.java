package com.dalnoren.dealioandroidapp;

/**
 * The deal of the day (deal type 1) in detail: a deal passed under "campaign", or, with no
 * extras, the current one of that type.
 */
public class DealOfTheDayActivity extends CampaignActivity {

    public DealOfTheDayActivity() {
        dealType = "1";
        titleId = R.string.deal_of_the_day;
    }
}
