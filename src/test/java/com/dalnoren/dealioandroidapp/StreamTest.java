/*
 * Opens the stream screen from the dashboard menu through ContentTestCase helpers and checks that
 * the server's two streams are listed. It then taps the first one and waits until the player has
 * been given the expected video id and the server's visit count for that stream reads 61. The
 * player's video id is read by reflection from private fields.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.youtube.player.YouTubePlayerView;

import java.lang.reflect.Field;

import org.junit.Test;

/** Streams: the stream list; a tap plays the stream and counts a signed-in user's visit. */
public class StreamTest extends ContentTestCase {

    /**
     * The listing that count reads a stream's visits value from.
     */
    private static final String STREAMS = "api/Article/list?category=stream";

    @Test
    public void aTappedStreamPlaysAndCountsTheVisit() throws Exception {
        StreamActivity streams = menu(dashboard(), R.id.action_stream, StreamActivity.class);
        RecyclerView list = streams.findViewById(R.id.recyclerView);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = item(list, 0);
        assertEquals("Cooking live: nasi goreng", text(first, R.id.textView_title));

        first.findViewById(R.id.cardView_news).performClick();
        StreamVideoActivity video = opened(StreamVideoActivity.class);
        waitFor(() -> "Xk4pP2fWq1A".equals(playing(video)));
        waitFor(() -> count(STREAMS, "511", "visits") == 61);
    }

    /** The id of the video the player stand-in was told to load. */
    private static String playing(StreamVideoActivity video) {
        try {
            Object player = field(video.findViewById(R.id.youtubePlayerView), YouTubePlayerView.class, "player");
            // The second field is looked up on the player's runtime class, because
            // getDeclaredField ignores inherited fields.
            return (String) field(player, player.getClass(), "videoId");
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
