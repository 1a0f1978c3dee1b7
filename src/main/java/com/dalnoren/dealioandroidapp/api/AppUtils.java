/*
 * Static helpers for signed requests, bookmarks and dates. The three request builders put an
 * email, a UTC timestamp and the ip_address preference (plus a phone number in two of them) into a
 * JSON object. They encrypt its text with AesCrypto and wrap the result as {"signature": payload}.
 * Bookmarks live as one JSON object string under the "bookmarks" key of the default
 * SharedPreferences, mapping each deal id to a one-element array holding {"campaign": name}.
 * toggleBookmark reads that string and then calls isBookmarked, removeBookmark or saveBookmark,
 * which read or rewrite the whole string. The date helpers parse yyyy-MM-dd strings.
 */
package com.dalnoren.dealioandroidapp.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dalnoren.dealioandroidapp.auth.AesCrypto;
import com.dalnoren.dealioandroidapp.profile.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Returns the JSON text of the signature wrapper, or an empty string when building or
     * encrypting throws, so callers must treat "" as a failed build.
     */
    public static String buildSignedRequest(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // An unset ip_address preference gives an empty string, which is still sent as the
        // ip_address field.
        String customIp = prefs.getString("ip_address", "");

        String apiPayload = "";
        try {
            JSONObject apiRequest = new JSONObject();
            apiRequest.put("email", User.getInstance().getEmail());
            // dt is read at call time, so the encrypted payload depends on the moment of the call
            // as well as on the user.
            apiRequest.put("dt", ApiUtils.getUtcTimestamp());
            apiRequest.put("ip_address", customIp);
            AesCrypto aesCrypto = AesCrypto.encrypt(apiRequest.toString());
            apiPayload = aesCrypto.getPayload();

            JSONObject signatureObj = new JSONObject();
            signatureObj.put("signature", apiPayload);

            return signatureObj.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Same steps as buildSignedRequest with a phone_number field added to the encrypted object.
     */
    public static String buildSignedPhoneRequest(Context context, String phoneNumber) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String customIp = prefs.getString("ip_address", "");

        String apiPayload = "";
        try {
            JSONObject apiRequest = new JSONObject();
            apiRequest.put("email", User.getInstance().getEmail());
            apiRequest.put("dt", ApiUtils.getUtcTimestamp());
            apiRequest.put("ip_address", customIp);
            apiRequest.put("phone_number", phoneNumber);
            AesCrypto aesCrypto = AesCrypto.encrypt(apiRequest.toString());
            apiPayload = aesCrypto.getPayload();

            JSONObject signatureObj = new JSONObject();
            signatureObj.put("signature", apiPayload);

            return signatureObj.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Uses the given email instead of the current User's, and adds phone_number only when it is
     * non-null.
     */
    public static String buildSignedContactRequest(Context context, String email, String phoneNumber) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String customIp = prefs.getString("ip_address", "");

        String apiPayload = "";
        try {
            JSONObject apiRequest = new JSONObject();
            apiRequest.put("email", email);
            apiRequest.put("dt", ApiUtils.getUtcTimestamp());
            apiRequest.put("ip_address", customIp);
            if (phoneNumber != null) {
                apiRequest.put("phone_number", phoneNumber);
            }
            AesCrypto aesCrypto = AesCrypto.encrypt(apiRequest.toString());
            apiPayload = aesCrypto.getPayload();

            JSONObject signatureObj = new JSONObject();
            signatureObj.put("signature", apiPayload);

            return signatureObj.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Compares calendar days only: today is formatted and parsed back, which drops its time of
     * day, and an end date equal to today is not expired. Any parse failure, including a null
     * endDate, counts as expired.
     */
    public static boolean isExpired(String endDate) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String today = sdf.format(new Date());
            Date todayDate = sdf.parse(today);
            Date endDateDate = sdf.parse(endDate);
            if (todayDate.after(endDateDate)) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

        return false;
    }

    /**
     * An empty stored string and stored JSON that fails to parse both give false. isNull is true
     * when the deal id key is absent or mapped to JSON null.
     */
    public static boolean isBookmarked(Context context, String dealId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String storedBookmarksJson = prefs.getString("bookmarks", "");
        if (storedBookmarksJson.equalsIgnoreCase("")) {
            return false;
        } else {

            try {
                JSONObject bookmarksJson = new JSONObject(storedBookmarksJson);
                return !bookmarksJson.isNull(dealId);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Rewrites the whole stored object without dealId, so removing an absent id still writes and
     * shows the toast. An empty stored string fails to parse, so nothing is written and no toast
     * appears.
     */
    public static void removeBookmark(Context context, String dealId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String storedBookmarksJson = prefs.getString("bookmarks", "");

        try {
            JSONObject bookmarksJson = new JSONObject(storedBookmarksJson);
            bookmarksJson.remove(dealId);

            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs.edit()
                    .putString("bookmarks", bookmarksJson.toString())
                    .apply();

            Toast.makeText(context, "Removed from Bookmarks", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * existingBookmarks is parsed only when isNew is false, so callers pass the string they just
     * read. The deal's entry is replaced, not appended, so each deal id maps to a single campaign
     * object.
     */
    public static void saveBookmark(Context context, String dealId, String dealName, boolean isNew, String existingBookmarks) {
        try {
            JSONObject bookmarksJson;
            if (isNew) {
                bookmarksJson = new JSONObject();
            } else {
                bookmarksJson = new JSONObject(existingBookmarks);
            }

            JSONArray campaignsJson = new JSONArray();
            JSONObject campaignJson = new JSONObject();
            campaignJson.put("campaign", dealName);

            campaignsJson.put(campaignJson);
            bookmarksJson.put(dealId, campaignsJson);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            prefs.edit()
                    .putString("bookmarks", bookmarksJson.toString())
                    .apply();

            Toast.makeText(context, "Saved to Bookmarks", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param dealId ID of the deal to be toggled
     */
    public static void toggleBookmark(Context context, String dealId, String dealName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String storedBookmarksJson = prefs.getString("bookmarks", "");
        boolean isNew = storedBookmarksJson.equalsIgnoreCase("");

        if (isNew) {
            saveBookmark(context, dealId, dealName, true, storedBookmarksJson);
        } else {
            // isBookmarked reads the preference again instead of reusing storedBookmarksJson.
            if (isBookmarked(context, dealId)) {
                removeBookmark(context, dealId);
            } else {
                saveBookmark(context, dealId, dealName, false, storedBookmarksJson);
            }
        }
    }

    /**
     * Turns a yyyy-MM-dd string into day, short month name and year in the default locale, and
     * returns the input unchanged when it cannot be parsed.
     */
    public static String formatDate(String dateString) {

        try {
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = originalFormat.parse(dateString);

            SimpleDateFormat newFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

            return newFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dateString;
    }
}
