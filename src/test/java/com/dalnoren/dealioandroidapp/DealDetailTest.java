/*
 * Drives the deal detail screens end to end against the test server. Each test launches a screen
 * with the extras its caller would send, waits for the deal to load, then presses buttons and
 * checks the texts shown, the stored bookmarks and the intents each press starts. Screens are
 * chained by taking the intent a press started and launching the next screen with it, so one test
 * can follow a deal from a list through sign-in or the pager. The list and pager helpers come from
 * DealListsTest and DealSectionsTest, and shownDeal below lets the same checks read either a
 * single detail or the pager's current page.
 */
package com.dalnoren.dealioandroidapp;

import static com.dalnoren.dealioandroidapp.DealListsTest.row;
import static com.dalnoren.dealioandroidapp.DealListsTest.shownList;
import static com.dalnoren.dealioandroidapp.DealListsTest.text;
import static com.dalnoren.dealioandroidapp.DealSectionsTest.currentPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.auth.AppPreferences;

import org.json.JSONObject;
import org.junit.Test;

/** Deal detail: CampaignActivity, DealOfTheDay/Week/MonthActivity, DealsViewPagerActivity. */
public class DealDetailTest extends ServerTestCase {

    @Test
    public void theWeeksDealShowsAndItsBookmarkOpensItAgain() {
        // Stored before the screen is launched so that the deal's name and description load in
        // that language.
        new AppPreferences(context).edit().putString("device_language", "in").apply();
        // the Deal of the Week tile opens the screen without extras
        DealOfTheWeekActivity week = launch(DealOfTheWeekActivity.class, new Intent());
        // shownDeal also fails the test if the empty view is showing, so each text check below
        // runs against a loaded deal.
        View deal = shownDeal(week);
        assertEquals(context.getString(R.string.deal_of_the_week), week.getSupportActionBar().getTitle());
        assertEquals("Undian camilan mingguan", text(deal, R.id.textView_name));
        assertEquals("Undian camilan mingguan di Roti Bakar 88.", text(deal, R.id.textView_description));
        assertEquals("Sweepstake entries: 1", text(deal, R.id.textView_points));
        assertEquals("Expires: 31 Dec 2099", text(deal, R.id.textView_end_date));
        // The deal has not ended, so the expired marker stays hidden.
        assertEquals(View.GONE, deal.findViewById(R.id.textView_expired).getVisibility());
        // The image arrives asynchronously, so the test waits for it instead of asserting at once.
        waitFor(() -> ((ImageView) deal.findViewById(R.id.imageView)).getDrawable() != null);

        // One click both relabels the button and stores campaign 104 as bookmarked.
        deal.findViewById(R.id.button_bookmark).performClick();
        assertEquals(context.getString(R.string.deal_detail_bookmarked), text(deal, R.id.button_bookmark));
        assertTrue(AppUtils.isBookmarked(context, "104"));

        // a tap on the bookmark (BookmarksFragment) opens the pager by campaign id
        DealsViewPagerActivity pager = launch(DealsViewPagerActivity.class,
                new Intent().putExtra("isFromBookmarks", true).putExtra("campaign_id", "104"));
        // Only the campaign id is given, so the pager must find the same deal by its id alone.
        View page = shownDeal(pager);
        assertEquals("Undian camilan mingguan", text(page, R.id.textView_name));
        // A second click in the pager removes the bookmark set on the week screen, which shows
        // that both screens use the same stored bookmarks.
        page.findViewById(R.id.button_bookmark).performClick();
        assertEquals(context.getString(R.string.deal_detail_bookmark), text(page, R.id.button_bookmark));
        assertFalse(AppUtils.isBookmarked(context, "104"));
    }

    @Test
    public void theMonthsDealShowsAndAnExpiredDealCannotBeStarted() {
        // Like the week screen, the month screen needs no extras.
        assertEquals("Shopping spree of the month", text(shownDeal(launch(DealOfTheMonthActivity.class, new Intent())), R.id.textView_name));

        DealsActivity deals = launch(DealsActivity.class, new Intent());
        // Row 2 is the third deal in the day list, the expired one, and it is opened through the
        // intent its click started.
        row(shownList(deals), 2).performClick();
        View deal = shownDeal(launch(DealOfTheDayActivity.class, nextStarted()));
        assertEquals("Ramadan breakfast box", text(deal, R.id.textView_name));
        assertEquals(View.VISIBLE, deal.findViewById(R.id.textView_expired).getVisibility());
        // An expired deal shows its marker, and its action button cannot be pressed.
        assertFalse(deal.findViewById(R.id.button_action).isEnabled());
    }

    @Test
    public void theActionButtonOpensTheScreenOfTheDealsAction() throws Exception {
        // The user signs in first so that the action button opens the action instead of sign-in,
        // as the guest test shows.
        signIn("demo@example.com", "secret123");
        // campaign id, deal type, the screen its action opens
        String[][] deals = {{"101", "1", MapsActivity.class.getName()}, {"102", "1", WebViewActivity.class.getName()},
                {"103", "2", WebViewActivity.class.getName()}, {"104", "3", VideoActivity.class.getName()},
                {"107", "5", null}};
        // Each entry is passed as linked(d[1], d[0]), with the type before the id, which is the
        // reverse of the array's order.
        for (String[] d : deals) {
            CampaignActivity detail = launch(CampaignActivity.class, linked(d[1], d[0]));
            shownDeal(detail).findViewById(R.id.button_action).performClick();
            Intent next = nextStarted();
            // The detail sets RESULT_OK once an action opens, and Deals_v2_Activity closes on that
            // result, as DealSectionsTest checks.
            assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
            // A null screen marks the install deal of type 5, which opens a link rather than an
            // app screen.
            if (d[2] == null) {
                // install: the deal's link
                assertEquals(Intent.ACTION_VIEW, next.getAction());
                // The link is built on the server's base URL, which gives base +
                // "pages/install/107" for campaign 107.
                assertEquals(server.getBaseUrl() + "pages/install/107", next.getDataString());
                continue;
            }
            assertEquals(d[2], next.getComponent().getClassName());
            // The next screen gets the deal type under "deal_id" and the whole campaign as JSON,
            // and the JSON's id must match the campaign.
            assertEquals(d[1], next.getStringExtra("deal_id"));
            assertEquals(d[0], new JSONObject(next.getStringExtra("campaign")).getString("id"));
            if (d[0].equals("101")) {
                // MapsActivity uses the given deal for any "from" but "home"
                assertEquals("campaign", next.getStringExtra("from"));
            }
        }

        // invite: InviteFragment over the deal, closed again by back
        CampaignActivity invite = launch(CampaignActivity.class, linked("5", "106"));
        shownDeal(invite).findViewById(R.id.button_action).performClick();
        // Running the queued main-looper work lets the fragment transaction commit before the
        // container is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, invite.findViewById(R.id.container).getVisibility());
        assertTrue(invite.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InviteFragment);
        // Back pops the fragment, so the container hides again and the activity stays open.
        invite.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, invite.findViewById(R.id.container).getVisibility());
        assertFalse(invite.isFinishing());
    }

    @Test
    public void aGuestSignsInFirstAndComesBackToTheDeal() {
        // No signIn here, so the first deal is opened as a guest.
        row(shownList(launch(DealsActivity.class, new Intent())), 0).performClick();
        DealOfTheDayActivity day = launch(DealOfTheDayActivity.class, nextStarted());
        shownDeal(day).findViewById(R.id.button_action).performClick();
        Intent next = nextStarted();
        // When a guest presses the action, sign-in opens first.
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());

        SignInActivity signIn = launch(SignInActivity.class, next);
        ((EditText) signIn.findViewById(R.id.editText_email_address)).setText("demo@example.com");
        ((EditText) signIn.findViewById(R.id.editText_password)).setText("secret123");
        signIn.findViewById(R.id.button_sign_in).performClick();
        // After sign-in the app starts the deal detail itself, with the extras that linked()
        // mirrors.
        next = nextStarted();
        assertEquals(CampaignActivity.class.getName(), next.getComponent().getClassName());
        CampaignActivity detail = launch(CampaignActivity.class, next);
        assertEquals("Half-price latte", text(shownDeal(detail), R.id.textView_name));
        // nothing of the app may be beneath it: back goes to the dashboard
        detail.onBackPressed();
        // Back from this detail starts the dashboard rather than returning to the earlier screens.
        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aSharedLinkOpensTheDealInThePager() throws Exception {
        signIn("demo@example.com", "secret123");
        launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("dealio://open?look_at=104&nav_to=3")));
        DealsViewPagerActivity pager = launch(DealsViewPagerActivity.class, nextStarted());
        assertEquals("Weekly snack draw", text(shownDeal(pager), R.id.textView_name));
        // The up button both starts the dashboard and finishes the pager.
        shadowOf(pager).clickMenuItem(android.R.id.home);
        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(pager.isFinishing());
    }

    /** What SignInActivity sends after a sign-in that a deal asked for. */
    private static Intent linked(String dealType, String campaignId) {
        // The "deal_id" key carries the deal type, not a deal id.
        return new Intent().putExtra("isFromOutsideLink", true).putExtra("deal_id", dealType).putExtra("campaign_id", campaignId);
    }

    /** The deal on screen once it has loaded: the detail, or the pager's current page. */
    private static View shownDeal(CampaignActivity screen) {
        // The progress bar hides once loading ends, whether with a deal or with the empty view,
        // and the next line rules out the empty view.
        waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_empty).getVisibility());
        // The pager is checked first because it is itself a CampaignActivity, and its deal is the
        // current page of its ViewPager rather than scrollView_deal.
        if (screen instanceof DealsViewPagerActivity) {
            return currentPage((ViewPager) screen.findViewById(R.id.viewPager));
        }
        return screen.findViewById(R.id.scrollView_deal);
    }
}
