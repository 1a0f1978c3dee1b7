/*
 * Drives the bookmarks flow end to end against the test server. A signed-in user opens the first
 * home tile's deal list, bookmarks two deals from their details and switches to Bahasa. The test
 * then checks the bookmarks tab: localized names, expiry text, dimming of the expired deal, what
 * tapping each row does, and that deleting both rows leaves the empty view.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashboard's bookmarks tab: deals bookmarked from their detail. */
public class BookmarksTest extends ServerTestCase {

    /** From Today's Deal's list, opens the deal of that row (scrolled to) and taps its bookmark. */
    private void bookmark(RecyclerView list, int position, String name) {
        list.scrollToPosition(position);
        // Idling the main looper lets the RecyclerView lay out after the scroll, so the view
        // holder at that position exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(name, ((TextView) row.findViewById(R.id.textView)).getText().toString());
        row.performClick();
        // The row click starts the detail screen. nextStarted() returns that intent, and launch
        // builds a DealOfTheDayActivity from it, so the bookmark tap lands on the deal just
        // opened.
        CampaignActivity detail = (CampaignActivity) launch(DealOfTheDayActivity.class, nextStarted());
        detail.findViewById(R.id.button_bookmark).performClick();
    }

    @Test
    public void bookmarkedDealsAreListedOpenedAndRemoved() throws Exception {
        signIn("demo@example.com", "secret123");
        DashboardActivity dashboard = launch(DashboardActivity.class, new Intent());
        RecyclerView tiles = dashboard.homeFragment.getView().findViewById(R.id.recyclerView);
        // Waits until all eight home tiles are laid out before tapping the first one, which is
        // expected to start DealsActivity.
        waitFor(() -> tiles.getChildCount() == 8);
        tiles.getChildAt(0).performClick();
        RecyclerView deals = launch(DealsActivity.class, nextStarted()).findViewById(R.id.recyclerView);
        waitFor(() -> deals.getAdapter().getItemCount() == 3);
        bookmark(deals, 0, "Half-price latte");
        bookmark(deals, 2, "Ramadan breakfast box");

        // back on the dashboard, Bahasa chosen
        dashboard.onChangeLanguageClicked();
        // Item 1 of the language dialog picks Bahasa. The name assertions below expect the Bahasa
        // names.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        dashboard.tabLayout.getTabAt(1).select();
        View tab = dashboard.bookmarksFragment.getView();
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 2);
        View running = list.getChildAt(0);
        View expired = list.getChildAt(1);
        assertEquals("Latte setengah harga", ((TextView) running.findViewById(R.id.textView)).getText().toString());
        assertEquals("Expires: 31 Dec 2099", ((TextView) running.findViewById(R.id.textView_expires_on)).getText().toString());
        assertEquals("Paket sahur", ((TextView) expired.findViewById(R.id.textView)).getText().toString());
        // The expired row is marked by a color filter and an image alpha of 128 out of 255. The
        // running row has no filter.
        assertNull(((ImageView) running.findViewById(R.id.imageView)).getColorFilter());
        assertNotNull(((ImageView) expired.findViewById(R.id.imageView)).getColorFilter());
        assertEquals(128, ((ImageView) expired.findViewById(R.id.imageView)).getImageAlpha());

        // an expired deal only toasts; a running one opens in the deal pager
        expired.performClick();
        assertEquals("This deal has expired", ShadowToast.getTextOfLatestToast());
        running.performClick();
        Intent opened = nextStarted();
        assertTrue(opened.getBooleanExtra("isFromBookmarks", false));
        assertEquals("101", opened.getStringExtra("campaign_id"));
        DealsViewPagerActivity pager = launch(DealsViewPagerActivity.class, opened);
        // The pager loads the deal through a request, so its list fills asynchronously. The id
        // check confirms that the bookmark's campaign_id reached it.
        waitFor(() -> pager.deals.size() == 1);
        assertEquals("101", pager.deals.get(0).id);

        expired.findViewById(R.id.imageView_delete).performClick();
        // a quick second tap while the list is rebuilt is ignored
        expired.findViewById(R.id.imageView_delete).performClick();
        // Exactly one row is gone after two taps, which shows that the second tap had no effect.
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.imageView_delete).performClick();
        // Removing the last row shows the empty-state view at once, without waiting.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_empty).getVisibility());
    }
}
