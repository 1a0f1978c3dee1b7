/*
 * Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubeBaseActivity
 * (the API is not served): a plain Activity, as the stand-in YouTubePlayerView needs no player
 * service bound to its activity.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
