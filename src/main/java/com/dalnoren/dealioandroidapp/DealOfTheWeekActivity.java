package com.dalnoren.dealioandroidapp;

/**
 * The deal of the week (deal type 3) in detail: a deal passed under "campaign", or, with no
 * extras, the current one of that type.
 */
public class DealOfTheWeekActivity extends CampaignActivity {

    public DealOfTheWeekActivity() {
        dealType = "3";
        titleId = R.string.deal_of_the_week;
    }
}
