/*
 * Checks the screens that list one type of deal. Each test launches a list screen, waits until its
 * rows arrive from the test server, then reads row texts or clicks rows and checks the intent they
 * start. The static helpers shownList, row and text are shared with DealDetailTest and
 * DealSectionsTest, which rely on the same waiting and layout rules.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnoren.dealioandroidapp.auth.AppPreferences;

import org.junit.Test;

/** Deals of a type: DealsActivity, LoyaltyActivity, EarnActivity and WinActivity. */
public class DealListsTest extends ServerTestCase {

    @Test
    public void guestBrowsesTodaysDealsAndOpensOne() {
        DealsActivity deals = launch(DealsActivity.class, new Intent());
        RecyclerView list = shownList(deals);
        // did 1: two running deals and an expired one
        assertEquals(3, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals("Half-price latte", text(row, R.id.textView));
        // The like and share counts are shown as plain text.
        assertEquals("13", text(row, R.id.textView_likes_count));
        assertEquals("4", text(row, R.id.textView_shares_count));
        // the image, served by the stand-in server
        waitFor(() -> ((ImageView) row.findViewById(R.id.imageView)).getDrawable() != null);

        // A guest's click opens the detail screen for a deal of the day.
        row.performClick();
        Intent next = nextStarted();
        assertEquals(DealOfTheDayActivity.class.getName(), next.getComponent().getClassName());
        DealOfTheDayActivity detail = launch(DealOfTheDayActivity.class, next);
        assertEquals("Half-price latte", text(detail.findViewById(R.id.scrollView_deal), R.id.textView_name));
    }

    @Test
    public void rowsOpenTheirDealTypeScreenAndInvalidDealsAreSkipped() throws Exception {
        signIn("demo@example.com", "secret123");
        WinActivity win = launch(WinActivity.class, new Intent());
        RecyclerView list = shownList(win);
        Class<?>[] screens = {DealOfTheMonthActivity.class, DealOfTheWeekActivity.class, CampaignActivity.class};
        // There is one row for each screen type: month, week and a plain campaign.
        assertEquals(screens.length, list.getAdapter().getItemCount());
        for (int i = 0; i < screens.length; i++) {
            row(list, i).performClick();
            Intent next = nextStarted();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Each row hands its campaign to the next screen as a string inside the "campaign"
            // bundle.
            assertNotNull(next.getBundleExtra("campaign").getString("campaign_string"));
        }

        // Earn's deal without an action is left out
        assertEquals(3, shownList(launch(EarnActivity.class, new Intent())).getAdapter().getItemCount());

        // titles by the stored language
        new AppPreferences(context).edit().putString("device_language", "in").apply();
        RecyclerView loyalty = shownList(launch(LoyaltyActivity.class, new Intent()));
        assertEquals(2, loyalty.getAdapter().getItemCount());
        assertEquals("Klub pencinta roti bakar", text(row(loyalty, 0), R.id.textView));
    }

    @Test
    public void unreachableServerShowsTheEmptyView() {
        // Points the app at a local port where the request fails, so the error path is taken.
        pointAt(context, "http://127.0.0.1:1/");
        EarnActivity earn = launch(EarnActivity.class, new Intent());
        waitFor(() -> earn.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        // On failure both the list and the progress bar hide, leaving only the empty view.
        assertEquals(View.GONE, earn.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.GONE, earn.findViewById(R.id.progressBar).getVisibility());
    }

    /** The screen's list once the deals have arrived. */
    static RecyclerView shownList(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        // Waits for both a visible list and at least one row. A screen that gets no deals never
        // meets this, so the empty case waits on ll_empty instead.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** The row at position, laid out on a screen tall enough for every row. */
    static View row(RecyclerView list, int position) {
        // A RecyclerView only creates holders for rows it has laid out, so the list is measured
        // and laid out on an area 8000 pixels tall. Without this, findViewHolderForAdapterPosition
        // returns null for rows not yet laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        // A position beyond what fits in 8000 pixels still has no holder and fails here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        // Throws if the id is missing or is not a TextView, which fails the test at that check.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
