/*
 * Drives the Updates screen, opened from a dashboard tile, against the test server's content. The
 * first test waits for the horoscope carousel and the event list to fill. It then checks one event
 * card and adds that event to the calendar. The second test grants no permissions and feeds the
 * permission results in by hand. Both tests read calendar inserts from Robolectric's shadow of the
 * activity's content resolver, and the messages from ShadowToast.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What's new: the horoscope carousel, the event cards, an event added to the calendar. */
public class UpdatesTest extends ContentTestCase {

    /**
     * This list path is passed to count with an item id and a field name. The first test waits for
     * the visits count of event 522 to reach 1 after the add.
     */
    private static final String EVENTS = "api/Article/list?type=event";

    @Test
    public void eventsShowAndOneGoesIntoTheCalendar() throws Exception {
        // Granting both calendar permissions up front lets the add-to-calendar click insert at
        // once, with no permission request in between.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        UpdatesActivity updates = tile(dashboard(), "Updates", UpdatesActivity.class);
        RecyclerView carousel = updates.findViewById(R.id.recyclerView_horoscope);
        RecyclerView events = updates.findViewById(R.id.recyclerView_events);
        // Both adapters are awaited together, so the card lookups below run only once 4 horoscope
        // items and 2 events are bound.
        waitFor(() -> carousel.getAdapter().getItemCount() == 4 && events.getAdapter().getItemCount() == 2);
        // Position 1 is the book fair. Position 0, which the second test clicks, is the food
        // festival.
        View card = item(events, 1);
        assertEquals("Book fair", text(card, R.id.textView_events_title));
        assertEquals("Publishers and second-hand books, with discounts for members.", text(card, R.id.textView_events_description));
        // The image arrives after the text, so the drawable is polled rather than read once.
        waitFor(() -> ((ImageView) card.findViewById(R.id.imageView_events)).getDrawable() != null);

        card.findViewById(R.id.textView_events_add_to_calendar).performClick();
        ContentValues event = shadowOf(updates.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Book fair", event.getAsString(CalendarContract.Events.TITLE));
        // SimpleDateFormat parses in the default time zone, so these days become local midnights
        // in epoch milliseconds, the form DTSTART and DTEND are compared in.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        assertEquals(day.parse("2027-03-05").getTime(), (long) event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(day.parse("2027-03-09").getTime(), (long) event.getAsLong(CalendarContract.Events.DTEND));
        assertEquals("Added to calendar", ShadowToast.getTextOfLatestToast());
        waitFor(() -> count(EVENTS, "522", "visits") == 1);
    }

    @Test
    public void calendarPermissionIsAskedAndADenialAddsNothing() throws Exception {
        // No permissions are granted here, so the click has to ask for them instead of inserting.
        UpdatesActivity updates = tile(dashboard(), "Updates", UpdatesActivity.class);
        RecyclerView events = updates.findViewById(R.id.recyclerView_events);
        waitFor(() -> events.getAdapter().getItemCount() == 2);
        item(events, 0).findViewById(R.id.textView_events_add_to_calendar).performClick();
        // Robolectric records the last requestPermissions call. The click must have asked for
        // exactly two permissions.
        String[] asked = shadowOf(updates).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        // The results are handed to the activity with request code 1. A single denial among the
        // two is enough to refuse and insert nothing.
        updates.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied, Cannot access calendar and associated features.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(updates.getContentResolver()).getInsertStatements().isEmpty());

        // Granting both afterwards makes the pending add go through without another click,
        // inserting item 0's event.
        updates.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Food festival at Senayan", shadowOf(updates.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(CalendarContract.Events.TITLE));
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
