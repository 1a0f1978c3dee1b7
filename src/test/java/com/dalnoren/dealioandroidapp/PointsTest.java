/*
 * Signs in the demo account, opens the dashboard's points tab (index 3) and waits until the totals
 * and the six history rows have arrived from the server. It then checks that the totals were also
 * stored in the default preferences and shown on the home tab. Finally it reads each history row
 * through row() to check the newest-first order and that a month header shows only on the first
 * row of each month.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/** The dashboard's points tab: the totals and the history by month. */
public class PointsTest extends ServerTestCase {

    /** The texts of a history row: month (when its header shows), name, action, bonus, reward. */
    private static String row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the list is scrolled there and the main looper idled first to let the layout pass bind
        // the row.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        StringBuilder texts = new StringBuilder();
        int[] ids = {R.id.textView_month, R.id.textView_campaign_name, R.id.textView_campaign_action,
                R.id.textView_campaign_bonus, R.id.textView_reward, R.id.textView_reward_type};
        for (int id : ids) {
            TextView text = row.findViewById(id);
            // A hidden view adds an empty field, so every row gives six fields, each ended by a
            // '|'. The month also counts as shown when its header layout is VISIBLE, even where
            // isShown reports it hidden.
            boolean shown = text.isShown() || (id == R.id.textView_month && row.findViewById(R.id.ll_header).getVisibility() == View.VISIBLE);
            texts.append(shown ? text.getText() : "").append('|');
        }
        return texts.toString();
    }

    @Test
    public void pointsShowTotalsAndHistoryNewestFirst() throws Exception {
        signIn("demo@example.com", "secret123");
        DashboardActivity dashboard = launch(DashboardActivity.class, new Intent());
        dashboard.tabLayout.getTabAt(3).select();
        View tab = dashboard.pointsFragment.getView();
        RecyclerView history = tab.findViewById(R.id.recyclerView);
        TextView total = tab.findViewById(R.id.textView_total_points);
        // The history and the totals arrive separately, so the test waits for both; waitFor fails
        // the test after 15 seconds.
        waitFor(() -> history.getAdapter().getItemCount() == 6 && total.getText().toString().equals("200"));

        assertEquals("100", ((TextView) tab.findViewById(R.id.textView_available_points)).getText().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preferences hold strings, and the totals add up: 200 total = 100 available + 100
        // redeemed.
        assertEquals("200", prefs.getString("total_points", ""));
        assertEquals("100", prefs.getString("available_points", ""));
        assertEquals("100", prefs.getString("redeemed_points", ""));
        // The home tab shows the available points (100), not the total (200).
        assertEquals("100", ((TextView) dashboard.homeFragment.getView().findViewById(R.id.textView_points)).getText().toString());

        // a redemption heads its month
        assertEquals("November 2026|Redeemed|Voucher code: PULSA10-00001||-100|Points|", row(history, 0));
        // An empty first field means the row has no header and belongs to the month shown above
        // it.
        assertEquals("|Shopping spree of the month|Survey||1|Sweepstake entries|", row(history, 1));
        assertEquals("|Referral bonus|||100|Points|", row(history, 2));
        assertEquals("October 2026|Saving on groceries|Read an article||10|Points|", row(history, 3));
        assertEquals("|Toast lovers club|Hot Deal|Bonus: 10 Points|40|Points|", row(history, 4));
        assertEquals("September 2026|Sign up bonus|||50|Points|", row(history, 5));
    }
}
