/*
 * Follows a horoscope from the Updates carousel into the detail pager and back in through the link
 * its share gives. Counts are read back from the server for item 603 in HOROSCOPES, so each tap is
 * checked on screen and on the server. The linked pager must hold only that horoscope, and back
 * from it starts the dashboard.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;


import org.junit.Test;

/** Horoscopes: from What's new's carousel or a shared link; visits, likes and shares. */
public class HoroscopeTest extends ContentTestCase {

    /**
     * The server list that count reads items from by id.
     */
    private static final String HOROSCOPES = "api/horoscope/list";

    @Test
    public void readLikeAndShareAHoroscopeThenOpenTheSharedLink() throws Exception {
        UpdatesActivity updates = tile(dashboard(), "Updates", UpdatesActivity.class);
        RecyclerView carousel = updates.findViewById(R.id.recyclerView_horoscope);
        waitFor(() -> carousel.getAdapter().getItemCount() == 4);
        // Carousel item 1 is tapped, so the pager must open on page 1.
        item(carousel, 1).performClick();
        HoroscopeActivity horoscope = opened(HoroscopeActivity.class);
        ViewPager pager = horoscope.findViewById(R.id.viewPager_horoscope);
        assertEquals(1, pager.getCurrentItem());
        View taurus = page(pager, "Patience pays");
        // a link in the description does not leave the page
        WebView description = taurus.findViewById(R.id.webView_description);
        // A true result means the WebView does not load the link itself.
        assertTrue(shadowOf(description).getWebViewClient().shouldOverrideUrlLoading(description, "http://example.com/"));

        taurus.findViewById(R.id.right_arrow).performClick();
        // Turning to the next page records a visit, raising 603's visits to 21.
        waitFor(() -> count(HOROSCOPES, "603", "visits") == 21);
        View gemini = page(pager, "Share the news");
        gemini.findViewById(R.id.ll_likes).performClick();
        assertEquals("6", text(gemini, R.id.textView_likes));
        gemini.findViewById(R.id.ll_shares).performClick();
        assertEquals("3", text(gemini, R.id.textView_shares));
        String link = sharedLink();
        waitFor(() -> count(HOROSCOPES, "603", "likes") == 6 && count(HOROSCOPES, "603", "shares") == 3);

        launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        HoroscopeActivity linked = opened(HoroscopeActivity.class);
        ViewPager linkedPager = linked.findViewById(R.id.viewPager_horoscope);
        assertEquals("6", text(page(linkedPager, "Share the news"), R.id.textView_likes));
        assertEquals(1, linkedPager.getAdapter().getCount());
        linked.onBackPressed();
        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
