/*
 * Signs in and waits for the home tab's points, so the user's data has arrived before tab 2 is
 * selected. The invite fragment must then show the referral code DEMO01 and total earnings of 200.
 * Share asks for confirmation; only its positive button starts a chooser whose ACTION_SEND text
 * carries the code.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard's invite tab: the referral code, the total earnings and sharing. */
public class InviteTest extends ServerTestCase {

    @Test
    public void inviteShowsTheCodeAndEarningsAndSharesTheCode() throws Exception {
        signIn("demo@example.com", "secret123");
        DashboardActivity dashboard = launch(DashboardActivity.class, new Intent());
        TextView points = dashboard.homeFragment.getView().findViewById(R.id.textView_points);
        waitFor(() -> points.getText().toString().equals("100"));

        dashboard.tabLayout.getTabAt(2).select();
        View tab = dashboard.inviteFragment.getView();
        assertTrue(((TextView) tab.findViewById(R.id.textView_invite_link)).getText().toString().contains("DEMO01"));
        assertEquals("Total Earnings: 200", ((TextView) tab.findViewById(R.id.textView_total_earnings)).getText().toString());

        tab.findViewById(R.id.button_share).performClick();
        assertEquals(context.getString(R.string.share_pop_up_message), shownDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chooser is what gets started; the real share intent sits inside it as EXTRA_INTENT.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(" - DEMO01 "));
    }
}
