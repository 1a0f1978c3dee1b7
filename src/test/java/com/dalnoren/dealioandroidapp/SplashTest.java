/*
 * Launches SplashActivity with the server behind it and checks where the splash goes. Without a
 * session it goes to the introduction; with one it refreshes the profile and opens the dashboard.
 * It shows a dialog for an update, for maintenance text, for an unreachable probe URL or for a
 * deactivated account, and an opened link leads to the detail screen it names. Sessions come from
 * ServerTestCase.signIn and server replies from server.setVersion, and the test awaits
 * asynchronous steps with waitFor before asserting.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Open the app: SplashActivity's checks and where it goes. */
public class SplashTest extends ServerTestCase {

    private SplashActivity open(Intent intent) {
        return launch(SplashActivity.class, intent);
    }

    @Test
    public void newUserEndsOnTheIntroduction() {
        open(new Intent());
        assertEquals(IntroductionActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void storedSessionRefreshesTheProfileAndOpensTheDashboard() throws Exception {
        signIn("demo@example.com", "secret123");
        // Clearing the cached user means the later email assert proves the splash fetched the
        // profile again.
        User.getInstance().clearUser();
        // A stored push player id gives the device-id update something to send; the test then
        // waits for the updated_player_id flag that this update sets.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("player_id", "push-1").commit();

        open(new Intent());
        Intent next = nextStarted();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("demo@example.com", User.getInstance().getEmail());
        // the device ids went to the user record
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(context).getBoolean("updated_player_id", false));

        DashboardActivity dashboard = launch(DashboardActivity.class, next);
        assertTrue(dashboard.getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof HomeFragment && fragment.isVisible()));
    }

    /** Back after the splash's three seconds, before the profile is in: no screen opens. */
    @Test
    public void backAfterTheTimerOpensNothing() throws Exception {
        signIn("demo@example.com", "secret123");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("player_id", "push-1").commit();

        SplashActivity splash = open(new Intent());
        // Sleeps past the three-second splash timer before pressing back.
        Thread.sleep(3500);
        splash.onBackPressed();
        // the device ids go to the user record once the profile is in, after the gate was asked
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(context).getBoolean("updated_player_id", false));
        // Checked only after the device-id update, so a screen started late by the profile reply
        // would still be caught here.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void newerVersionAsksToUpdateAndForcedLogoutEndsTheSession() throws Exception {
        signIn("demo@example.com", "secret123");
        // With these version values from the server, the splash asks for an update and, as the
        // last assert shows, drops the stored token.
        server.setVersion(19, "1", "");
        open(new Intent());
        waitFor(() -> shownDialog() != null);
        assertEquals(context.getString(R.string.update_app_desc), shownDialog());
        assertFalse(TokenManager.getInstance(context).hasToken());
    }

    @Test
    public void maintenanceTextIsShown() {
        server.setVersion(18, "0", "Back at nine");
        open(new Intent());
        waitFor(() -> shownDialog() != null);
        assertTrue(shownDialog().contains("Back at nine"));
    }

    @Test
    public void unreachableServerShowsTheAlert() {
        // Points the reachability probe at a local port where nothing answers, so the check fails.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("probe_url", "http://127.0.0.1:1/").commit();
        open(new Intent());
        waitFor(() -> shownDialog() != null);
        assertTrue(shownDialog().startsWith("Cannot fetch your details"));
    }

    @Test
    public void deactivatedAccountIsToldAndSignedOut() throws Exception {
        signIn("inactive@example.com", "secret123");
        open(new Intent());
        waitFor(() -> shownDialog() != null);
        assertTrue(shownDialog().contains("deactivated"));
        assertFalse(TokenManager.getInstance(context).hasToken());
    }

    @Test
    public void sharedLinksOpenTheirContent() throws Exception {
        signIn("demo@example.com", "secret123");
        // Each row holds nav_to, look_at, the expected activity and the extra that must carry the
        // look_at id; nav_to 1 leads to the deals pager.
        String[][] links = {{"news", "501", NewsDetailActivity.class.getName(), "article_id"},
                {"horoscope", "601", HoroscopeActivity.class.getName(), "article_id"},
                {"1", "101", DealsViewPagerActivity.class.getName(), "campaign_id"}};
        for (String[] link : links) {
            // The splash reads both ids from the query of the view intent.
            open(new Intent(Intent.ACTION_VIEW, Uri.parse("dealio://open?look_at=" + link[1] + "&nav_to=" + link[0])));
            Intent next = nextStarted();
            assertEquals(link[2], next.getComponent().getClassName());
            assertEquals(link[1], next.getStringExtra(link[3]));
        }
    }
}
