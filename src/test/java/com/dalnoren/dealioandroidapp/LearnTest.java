/*
 * Reads Learn's three pages and checks the user's points on the server through points. points asks
 * the winner endpoint for the total, with the token that token obtains. Only the last page pays
 * its 5 points; the first page's 10 were paid to this user before. Going back and forward again
 * must not pay twice. The second test shows a refused token ending the loading with a message.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Learn: pages with arrows; a page that carries points credits them once per user. */
public class LearnTest extends ContentTestCase {

    @Test
    public void learnPagesCreditTheirPointsOncePerUser() throws Exception {
        DashboardActivity dashboard = dashboard();
        int before = points();
        LearnActivity learn = menu(dashboard, R.id.action_learn, LearnActivity.class);
        ViewPager pager = learn.findViewById(R.id.viewPager);
        View left = learn.findViewById(R.id.imageButton_left_arrow);
        View right = learn.findViewById(R.id.imageButton_right_arrow);
        // 201 (10 points, paid to this user before), 202 (no points), 203 (5 points)
        page(pager, "Make a list");
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.GONE, left.getVisibility());
        right.performClick();
        page(pager, "Check the total");
        right.performClick();
        page(pager, "Every deal pays points");
        assertEquals(View.GONE, right.getVisibility());
        waitFor(() -> points() == before + 5);

        left.performClick();
        right.performClick();
        // A fixed one-second pause, using waitFor only as a timer. It gives any second credit time
        // to arrive before the total is checked as unchanged.
        long settle = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settle);
        assertEquals(before + 5, points());
    }

    @Test
    public void aRefusedTokenEndsTheLoadingWithAMessage() throws Exception {
        DashboardActivity dashboard = dashboard();
        expireToken("unknown");
        LearnActivity learn = menu(dashboard, R.id.action_learn, LearnActivity.class);
        waitFor(() -> learn.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Unable to contact server. Please try again after sometime.", ShadowToast.getTextOfLatestToast());
    }

    /** The signed-in user's access token. */
    private String token() {
        // A one-element array lets the callback store its answer, with null meaning no answer yet.
        // The wait ends on success or failure, and a failure yields an empty token.
        String[] token = new String[1];
        TokenManager.getInstance(context).getToken(new TokenManager.TokenCallback() {
            @Override
            public void onSuccess(TokenData tokenData) {
                token[0] = tokenData.getAccessToken();
            }

            @Override
            public void onFailure(String error) {
                token[0] = "";
            }
        });
        waitFor(() -> token[0] != null);
        return token[0];
    }

    private int points() {
        try {
            // Any failure, in the request or a missing total, is rethrown unchecked so points can
            // be called inside waitFor lambdas.
            return new JSONObject(get("api/winner/?form_action=user_points&access_token=" + token())).getInt("total");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
