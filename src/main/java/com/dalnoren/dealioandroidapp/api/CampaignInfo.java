/*
 * Parses a campaign JSON string into public string fields. It copies each recognised key only when
 * the key is present, so absent keys leave their fields null. Every value is read with getString,
 * so numbers and flags arrive as text. The avatar, campaign_name2, start_date and is_share keys
 * are passed to setters that store nothing, so those values cannot be read back.
 */
package com.dalnoren.dealioandroidapp.api;

import org.json.JSONObject;

public class CampaignInfo {
    public String id;
    public String notifyMessage;
    /**
     * Raw is_like text from the server; no boolean conversion happens here.
     */
    public String isLike;
    public String campaignName1;
    public String firstName;
    public String lastName;
    public String winnerImage;
    public String shares;
    /**
     * Kept as text, like shares; a caller that needs a count must parse it.
     */
    public String likes;
    /**
     * Raw end_date string, stored without date parsing; this class has no getter for it.
     */
    public String endDate;

    /**
     * Malformed JSON or a failing getString is caught and printed, so construction always
     * completes. Fields assigned before the failure keep their values, and the ones after it stay
     * null. Example: if "likes" cannot be read, id, winnerImage and likes-onward fields depend on
     * order: id and winnerImage are set, while shares, names and the rest stay null.
     */
    public CampaignInfo(String json) {
        try {
            JSONObject object = new JSONObject(json);
            if (object.has("id"))
                setId(object.getString("id"));

            if (object.has("winner_image"))
                setWinnerImage(object.getString("winner_image"));
            if (object.has("likes"))
                setLikes(object.getString("likes"));
            if (object.has("shares"))
                setShares(object.getString("shares"));
            if (object.has("firstname"))
                setFirstName(object.getString("firstname"));
            if (object.has("lastname"))
                setLastName(object.getString("lastname"));
            if (object.has("avatar"))
                setAvatar(object.getString("avatar"));
            if (object.has("campaign_name1"))
                setCampaignName1(object.getString("campaign_name1"));
            if (object.has("campaign_name2"))
                setCampaignName2(object.getString("campaign_name2"));

            if (object.has("start_date"))
                setStartDate(object.getString("start_date"));
            if (object.has("end_date"))
                setEndDate(object.getString("end_date"));

            if (object.has("is_share"))
                setIsShare(object.getString("is_share"));
            if (object.has("is_like"))
                setIsLike(object.getString("is_like"));
            if (object.has("notify_message"))
                setNotifyMessage(object.getString("notify_message"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getCampaignName1() {
        return campaignName1;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getId() {
        return id;
    }

    public void setAvatar(String avatar) {
    }

    public void setCampaignName1(String campaignName1) {
        this.campaignName1 = campaignName1;
    }

    public void setCampaignName2(String name) {
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsLike(String isLike) {
        this.isLike = isLike;
    }

    public void setIsShare(String isShare) {
    }

    public void setStartDate(String startDate) {

    }

    public String getShares() {
        return shares;
    }

    public String getWinnerImage() {
        return winnerImage;
    }

    public void setWinnerImage(String winnerImage) {
        this.winnerImage = winnerImage;
    }

    public String getIsLike() {
        return isLike;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLikes() {
        return likes;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public void setNotifyMessage(String notifyMessage) {
        this.notifyMessage = notifyMessage;
    }

    public void setShares(String shares) {
        this.shares = shares;
    }

    public String getNotifyMessage() {
        return notifyMessage;
    }
}
