/*
 * Runs news from list to detail pager to shared link, checking server counts for article 503 in
 * NEWS through count and row. The list puts featured articles first, and only those show the
 * featured mark. The second test empties the server's news through reflection on its store, then
 * points the app at an unreachable address; the empty view must appear both times. The third test
 * removes 503's image, so sharing it from a deep link gives text with no stream.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

/** News: the list, the detail pager, visits, likes and shares, the shared link. */
public class NewsTest extends ContentTestCase {

    /**
     * Server path of the news list; count and row find items in it by id.
     */
    private static final String NEWS = "api/Article/list?category=news";

    @Test
    public void readLikeAndShareNewsThenOpenTheSharedLink() throws Exception {
        NewsActivity news = tile(dashboard(), "News", NewsActivity.class);
        RecyclerView list = news.findViewById(R.id.recyclerView);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // featured first
        assertEquals("Five ways to stretch your monthly budget", text(item(list, 0), R.id.textView_title));
        assertEquals(View.VISIBLE, item(list, 0).findViewById(R.id.imageView_featured).getVisibility());
        assertEquals(View.GONE, item(list, 1).findViewById(R.id.imageView_featured).getVisibility());
        assertEquals("Night markets reopen in Jakarta", text(item(list, 2), R.id.textView_title));

        // Tapping row 2's card opens the pager on index 2. The left arrow then moves to page 1,
        // whose visit count must reach 36.
        item(list, 2).findViewById(R.id.cardView_news).performClick();
        NewsDetailActivity detail = opened(NewsDetailActivity.class);
        ViewPager pager = detail.findViewById(R.id.viewPager_news);
        assertEquals(2, pager.getCurrentItem());
        page(pager, "Street food stalls").findViewById(R.id.left_arrow).performClick();
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> count(NEWS, "503", "visits") == 36);

        View page = page(pager, "pulsa");
        page.findViewById(R.id.ll_likes).performClick();
        assertEquals("5", text(page, R.id.textView_likes));
        page.findViewById(R.id.ll_shares).performClick();
        assertEquals("2", text(page, R.id.textView_shares));
        String link = sharedLink();
        waitFor(() -> count(NEWS, "503", "likes") == 5 && count(NEWS, "503", "shares") == 2);
        // Besides the count, is_like "1" shows the server recorded this user's like.
        assertEquals("1", row(NEWS, "503").getString("is_like"));

        launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        NewsDetailActivity linked = opened(NewsDetailActivity.class);
        ViewPager linkedPager = linked.findViewById(R.id.viewPager_news);
        assertEquals("5", text(page(linkedPager, "pulsa"), R.id.textView_likes));
        // The shared link opens a pager holding only the linked article, and back from it starts
        // the dashboard.
        assertEquals(1, linkedPager.getAdapter().getCount());
        linked.onBackPressed();
        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void noNewsOrNoServerShowsTheEmptyView() throws Exception {
        // The server keeps its data in a private store field, read through reflection. Removing
        // every article whose category is news leaves the list call nothing to return.
        Field store = server.getClass().getDeclaredField("store");
        store.setAccessible(true);
        Object data = field(store.get(server), "data");
        ((List<?>) field(data, "articles")).removeIf(article -> "news".equals(field(article, "category")));
        NewsActivity news = launch(NewsActivity.class, new Intent());
        waitFor(() -> news.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, news.findViewById(R.id.recyclerView).getVisibility());

        // Local port 1, written with commit before the launch; the failed request must also end in
        // the empty view.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("base_url", "http://127.0.0.1:1/").commit();
        NewsActivity offline = launch(NewsActivity.class, new Intent());
        waitFor(() -> offline.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void newsWhoseImageFailsIsSharedAsText() throws Exception {
        loseImage("articles", "503", "image");
        signIn("demo@example.com", "secret123");
        // The deep link names article 503 and the news section, so Splash opens that article's
        // detail directly.
        launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("dealio://open?look_at=503&nav_to=news")));
        NewsDetailActivity detail = opened(NewsDetailActivity.class);
        page(detail.findViewById(R.id.viewPager_news), "pulsa").findViewById(R.id.ll_shares).performClick();
        Intent send = shared();
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
