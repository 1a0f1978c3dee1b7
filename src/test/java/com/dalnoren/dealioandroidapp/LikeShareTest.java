/*
 * Likes and shares deals on the list screens and the sections screen. share taps a row's share
 * icon and unwraps the ACTION_SEND intent from the chooser, so tests can check its text, type and
 * image. Image shares are image/png with a file-provider stream under the cache's images folder.
 * When that folder cannot be made, or the server has no portrait, the share falls back to
 * text/plain. Other tests check that a failed reload frees the screen, that rows bound after a
 * like still get images, and that a guest gets only a toast.
 */
package com.dalnoren.dealioandroidapp;

import static com.dalnoren.dealioandroidapp.DealListsTest.row;
import static com.dalnoren.dealioandroidapp.DealListsTest.shownList;
import static com.dalnoren.dealioandroidapp.DealListsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Like and share a deal, from the deal lists and the sections. */
public class LikeShareTest extends ServerTestCase {

    @Test
    public void likeAndShareAreCountedOncePerUser() throws Exception {
        signIn("demo@example.com", "secret123");
        DealsActivity deals = launch(DealsActivity.class, new Intent());
        RecyclerView list = shownList(deals);
        // Bookworm week: 5 likes, 1 share, not liked yet
        row(list, 1).findViewById(R.id.imageView_like).performClick();
        // Row 1's likes go from 5 to 6 and the heart turns red; a second tap only toasts, so the
        // count stays 6.
        waitFor(() -> text(row(list, 1), R.id.textView_likes_count).equals("6"));
        ImageView heart = (ImageView) row(list, 1).findViewById(R.id.imageView_like);
        assertEquals(R.drawable.ic_heart_red_1, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        assertEquals("Already Liked", ShadowToast.getTextOfLatestToast());

        Intent send = share(list, 1);
        assertEquals("Check this deal out\nBookworm week dealio://open?look_at=102&nav_to=1 on DealIO",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/png", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's file provider, and its last segment names a
        // non-empty file in cache/images.
        assertTrue(image.toString().startsWith("content://com.dalnoren.dealioandroidapp.fileprovider/images/image_"));
        assertTrue(new File(new File(context.getCacheDir(), "images"), image.getLastPathSegment()).length() > 0);
        waitFor(() -> text(row(list, 1), R.id.textView_shares_count).equals("2"));

        // a second share by the same user is not counted again
        share(list, 1);
        // A fresh launch reloads from the server: the repeat share by the same user leaves the
        // count at 2.
        DealsActivity again = launch(DealsActivity.class, new Intent());
        assertEquals("2", text(row(shownList(again), 1), R.id.textView_shares_count));
    }

    @Test
    public void everyListSharesTheDealWithItsImage() throws Exception {
        signIn("demo@example.com", "secret123");
        for (Class<? extends Activity> screen : Arrays.asList(EarnActivity.class, WinActivity.class, LoyaltyActivity.class)) {
            Intent send = share(shownList(launch(screen, new Intent())), 0);
            assertTrue(screen.getSimpleName(), send.getStringExtra(Intent.EXTRA_TEXT).contains("dealio://open?look_at="));
            assertEquals(screen.getSimpleName(), "image/png", send.getType());
        }

        // the sections count at once on screen, and the server counts the like
        Deals_v2_Activity sections = launch(Deals_v2_Activity.class, new Intent().putExtra("deal_id", "4"));
        // Sections nest a horizontal list in each row; card 0 of row 0 is used. Its count rises on
        // screen at once, before any reload.
        View card = row((RecyclerView) row(shownList(sections), 0).findViewById(R.id.recyclerView_horizontal), 0);
        String likes = text(card, R.id.textView_likes_count);
        card.findViewById(R.id.imageView_like).performClick();
        assertEquals(String.valueOf(Integer.parseInt(likes) + 1), text(card, R.id.textView_likes_count));
        assertEquals("image/png", share((RecyclerView) card.getParent(), 0).getType());
        // Each attempt launches a new sections screen and reads the count anew, until the server's
        // count shows the one extra like.
        waitFor(() -> {
            RecyclerView fresh = shownList(launch(Deals_v2_Activity.class, new Intent().putExtra("deal_id", "4")));
            return text(row((RecyclerView) row(fresh, 0).findViewById(R.id.recyclerView_horizontal), 0), R.id.textView_likes_count)
                    .equals(String.valueOf(Integer.parseInt(likes) + 1));
        });
    }

    @Test
    public void aShareWhoseImageCannotBeHadGoesOutAsText() throws Exception {
        signIn("demo@example.com", "secret123");
        // first the image can't be written to the cache, then the server has no portraits at all
        assertTrue(new File(context.getCacheDir(), "images").createNewFile());
        for (int time = 0; time < 2; time++) {
            for (Class<? extends Activity> screen : Arrays.asList(DealsActivity.class, EarnActivity.class,
                    WinActivity.class, LoyaltyActivity.class, Deals_v2_Activity.class)) {
                // (deal_id is read by the sections alone)
                RecyclerView list = shownList(launch(screen, new Intent().putExtra("deal_id", "4")));
                if (screen == Deals_v2_Activity.class) {
                    list = (RecyclerView) row(list, 0).findViewById(R.id.recyclerView_horizontal);
                }
                Intent send = share(list, 0);
                assertEquals(screen.getSimpleName(), "text/plain", send.getType());
                assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("dealio://open?look_at="));
            }
            loseImage("campaigns", null, "english_potrait");
        }
    }

    @Test
    public void aLikeWhoseReloadGetsNoTokenFreesTheScreen() throws Exception {
        // On each screen the like is sent with a valid token and the looper idled so it goes out.
        // The token is then expired so the following reload cannot refresh it. The progress card
        // must hide and FLAG_NOT_TOUCHABLE be cleared. Signing in on each pass gives every screen
        // a good token again.
        for (Class<? extends Activity> screen : Arrays.asList(DealsActivity.class, EarnActivity.class,
                WinActivity.class, LoyaltyActivity.class)) {
            signIn("demo@example.com", "secret123");
            Activity deals = launch(screen, new Intent());
            row(shownList(deals), 1).findViewById(R.id.imageView_like).performClick();
            // the like goes out with a good token; the reload after it can't refresh one
            shadowOf(Looper.getMainLooper()).idle();
            expireToken("unknown");
            waitFor(() -> deals.findViewById(R.id.cardView_progress).getVisibility() == View.GONE);
            assertEquals(screen.getSimpleName(), 0,
                    deals.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Test
    public void rowsScrolledInAfterALikeShowTheirImage() throws Exception {
        signIn("demo@example.com", "secret123");
        WinActivity win = launch(WinActivity.class, new Intent());
        RecyclerView list = shownList(win);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView_like).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> win.findViewById(R.id.cardView_progress).getVisibility() == View.GONE);

        // two of the three rows fit on the screen: the third is bound as it scrolls in
        list.scrollBy(0, 1000);
        View last = list.findViewHolderForAdapterPosition(2).itemView;
        waitFor(() -> ((ImageView) last.findViewById(R.id.imageView)).getDrawable() != null);
        assertEquals("Win", text(last, R.id.textView_deal_type)); // Lucky survey's deal type
    }

    @Test
    public void aGuestIsAskedToSignIn() {
        RecyclerView list = shownList(launch(DealsActivity.class, new Intent()));
        row(list, 1).findViewById(R.id.imageView_like).performClick();
        assertEquals("You have to register / login to access this feature", ShadowToast.getTextOfLatestToast());
        // Clears the like's toast, so the next assertion sees only the share's toast.
        ShadowToast.reset();
        row(list, 1).findViewById(R.id.imageView_share).performClick();
        assertEquals("You have to register / login to access this feature", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Taps share on the row and returns the ACTION_SEND intent the chooser offers. */
    private static Intent share(RecyclerView list, int position) {
        row(list, position).findViewById(R.id.imageView_share).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Both actions are asserted here, so a wrong intent fails in share rather than in the
        // caller.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }
}
