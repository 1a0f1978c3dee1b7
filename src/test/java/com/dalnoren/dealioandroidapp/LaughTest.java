/*
 * Opens Laugh from the dashboard menu and checks its two pages: the left arrow hides on the first
 * page and the right one on the last. The second test expires the token before opening, and
 * loading must still end with the progress bar hidden and the connection toast shown.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Laugh: the laugh pages with arrows. */
public class LaughTest extends ContentTestCase {

    @Test
    public void laughPagesTurnWithTheArrows() throws Exception {
        LaughActivity laugh = menu(dashboard(), R.id.action_laugh, LaughActivity.class);
        ViewPager pager = laugh.findViewById(R.id.viewPager);
        View left = laugh.findViewById(R.id.imageButton_left_arrow);
        View right = laugh.findViewById(R.id.imageButton_right_arrow);
        page(pager, "bring a ladder");
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.GONE, left.getVisibility());
        // One tap moves from page 0 to page 1, the last of two, so both arrows swap visibility.
        right.performClick();
        assertEquals(1, pager.getCurrentItem());
        page(pager, "needed a bookmark");
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
    }

    @Test
    public void aRefusedTokenEndsTheLoadingWithAMessage() throws Exception {
        DashboardActivity dashboard = dashboard();
        expireToken("unknown");
        LaughActivity laugh = menu(dashboard, R.id.action_laugh, LaughActivity.class);
        waitFor(() -> laugh.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Unable to contact server. Please try again after sometime.", ShadowToast.getTextOfLatestToast());
    }
}
