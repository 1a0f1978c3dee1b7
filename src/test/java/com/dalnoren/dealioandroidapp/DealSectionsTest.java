/*
 * Checks Deals_v2_Activity, which shows one category as a vertical list of sections, each with a
 * header and its own horizontal list of deal cards. sections() turns the outer list into a map
 * from header to inner list. row() and currentPage() lay views out by hand so that cards and pager
 * pages exist to click and read. The first test also feeds the pager's result back to the sections
 * screen, covering how an action opened in the pager closes it.
 */
package com.dalnoren.dealioandroidapp;

import static com.dalnoren.dealioandroidapp.DealListsTest.row;
import static com.dalnoren.dealioandroidapp.DealListsTest.shownList;
import static com.dalnoren.dealioandroidapp.DealListsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** A category's deals in sections: Deals_v2_Activity. */
public class DealSectionsTest extends ServerTestCase {

    @Test
    public void aCardOpensTheDealsAndAnActionClosesTheSections() throws Exception {
        signIn("demo@example.com", "secret123");
        // A deal_id of "1" selects today's deals, which also sets the screen title.
        Deals_v2_Activity sections = launch(Deals_v2_Activity.class, new Intent().putExtra("deal_id", "1"));
        assertEquals(context.getString(R.string.screen_name_todays_deal), sections.getSupportActionBar().getTitle());
        Map<String, RecyclerView> rows = sections(shownList(sections));
        // The titles are sorted because the HashMap keeps no order.
        assertEquals("[Best Deals, Free Deals]", new TreeSet<>(rows.keySet()).toString());

        // the second card of Best Deals: the pager opens at it and swipes back to the first
        row(rows.get("Best Deals"), 1).performClick();
        // The card starts the pager for a result with request code 1, which the receiveResult
        // calls below answer.
        ShadowActivity.IntentForResult forResult = shadowOf(sections).getNextStartedActivityForResult();
        assertEquals(1, forResult.requestCode);
        DealsViewPagerActivity pager = launch(DealsViewPagerActivity.class, forResult.intent);
        ViewPager pages = (ViewPager) pager.findViewById(R.id.viewPager);
        assertEquals("Ramadan breakfast box", text(currentPage(pages), R.id.textView_name));
        // Jumping without animation puts the page in place at once, so currentPage finds it at the
        // next layout.
        pages.setCurrentItem(0, false);
        View page = currentPage(pages);
        assertEquals("Bookworm week", text(page, R.id.textView_name));

        // back without an action keeps the sections; an opened action closes them
        shadowOf(sections).receiveResult(forResult.intent, shadowOf(pager).getResultCode(), null);
        assertFalse(sections.isFinishing());
        page.findViewById(R.id.button_action).performClick();
        assertEquals(WebViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The action press set RESULT_OK, and receiving that result finishes the sections screen.
        shadowOf(sections).receiveResult(forResult.intent, shadowOf(pager).getResultCode(), null);
        assertTrue(sections.isFinishing());
    }

    @Test
    public void sectionsAreTitledByActionOrForWinByDealType() {
        Deals_v2_Activity earn = launch(Deals_v2_Activity.class, new Intent().putExtra("deal_id", "5"));
        assertEquals(context.getString(R.string.screen_name_earn), earn.getSupportActionBar().getTitle());
        Map<String, RecyclerView> rows = sections(shownList(earn));
        // the deal without an action is left out
        assertEquals("[Install, Invite Friend, Watch]", new TreeSet<>(rows.keySet()).toString());
        // Each card's action label comes from the app's strings, and a Watch card shows
        // video_action.
        assertEquals(context.getString(R.string.video_action), text(row(rows.get("Watch"), 0), R.id.textView_action));

        Deals_v2_Activity win = launch(Deals_v2_Activity.class, new Intent().putExtra("deal_id", "6"));
        assertEquals(context.getString(R.string.screen_name_win), win.getSupportActionBar().getTitle());
        rows = sections(shownList(win));
        // Win sections are named by deal type rather than by action.
        assertEquals("[Monthly Deals, Other Deals, Weekly Deals]", new TreeSet<>(rows.keySet()).toString());
        assertEquals("Weekly snack draw", text(row(rows.get("Weekly Deals"), 0), R.id.textView));
    }

    /** The page on screen. */
    static View currentPage(ViewPager pages) {
        // The pager is laid out at 1080 by 1920 so that its pages have positions to compare.
        pages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 1080, 1920);
        for (int i = 0; i < pages.getChildCount(); i++) {
            // Pages sit side by side one width apart, so the page shown is the one whose left edge
            // equals the scroll offset. With item 1 showing, both are 1080.
            if (pages.getChildAt(i).getLeft() == pages.getScrollX()) {
                return pages.getChildAt(i);
            }
        }
        // Returns null when no page lines up, for example when nothing has been laid out.
        return null;
    }

    /** Each section's horizontal list by its title. */
    private static Map<String, RecyclerView> sections(RecyclerView list) {
        Map<String, RecyclerView> sections = new HashMap<>();
        // Each outer row is one section, and a repeated header overwrites the earlier one in the
        // map.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View section = row(list, i);
            sections.put(text(section, R.id.textView_section_header), (RecyclerView) section.findViewById(R.id.recyclerView_horizontal));
        }
        return sections;
    }
}
