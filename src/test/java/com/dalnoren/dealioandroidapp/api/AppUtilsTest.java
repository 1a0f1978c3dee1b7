/*
 * Runs AppUtils' bookmark store and date helpers under Robolectric with the application context,
 * without a server. The deal screens rest on these helpers to mark saved deals and to judge and
 * print their dates.
 */
package com.dalnoren.dealioandroidapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bookmark store and the date rules that the deal screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void toggleBookmarkSavesThenRemoves() {
        // Bookmarks are keyed by id, so toggling 7 a second time removes only 7 and leaves 8
        // saved.
        AppUtils.toggleBookmark(context, "7", "{\"id\":\"7\"}");
        AppUtils.toggleBookmark(context, "8", "{\"id\":\"8\"}");
        assertTrue(AppUtils.isBookmarked(context, "7"));
        assertTrue(AppUtils.isBookmarked(context, "8"));

        AppUtils.toggleBookmark(context, "7", "{\"id\":\"7\"}");
        assertFalse(AppUtils.isBookmarked(context, "7"));
        assertTrue(AppUtils.isBookmarked(context, "8"));
    }

    @Test
    public void isExpiredCountsWholeDays() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Today's date is not expired. Yesterday's date, 86400000 ms (one day) earlier, is
        // expired. A string that does not parse counts as expired.
        assertFalse(AppUtils.isExpired(format.format(new Date())));
        assertTrue(AppUtils.isExpired(format.format(new Date(System.currentTimeMillis() - 86400000L))));
        assertTrue(AppUtils.isExpired("not a date"));
    }

    @Test
    public void formatDateRewritesOrKeepsTheInput() {
        // A yyyy-MM-dd date is rewritten as day, short month and year. Text that does not parse
        // comes back unchanged.
        assertEquals("05 Mar 2026", AppUtils.formatDate("2026-03-05"));
        assertEquals("soon", AppUtils.formatDate("soon"));
    }
}
