/*
 * Checks the two winners screens against the test server. Winners_v2_Activity is opened from the
 * dashboard menu and shows one ViewPager card per winner. Its cards are liked and shared. Then the
 * app's base URL is pointed at an unreachable host, or at a root without the winner lists, to see
 * how the reload after a like ends. WinnersActivity is launched directly after sign-in and lists
 * featured, monthly and weekly winners in three RecyclerViews. card finds a winner by searching
 * the pager's current children by name until one matches.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;

/** Winners: the winner cards; like and share a winner. */
public class WinnersTest extends ContentTestCase {

    @Test
    public void winnersShowAndCanBeLikedAndShared() throws Exception {
        Winners_v2_Activity winners = menu(dashboard(), R.id.action_winners, Winners_v2_Activity.class);
        ViewPager pager = winners.findViewById(R.id.viewPager);
        // featured, deal of the month, deal of the week; the two without a winner image left out
        waitFor(() -> pager.getAdapter().getCount() > 0);
        // Waiting for any count first and then asserting exactly 3 makes a short or overlong list
        // fail here rather than time out.
        assertEquals(3, pager.getAdapter().getCount());
        View month = card(pager, "Fajar Nugroho");
        // The details text joins the section heading and the prize line with a newline.
        assertEquals("Shopping spree of the month winner\nwon a month of free groceries", text(month, R.id.textView_winner_details));

        month.findViewById(R.id.ll_likes).performClick();
        // The card is looked up again by name rather than reusing month, because the like reloads
        // the list and replaces the pager's children. 7 is the like count expected after this
        // like.
        waitFor(() -> "7".equals(text(card(pager, "Fajar Nugroho"), R.id.textView_likes)));
        card(pager, "Tari Wulandari").findViewById(R.id.ll_shares).performClick();
        Intent send = shared();
        // With its image available, the share carries the image as a stream. The text joins date,
        // name and prize, one per line.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("2099-12-31\nTari Wulandari\nWeekly snack draw", send.getStringExtra(Intent.EXTRA_TEXT));
        waitFor(() -> "3".equals(text(card(pager, "Tari Wulandari"), R.id.textView_shares)));
        // Index 1 of the server's weekly list is expected to be the winner shared above, now
        // marked with is_share 1.
        JSONObject week = new JSONObject(get("api/winner/?form_action=app_winners&referral_code=DEMO01"))
                .getJSONArray("Deal of the week").getJSONObject(1);
        assertEquals("1", week.getString("is_share"));
    }

    @Test
    public void aFailedReloadAfterALikeFreesTheScreen() throws Exception {
        // Port 1 on the loopback address refuses connections, so the reload after the like fails.
        Winners_v2_Activity winners = likeThenReloadFrom("http://127.0.0.1:1/");
        // A zero result means FLAG_NOT_TOUCHABLE is cleared, so the window takes touches again
        // after the failure.
        assertEquals(0, winners.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void aReloadWithoutTheWinnersEmptiesThePager() throws Exception {
        // the server's root answers the reachability probe, with none of the three lists
        ViewPager pager = likeThenReloadFrom(server.getBaseUrl() + "#").findViewById(R.id.viewPager);
        // No pages remain once the reload finds none of the lists.
        assertEquals(0, pager.getChildCount());
    }

    @Test
    public void aWinnerWhoseImageFailsIsSharedAsText() throws Exception {
        // the month winner's image is not on the server
        loseImage("winners", "702", "winner_image");
        Winners_v2_Activity winners = menu(dashboard(), R.id.action_winners, Winners_v2_Activity.class);
        card(winners.findViewById(R.id.viewPager), "Fajar Nugroho").findViewById(R.id.ll_shares).performClick();
        Intent send = shared();
        // Without the image, the share falls back to plain text and carries no stream.
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void firstWinnersScreenListsEachSection() throws Exception {
        WinnersActivity winners = firstWinnersScreen();
        // The demo user's data gives 2 featured winners, 1 of the month and 2 of the week.
        assertEquals(2, ((RecyclerView) winners.findViewById(R.id.recyclerView_featured_winners)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) winners.findViewById(R.id.recyclerView_winners_of_the_month)).getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) winners.findViewById(R.id.recyclerView_winners_of_the_week)).getAdapter().getItemCount());
    }

    @Test
    public void firstWinnersScreenShowsTheFeatured() throws Exception {
        WinnersActivity winners = firstWinnersScreen();
        // The featured block is shown because the featured list above is not empty.
        assertEquals(View.VISIBLE, winners.findViewById(R.id.linearLayout_featured_winners).getVisibility());
    }

    @Test
    public void firstWinnersScreenStopsLoadingWhenTheTokenIsRefused() throws Exception {
        signIn("demo@example.com", "secret123");
        // The token is expired with "unknown", the same refresh token SessionTest shows the server
        // rejecting. The test then only needs the progress bar to be hidden despite that failure.
        expireToken("unknown");
        WinnersActivity winners = launch(WinnersActivity.class, new Intent());
        waitFor(() -> winners.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /** The earlier winners screen (WinnersActivity), loaded for the demo user. */
    private WinnersActivity firstWinnersScreen() throws Exception {
        signIn("demo@example.com", "secret123");
        WinnersActivity winners = launch(WinnersActivity.class, new Intent());
        // The content's visibility serves as the signal that all three lists are ready.
        waitFor(() -> winners.findViewById(R.id.scrollView_content).getVisibility() == View.VISIBLE);
        return winners;
    }

    /** Likes a winner, the list's reload going to base; the screen once its progress card is gone. */
    private Winners_v2_Activity likeThenReloadFrom(String base) throws Exception {
        Winners_v2_Activity winners = menu(dashboard(), R.id.action_winners, Winners_v2_Activity.class);
        // Captured before the click, so the same view is checked both before and after the reload.
        View progress = winners.findViewById(R.id.cardView_progress);
        card(winners.findViewById(R.id.viewPager), "Fajar Nugroho").findViewById(R.id.ll_likes).performClick();
        // The progress card shows as soon as the like is clicked, before the base URL changes.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The base URL changes only after the like is sent, so the requests that follow it, such
        // as the reload, go to base.
        pointAt(context, base);
        waitFor(() -> progress.getVisibility() == View.GONE);
        return winners;
    }

    /** The card of the winner with this name. */
    private static View card(ViewPager pager, String name) {
        // A one-slot array lets the lambda hand back the result, since locals the lambda captures
        // must be effectively final.
        View[] found = new View[1];
        waitFor(() -> {
            // Each poll scans every current child. If two children share a name, the last one
            // wins. The wait ends as soon as any match is found.
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (text(pager.getChildAt(i), R.id.textView_winner_name).equals(name))
                    found[0] = pager.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }
}
