/*
 * Holds one deal's English and Bahasa texts and images, its vendor, first action, like and share
 * counts, audience and end date, all in public fields. It can be filled by the long positional
 * constructor or by the JSON-string constructor, which walks nested objects and calls the setters.
 * Gson can also fill it through DealResponse. The static isValid checks a JSON string without
 * creating an instance. Several setters keep no value, so start date, featured, registered-only,
 * Bahasa banner and share flag are not retained on any path.
 */
package com.dalnoren.dealioandroidapp.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class Deal {

    /**
     * Taken from campaing_actions["0"].days by the JSON constructor.
     */
    public String days;
    public String action;
    public String actionLink;
    public String actionName;
    /**
     * The record's own id. dealId and dealName come from the first element of the deal_id array
     * instead.
     */
    public String id;
    public String dealId;
    public String dealName;
    public String vendor;
    /**
     * Kept as the raw JSON string, not converted to a boolean.
     */
    public String isLike;
    public String likes;
    public String shares;
    public String endDate;
    /**
     * The id from campaing_audience[0].audience_id[0], when the JSON constructor finds it.
     */
    public String audienceId;
    public String bannerEnglish;
    public String bahasaName;
    public String englishName;
    public String bahasaLs;
    public String englishLs;
    public String bahasaPortrait;
    public String englishPortrait;
    public String bahasaDescription;
    public String englishDescription;
    public String actionCompletionUrl;
    public String redemptionImage;
    public String points;
    public String rewardType;
    /**
     * These three flags stay false when the JSON lacks them.
     */
    public boolean actionCompletionStatus;
    public boolean initialAction;
    public boolean uploadEnabled;

    /**
     * isShare and startDate are accepted but not stored. bannerEnglish is not among the
     * arguments, so it stays null here.
     */
    public Deal(String id, String englishName, String englishPortrait, String englishLs, String englishDescription, String bahasaName, String bahasaPortrait, String bahasaLs, String bahasaDescription, String vendor, String action, String actionName, String actionLink, String actionCompletionUrl, boolean actionCompletionStatus, boolean initialAction, String likes, String shares, String dealId, String dealName, String isLike, String isShare, String redemptionImage, String days, String audienceId, String startDate, String endDate) {
        // points, rewardType and uploadEnabled are not parameters either, so this constructor
        // leaves them null and false.
        this.id = id;
        this.englishName = englishName;
        this.englishPortrait = englishPortrait;
        this.englishLs = englishLs;
        this.englishDescription = englishDescription;
        this.bahasaName = bahasaName;
        this.bahasaPortrait = bahasaPortrait;
        this.bahasaLs = bahasaLs;
        this.bahasaDescription = bahasaDescription;
        this.vendor = vendor;
        this.action = action;
        this.actionName = actionName;
        this.actionLink = actionLink;
        this.actionCompletionUrl = actionCompletionUrl;
        this.actionCompletionStatus = actionCompletionStatus;
        this.initialAction = initialAction;
        this.likes = likes;
        this.shares = shares;
        this.dealId = dealId;
        this.dealName = dealName;
        this.isLike = isLike;
        this.redemptionImage = redemptionImage;
        this.days = days;
        this.audienceId = audienceId;
        this.endDate = endDate;
    }

    /**
     * Leaves every field null or false. Gson's reflective creation in DealResponse.parseDeals can
     * use it.
     */
    public Deal() {
    }

    /**
     * Each key is optional and read only when present, but all reads share one try. The first
     * exception, such as an empty deal_id array or a deal_id entry without name, stops parsing and
     * keeps only the fields already set; the caller gets no signal.
     */
    public Deal(String jsonString) {
        try {
            JSONObject dealJson = new JSONObject(jsonString);

            if (dealJson.has("id")) {
                setId(dealJson.getString("id"));
            }

            if (dealJson.has("deal_id")) {
                // Only the first deal_id element is read, and getJSONObject(0) throws on an empty
                // array.
                JSONArray dealIdArray = dealJson.getJSONArray("deal_id");
                JSONObject dealIdObj = dealIdArray.getJSONObject(0);
                if (dealIdObj != null) {
                    setDealId(dealIdObj.getString("id"));
                    setDealName(dealIdObj.getString("name"));
                }
            }

            if (dealJson.has("name1")) {
                setEnglishName(dealJson.getString("name1"));
            }

            if (dealJson.has("english_potrait")) {
                setEnglishPortrait(dealJson.getString("english_potrait"));
            }

            if (dealJson.has("english_ls")) {
                setEnglishLs(dealJson.getString("english_ls"));
            }

            if (dealJson.has("description1")) {
                setEnglishDescription(dealJson.getString("description1"));
            }

            if (dealJson.has("name2")) {
                setBahasaName(dealJson.getString("name2"));
            }

            // setStartDate keeps nothing, so start_date is read but not retained.
            if (dealJson.has("start_date")) {
                setStartDate(dealJson.getString("start_date"));
            }

            if (dealJson.has("end_date")) {
                setEndDate(dealJson.getString("end_date"));
            }

            if (dealJson.has("bahasa_potrait")) {
                setBahasaPortrait(dealJson.getString("bahasa_potrait"));
            }

            if (dealJson.has("bahasa_ls")) {
                setBahasaLs(dealJson.getString("bahasa_ls"));
            }

            if (dealJson.has("description2")) {
                setBahasaDescription(dealJson.getString("description2"));
            }

            if (dealJson.has("vendor")) {
                setVendor(dealJson.getString("vendor"));
            }

            if (dealJson.has("redemption_image")) {
                setRedemptionImage(dealJson.getString("redemption_image"));
            }

            if (dealJson.has("points")) {
                setPoints(dealJson.getString("points"));
            }

            if (dealJson.has("reward_type")) {
                setRewardType(dealJson.getString("reward_type"));
            }

            // A non-boolean upload_enabled value throws and ends the parse here.
            if (dealJson.has("upload_enabled")) {
                setUploadEnabled(dealJson.getBoolean("upload_enabled"));
            }

            // featured, registered_only and banner_bahasa reach setters that keep nothing.
            if (dealJson.has("featured")) {
                setFeatured(dealJson.getString("featured"));
            }

            if (dealJson.has("registered_only")) {
                setRegisteredOnly(dealJson.getString("registered_only"));
            }

            if (dealJson.has("banner_english")) {
                setBannerEnglish(dealJson.getString("banner_english"));
            }

            if (dealJson.has("banner_bahasa")) {
                setBannerBahasa(dealJson.getString("banner_bahasa"));
            }

            // campaing_actions is an object. The completion URL and status, the initial flag and
            // the counters sit at its top level, while the first action's days, action, link and
            // name sit under the key "0".
            if (dealJson.has("campaing_actions")) {
                JSONObject campaingActionObj = dealJson.getJSONObject("campaing_actions");

                if (campaingActionObj.has("action_completion_url")) {
                    setActionCompletionUrl(campaingActionObj.getString("action_completion_url"));
                }

                if (campaingActionObj.has("action_completion_status")) {
                    setActionCompletionStatus(campaingActionObj.getBoolean("action_completion_status"));
                }

                if (campaingActionObj.has("initial_action")) {
                    setInitialAction(campaingActionObj.getBoolean("initial_action"));
                }

                if (campaingActionObj.has("0")) {
                    JSONObject campaingActionDataObj = campaingActionObj.getJSONObject("0");
                    if (campaingActionDataObj.has("days")) {
                        setDays(campaingActionDataObj.getString("days"));
                    }

                    if (campaingActionDataObj.has("action")) {
                        setAction(campaingActionDataObj.getString("action"));
                    }

                    if (campaingActionDataObj.has("action_link")) {
                        setActionLink(campaingActionDataObj.getString("action_link"));
                    }

                    if (campaingActionDataObj.has("action_name")) {
                        setActionName(campaingActionDataObj.getString("action_name"));
                    }
                }

                if (campaingActionObj.has("likes")) {
                    setLikes(campaingActionObj.getString("likes"));
                }

                if (campaingActionObj.has("shares")) {
                    setShares(campaingActionObj.getString("shares"));
                }

                if (campaingActionObj.has("is_like")) {
                    setIsLike(campaingActionObj.getString("is_like"));
                }

                if (campaingActionObj.has("is_share")) {
                    setIsShare(campaingActionObj.getString("is_share"));
                }
            }

            // Walks campaing_audience[0].audience_id[0].id; either array being empty throws and
            // ends the parse.
            if (dealJson.has("campaing_audience")) {
                JSONArray campaingAudienceArray = dealJson.getJSONArray("campaing_audience");
                JSONObject campaingAudienceObj = campaingAudienceArray.getJSONObject(0);

                if (campaingAudienceObj != null && campaingAudienceObj.has("audience_id")) {
                    JSONArray audienceIdArray = campaingAudienceObj.getJSONArray("audience_id");
                    JSONObject audienceIdObj = audienceIdArray.getJSONObject(0);
                    if (audienceIdObj != null && audienceIdObj.has("id")) {
                        setAudienceId(audienceIdObj.getString("id"));
                    }
                }
            }

        } catch (Exception e) {
            // Errors are only logged, and the object stays partly filled.
            e.printStackTrace();
        }
    }

    public void setIsShare(String s) {

    }

    // True only when the JSON has a non-empty deal id and a non-empty first action.
    public static boolean isValid(String jsonString) {
        boolean result = false;
        try {
            JSONObject dealJson = new JSONObject(jsonString);
            // Any missing key, wrong type or empty array along this path throws, and the catch
            // leaves result false.
            String dealId = dealJson.getJSONArray("deal_id")
                    .getJSONObject(0)
                    .getString("id");
            // Only the exact empty string is rejected, so an id of spaces passes.
            if (dealId.equalsIgnoreCase("")) {
                return false;
            }

            // Only the action under key "0" is checked, so a deal whose actions use other keys
            // fails.
            JSONObject campaingActionObj = dealJson.getJSONObject("campaing_actions");
            String actionValue = campaingActionObj.getJSONObject("0")
                    .getString("action");
            if (actionValue.equalsIgnoreCase("")) {
                return false;
            }

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public void setShares(String shares) {
        this.shares = shares;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setActionLink(String actionLink) {
        this.actionLink = actionLink;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getDealId() {
        return dealId;
    }

    public String getEnglishName() {
        return englishName;
    }

    public String getBahasaName() {
        return bahasaName;
    }

    public boolean isActionCompletionStatus() {
        return actionCompletionStatus;
    }

    public void setBahasaLs(String bahasaLs) {
        this.bahasaLs = bahasaLs;
    }

    public boolean isInitialAction() {
        return initialAction;
    }

    public void setBahasaPortrait(String bahasaPortrait) {
        this.bahasaPortrait = bahasaPortrait;
    }

    public void setBannerBahasa(String bannerBahasa) {
    }

    public void setBannerEnglish(String bannerEnglish) {
        this.bannerEnglish = bannerEnglish;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public void setDealId(String dealId) {
        this.dealId = dealId;
    }

    public void setDealName(String dealName) {
        this.dealName = dealName;
    }

    public void setEnglishDescription(String englishDescription) {
        this.englishDescription = englishDescription;
    }

    public void setBahasaDescription(String bahasaDescription) {
        this.bahasaDescription = bahasaDescription;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setEnglishLs(String englishLs) {
        this.englishLs = englishLs;
    }

    public void setEnglishPortrait(String englishPortrait) {
        this.englishPortrait = englishPortrait;
    }

    public void setFeatured(String featured) {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsLike(String isLike) {
        this.isLike = isLike;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public void setBahasaName(String bahasaName) {
        this.bahasaName = bahasaName;
    }

    public void setRedemptionImage(String redemptionImage) {
        this.redemptionImage = redemptionImage;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public void setRewardType(String rewardType) {
        this.rewardType = rewardType;
    }

    public void setUploadEnabled(boolean uploadEnabled) {
        this.uploadEnabled = uploadEnabled;
    }

    public void setRegisteredOnly(String registeredOnly) {
    }

    public void setActionCompletionUrl(String actionCompletionUrl) {
        this.actionCompletionUrl = actionCompletionUrl;
    }

    public void setInitialAction(boolean initialAction) {
        this.initialAction = initialAction;
    }

    public void setActionCompletionStatus(boolean actionCompletionStatus) {
        this.actionCompletionStatus = actionCompletionStatus;
    }

    public void setStartDate(String startDate) {
    }

    public void setAudienceId(String audienceId) {
        this.audienceId = audienceId;
    }
}
