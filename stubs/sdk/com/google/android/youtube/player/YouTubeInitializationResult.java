/*
 * Stand-in for the YouTube Android Player API's
 * com.google.android.youtube.player.YouTubeInitializationResult (the API is not served). The
 * stand-in player always initialises, so no failure result exists.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
