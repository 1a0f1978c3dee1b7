/*
 * Covers redeeming points through the points tab's Redeem button. The dashboard shows a progress
 * card while it refreshes the profile, then starts RedemptionActivity, whose vouchers are grouped
 * in nested lists that redeemButton walks. The failure cases are an unreachable base url, points
 * already spent from elsewhere, and a refused token refresh.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnoren.dealioandroidapp.auth.AppPreferences;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Redeeming points for a voucher: Points' Redeem, the host's profile refresh, the vouchers. */
public class RedemptionTest extends ServerTestCase {

    /** The dashboard on its points tab, the points loaded. */
    private DashboardActivity pointsTab() throws Exception {
        signIn("demo@example.com", "secret123");
        DashboardActivity dashboard = launch(DashboardActivity.class, new Intent());
        dashboard.tabLayout.getTabAt(3).select();
        TextView available = dashboard.pointsFragment.getView().findViewById(R.id.textView_available_points);
        // Exactly 100 available points is the starting balance that decides which vouchers are
        // enabled.
        waitFor(() -> available.getText().toString().equals("100"));
        return dashboard;
    }

    /** The redeem button of a voucher: group row, then voucher within the group. */
    private static Button redeemButton(RedemptionActivity screen, int group, int voucher) {
        RecyclerView groups = screen.findViewById(R.id.recyclerView);
        // The voucher groups load asynchronously.
        waitFor(() -> groups.getChildCount() > 0);
        groups.scrollToPosition(group);
        shadowOf(Looper.getMainLooper()).idle();
        // Each group row holds its own list under the same id, so the group must be bound first,
        // which is why the scroll and idle come before the lookup.
        RecyclerView vouchers = groups.findViewHolderForAdapterPosition(group).itemView.findViewById(R.id.recyclerView);
        // getChildAt counts only children that are laid out, so the voucher index is a child index
        // among the visible vouchers.
        return vouchers.getChildAt(voucher).findViewById(R.id.button_redeem);
    }

    @Test
    public void redeemingDeductsThePointsAndShowsSuccess() throws Exception {
        DashboardActivity dashboard = pointsTab();
        dashboard.pointsFragment.getView().findViewById(R.id.button_redeem).performClick();
        // The progress card shows at once on click and is hidden again once the refresh has
        // started the next screen.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.cardView_progress).getVisibility());
        Intent next = nextStarted();
        assertEquals(RedemptionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.GONE, dashboard.findViewById(R.id.cardView_progress).getVisibility());

        RedemptionActivity screen = launch(RedemptionActivity.class, next);
        Button pulsa10 = redeemButton(screen, 0, 0);
        // With 100 points only the first voucher is enabled; the other vouchers checked are
        // disabled.
        assertTrue(pulsa10.isEnabled());
        assertFalse(redeemButton(screen, 0, 1).isEnabled());
        assertFalse(redeemButton(screen, 1, 0).isEnabled());
        assertFalse(redeemButton(screen, 2, 0).isEnabled());

        // The button is looked up again, because the rows may have been rebound since the earlier
        // lookups.
        redeemButton(screen, 0, 0).performClick();
        waitFor(() -> shownDialog() != null);
        assertEquals(context.getString(R.string.success_message), shownDialog());
        // The stored balance drops from 100 to 100 - 100 = 0.
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(context).getString("available_points", ""));
        assertFalse(redeemButton(screen, 0, 0).isEnabled());
    }

    @Test
    public void failedRefreshAndRefusedRedeemAreTold() throws Exception {
        DashboardActivity dashboard = pointsTab();
        String base = server.getBaseUrl();
        // Connections to port 1 on the loopback address are refused, so the profile refresh fails.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("base_url", "http://127.0.0.1:1/").commit();
        dashboard.pointsFragment.getView().findViewById(R.id.button_redeem).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, dashboard.findViewById(R.id.cardView_progress).getVisibility());
        // A failed refresh starts no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // the points are spent on another device while this one still shows them
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("base_url", base).commit();
        RedemptionActivity screen = launch(RedemptionActivity.class, new Intent());
        Button pulsa10 = redeemButton(screen, 0, 0);
        // Redeems voucher 301 directly on the server with the same access token, so the server's
        // balance drops to 0 while the screen still shows the button enabled.
        HttpURLConnection elsewhere = (HttpURLConnection) new URL(base + "api/vouchers/?form_action=insert_voucher&voucher_id=301&access_token="
                + new AppPreferences(context).getString("ACCESS_TOKEN", "")).openConnection();
        elsewhere.setRequestProperty("api_signature", "{}");
        assertEquals(200, elsewhere.getResponseCode());
        pulsa10.performClick();
        waitFor(() -> shownDialog() != null);
        // The click is refused with a message that gives the points needed and the balance now on
        // the server.
        assertEquals("You need 100 points to redeem Pulsa IDR 10,000; you have 0", shownDialog());

        // a refused token refresh ends the spinner on the empty list
        expireToken("unknown");
        RedemptionActivity refused = launch(RedemptionActivity.class, new Intent());
        // The failed refresh must still end the spinner and show the empty layout.
        waitFor(() -> refused.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, refused.findViewById(R.id.ll_empty).getVisibility());
    }
}
