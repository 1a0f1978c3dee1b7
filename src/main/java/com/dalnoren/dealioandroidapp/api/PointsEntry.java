package com.dalnoren.dealioandroidapp.api;

import java.util.Date;

/**
 * One row of the points history: an earning (isReferral "0" to "3") or a redemption ("99").
 * The campaign is named by its English name; the Bahasa name, referral code and date text are
 * dropped.
 */
public class PointsEntry {

    public String month;
    public String reward;
    public String rewardType;
    public String audienceRewardType;
    public String audienceReward;
    public String isReferral;
    public String campaignName;
    public String campaignAction;
    public String articleName;
    public Date dateAdded;
    public String pointsRedeemed;
    public String voucherCode;

    public PointsEntry(String month, String reward, String rewardType, String audienceRewardType, String audienceReward,
                       String isReferral, String name1, String name2, String actionName, String learnName,
                       String referralCode, String dateString, Date dateAdded, String pointsRedeemed,
                       String name, String code) {
        this.month = month;
        this.reward = reward;
        this.rewardType = rewardType;
        this.audienceRewardType = audienceRewardType;
        this.audienceReward = audienceReward;
        this.isReferral = isReferral;
        this.campaignName = name1;
        this.campaignAction = actionName;
        this.articleName = learnName;
        this.dateAdded = dateAdded;
        this.pointsRedeemed = pointsRedeemed;
        this.voucherCode = code;
    }
}
