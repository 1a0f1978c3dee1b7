package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;

/** Job J30, winners: the winner cards; like and share a winner. */
public class WinnersTest extends ContentTestCase {

    @Test
    public void winnersShowAndCanBeLikedAndShared() throws Exception {
        Winners_v2_Activity winners = menu(dashboard(), R.id.action_winners, Winners_v2_Activity.class);
        ViewPager pager = winners.findViewById(R.id.viewPager);
        // featured, deal of the month, deal of the week; the two without a winner image left out
        waitFor(() -> pager.getAdapter().getCount() > 0);
        assertEquals(3, pager.getAdapter().getCount());
        View month = card(pager, "Fajar Nugroho");
        assertEquals("Shopping spree of the month winner\nwon a month of free groceries", text(month, R.id.textView_winner_details));

        month.findViewById(R.id.ll_likes).performClick();
        waitFor(() -> "7".equals(text(card(pager, "Fajar Nugroho"), R.id.textView_likes)));
        card(pager, "Tari Wulandari").findViewById(R.id.ll_shares).performClick();
        Intent send = shared();
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("2099-12-31\nTari Wulandari\nWeekly snack draw", send.getStringExtra(Intent.EXTRA_TEXT));
        waitFor(() -> "3".equals(text(card(pager, "Tari Wulandari"), R.id.textView_shares)));
        JSONObject week = new JSONObject(get("api/winner/?form_action=app_winners&referral_code=DEMO01"))
                .getJSONArray("Deal of the week").getJSONObject(1);
        assertEquals("1", week.getString("is_share"));
    }

    /** The card of the winner with this name. */
    private static View card(ViewPager pager, String name) {
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (text(pager.getChildAt(i), R.id.textView_winner_name).equals(name))
                    found[0] = pager.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }
}
