/*
 * Exercises the dashboard as a signed-in user and as a guest, through the launched activity's
 * views and the intents it starts. The signed-in test waits for tiles, banners and points to load.
 * It then taps each of the eight tiles, pairing it by index with TILE_NAMES and TILE_SCREENS, and
 * opens a featured deal from the banner pager. The guest test checks that each account-only entry
 * shows the sign-in dialog and leaves the home tab in place. Further tests cover a small screen's
 * tab labels, an unreachable server, a refused token refresh and the language-dependent redeem
 * picture.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalnoren.dealioandroidapp.auth.AppPreferences;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashboard's home tab and the tabs, and how to redeem from the dashboard's menu. */
public class HomeTest extends ServerTestCase {

    /**
     * Tile labels in adapter order; entry i must match TILE_SCREENS[i], so the two arrays change
     * together.
     */
    private static final String[] TILE_NAMES = {"Today's Deal", "Deal of the Month", "Deal of the Week",
            "Loyalty", "Earn", "Win", "Updates", "News"};
    /**
     * The activity each tile starts, aligned by index with TILE_NAMES and compared by class name.
     */
    private static final Class<?>[] TILE_SCREENS = {DealsActivity.class, DealOfTheMonthActivity.class,
            DealOfTheWeekActivity.class, LoyaltyActivity.class, EarnActivity.class, WinActivity.class,
            UpdatesActivity.class, NewsActivity.class};

    @Test
    public void homeShowsTilesBannersAndPointsAndOpensTheirScreens() throws Exception {
        signIn("demo@example.com", "secret123");
        View home = launch(DashboardActivity.class, new Intent()).homeFragment.getView();
        RecyclerView tiles = home.findViewById(R.id.recyclerView);
        ViewPager banners = home.findViewById(R.id.viewPager_banners);
        TextView points = home.findViewById(R.id.textView_points);
        // the points arrive through PointsFragment (onPointsLoaded)
        waitFor(() -> tiles.getChildCount() == 8 && banners.getChildCount() > 0 && points.getText().toString().equals("100"));

        assertEquals("Dewi Santoso", ((TextView) home.findViewById(R.id.textView_name)).getText().toString());
        assertEquals("81234567890", ((TextView) home.findViewById(R.id.textView_phone_number)).getText().toString());
        for (int i = 0; i < 8; i++) {
            View tile = tiles.getChildAt(i);
            assertEquals(TILE_NAMES[i], ((TextView) tile.findViewById(R.id.textView)).getText().toString());
            tile.performClick();
            assertEquals(TILE_SCREENS[i].getName(), nextStarted().getComponent().getClassName());
        }

        // the running featured deals, one page each; a tap opens them at that deal
        assertEquals(View.GONE, home.findViewById(R.id.shimmerLayout_featured).getVisibility());
        assertEquals(4, banners.getAdapter().getCount());
        assertTrue(home.findViewById(R.id.indicator).getWidth() > 0);
        // Jumps to page 2 without animation, then idles the main looper so the pager lays out and
        // scrolls before the children are searched.
        banners.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // ViewPager children are not in page order, so the page on screen is the child whose left
        // edge minus padding equals the scroll offset; only that child is clicked.
        for (int i = 0; i < banners.getChildCount(); i++) {
            if (banners.getChildAt(i).getLeft() - banners.getPaddingLeft() == banners.getScrollX()) {
                banners.getChildAt(i).performClick();
            }
        }
        Intent opened = nextStarted();
        assertEquals(DealsViewPagerActivity.class.getName(), opened.getComponent().getClassName());
        // The tapped index travels in the campaigns bundle as position, and the opened pager must
        // start on that same page 2.
        assertEquals(2, opened.getBundleExtra("campaigns").getInt("position"));
        ViewPager deals = launch(DealsViewPagerActivity.class, opened).findViewById(R.id.viewPager);
        assertEquals(2, deals.getCurrentItem());
    }

    @Test
    public void guestIsAskedToSignInWhereAnAccountIsNeeded() {
        DashboardActivity dashboard = launch(DashboardActivity.class, new Intent());
        View home = dashboard.homeFragment.getView();
        RecyclerView tiles = home.findViewById(R.id.recyclerView);
        waitFor(() -> tiles.getChildCount() == 8);
        assertEquals("", ((TextView) home.findViewById(R.id.textView_name)).getText().toString());

        // Loyalty, the Invite, Points and Profile tabs, Learn and Laugh
        Runnable[] entries = {() -> tiles.getChildAt(3).performClick(), () -> dashboard.tabLayout.getTabAt(2).select(),
                () -> dashboard.tabLayout.getTabAt(3).select(), () -> dashboard.tabLayout.getTabAt(4).select(),
                () -> shadowOf(dashboard).clickMenuItem(R.id.action_learn), () -> shadowOf(dashboard).clickMenuItem(R.id.action_laugh)};
        // Each entry runs in turn: the Loyalty tile (index 3), tabs 2 to 4, then Learn and Laugh.
        // The dialog is dismissed after each entry so the next one's dialog becomes the latest. No
        // activity may start, tab 0 stays selected and the home fragment stays shown.
        for (Runnable entry : entries) {
            entry.run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(context.getString(R.string.dashboard_login_message), shownDialog());
            ShadowDialog.getLatestDialog().dismiss();
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertEquals(0, dashboard.tabLayout.getSelectedTabPosition());
            assertFalse(dashboard.homeFragment.isHidden());
        }

        home.findViewById(R.id.ll_profile).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.dashboard_login_message), shownDialog());
        // Unlike the dismissed dialogs, this one is accepted; that starts Splash with from_popup
        // 0, which in turn starts sign-in.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent splash = nextStarted();
        assertEquals(0, splash.getIntExtra("from_popup", -1));
        launch(SplashActivity.class, splash);
        assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabLabelsAreWholeOnASmallScreen() {
        // At 320 by 640 dp with native graphics, text is really measured; every visible tab label
        // must fit on one line with nothing ellipsized.
        TabLayout tabs = launch(DashboardActivity.class, new Intent()).tabLayout;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.TabView tab = tabs.getTabAt(i).view;
            for (int j = 0; j < tab.getChildCount(); j++) {
                if (tab.getChildAt(j) instanceof TextView && tab.getChildAt(j).getVisibility() == View.VISIBLE) {
                    Layout label = ((TextView) tab.getChildAt(j)).getLayout();
                    assertEquals(1, label.getLineCount());
                    assertEquals(0, label.getEllipsisCount(0));
                }
            }
        }
    }

    @Test
    public void unreachableServerToastsAndShowsTheGrid() {
        // Points base_url at local port 1 so the home request fails. commit writes synchronously,
        // before the launch reads it. The test expects a toast, the tile shimmer gone and the grid
        // shown.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("base_url", "http://127.0.0.1:1/").commit();
        View home = launch(DashboardActivity.class, new Intent()).homeFragment.getView();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to contact server. Please try again after sometime.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, home.findViewById(R.id.shimmerLayout_tiles).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void refusedTokenRefreshStillEndsTheBannerShimmer() throws Exception {
        signIn("demo@example.com", "secret123");
        // The refresh is refused, yet the banner shimmer must still hide and the pager show.
        expireToken("unknown");
        View home = launch(DashboardActivity.class, new Intent()).homeFragment.getView();
        waitFor(() -> home.findViewById(R.id.shimmerLayout_featured).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.viewPager_banners).getVisibility());
    }

    @Test
    public void howToRedeemShowsThePictureOfTheLanguage() {
        DashboardActivity dashboard = launch(DashboardActivity.class, new Intent());
        // The first pass runs in the default language; the end of each pass sets device_language
        // to "in", so the second pass expects the _id picture.
        int[] pictures = {R.drawable.drawable_redeem_background, R.drawable.drawable_redeem_background_id};
        for (int picture : pictures) {
            shadowOf(dashboard).clickMenuItem(R.id.action_how_to_redeem);
            RedeemActivity redeem = launch(RedeemActivity.class, nextStarted());
            ImageView image = redeem.findViewById(R.id.imageView);
            assertEquals(picture, shadowOf(image.getDrawable()).getCreatedFromResId());
            new AppPreferences(context).edit().putString("device_language", "in").apply();
        }
    }
}
