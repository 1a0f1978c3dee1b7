package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnoren.dealioandroidapp.api.AppUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** What the tests of the content screens share: the dashboard's ways in, lists, pages, the server's counts. */
abstract class ContentTestCase extends ServerTestCase {

    /** The demo user's dashboard, as Splash opens it for a stored session. */
    DashboardActivity dashboard() throws Exception {
        signIn("demo@example.com", "secret123");
        return launch(DashboardActivity.class, new Intent());
    }

    /** Taps the home tile with this title and opens the screen it starts. */
    static <T extends Activity> T tile(DashboardActivity dashboard, String title, Class<T> screen) {
        RecyclerView tiles = dashboard.findViewById(R.id.recyclerView);
        waitFor(() -> tiles.getAdapter().getItemCount() > 0);
        int position = 0;
        while (!((TextView) item(tiles, position).findViewById(R.id.textView)).getText().toString().equals(title))
            position++;
        item(tiles, position).performClick();
        return opened(screen);
    }

    /** Chooses an entry of the dashboard's toolbar menu and opens the screen it starts. */
    static <T extends Activity> T menu(DashboardActivity dashboard, int id, Class<T> screen) {
        shadowOf(dashboard).clickMenuItem(id);
        return opened(screen);
    }

    /** Opens the next screen the app started, checking it is the one expected. */
    static <T extends Activity> T opened(Class<T> screen) {
        Intent next = nextStarted();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return launch(screen, next);
    }

    /** The list's item at position, scrolled into view. */
    static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The pager's page whose WebView was given text. */
    static View page(ViewGroup pager, String text) {
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (shown(pager.getChildAt(i)).contains(text))
                    found[0] = pager.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The markup the page's WebView was given to show, as is (a data: URL is cut at a '#'). */
    static String shown(View page) {
        WebView webView = (WebView) page.findViewById(page.findViewById(R.id.webView) != null ? R.id.webView : R.id.webView_description);
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** What the app handed the chooser to send (Glide's image load answers on the main looper). */
    static Intent shared() {
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** The dealio:// link the app shared along with an image. */
    static String sharedLink() {
        Intent send = shared();
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        Matcher link = Pattern.compile("dealio://\\S+").matcher(send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(link.find());
        return link.group();
    }

    /** The stand-in server's answer to a GET signed as the app signs its requests. */
    String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        connection.setRequestProperty("api_signature", AppUtils.buildSignedRequest(context));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A count (likes, shares, visits) of the row with this id of a list answer. */
    int count(String path, String id, String key) {
        try {
            return Integer.parseInt(row(path, id).getString(key));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The row with this id of a list answer ([status, rows]), as the demo user sees it. */
    JSONObject row(String path, String id) throws Exception {
        JSONArray rows = new JSONArray(get(path + (path.contains("?") ? "&" : "?") + "referral_code=DEMO01")).getJSONArray(1);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("id").equals(id))
                return rows.getJSONObject(i);
        }
        return null;
    }
}
