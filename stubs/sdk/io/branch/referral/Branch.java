/*
 * Stand-in for the Branch SDK's io.branch.referral.Branch (deep-link sessions). The Branch service
 * can't be had here: initSession hands the listener the query parameters of the link the activity
 * was opened with (the dealio://open?look_at=..&nav_to=.. links BranchUniversalObject builds),
 * read straight from the intent's data. No host is called.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Branch {

    private static Branch instance;

    private Branch() {
    }

    /**
     * Creates the instance; the Application calls this once, as with the real SDK.
     */
    public static Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /**
     * The instance made by getAutoInstance, or null before it.
     */
    public static Branch getInstance() {
        return instance;
    }

    /**
     * Answers on the main thread, after the caller returns, as the real session does. The params
     * object is empty when there is no link data or it has no query.
     */
    public void initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        Map<String, String> params = new LinkedHashMap<>();
        if (data != null && data.isHierarchical()) {
            for (String name : data.getQueryParameterNames()) {
                params.put(name, data.getQueryParameter(name));
            }
        }
        final JSONObject referringParams = new JSONObject(params);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitFinished(referringParams, null);
            }
        });
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }
}
