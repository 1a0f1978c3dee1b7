/*
 * Plays one video in a YouTube player view and, for a logged-in user, reports a visit to the
 * server. onCreate reads the "url" and "id" extras. The url goes to loadVideo once the player has
 * initialized, and the id goes to recordVisit after TokenManager supplies an access token.
 * Playback and the visit report run independently, and the report's outcome only reaches the log.
 */
package com.dalnoren.dealioandroidapp;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import java.io.IOException;

public class StreamVideoActivity extends YouTubeBaseActivity {

    /**
     * Sends the visit as a GET with every parameter in the query string and a signature header
     * built by AppUtils; it returns at once.
     */
    public void recordVisit(String token, String articleID) {

        // Token, referral code and email are URL-encoded, so characters like '&' or '+' in them
        // can't change the request.
        String url = DealIOApp.getBaseUrl() + "api/Article/list?category=stream&" + "access_token=" + Uri.encode(token) + "&form_action=likes_update&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&article_id=" + articleID + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&type=visit";

        OkHttpClient client = ApiUtils.createHttpClient();

        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));

        builder.url(url);
        builder.get();


        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();

                Log.d("DealIO", "Exception: " + e.getLocalizedMessage());
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // Closing releases the connection; isSuccessful still works afterwards because it
                // reads only the status code.
                response.close();
                if (response.isSuccessful()) {
                    Log.d("DealIO", "Response Successful");

                } else {
                    Log.d("DealIO", "Response Failed");
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream_video);

        YouTubePlayerView youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtubePlayerView);

        final String url = getIntent().getStringExtra("url");
        final String articleID = getIntent().getStringExtra("id");

        // Without a url the player is never initialized, but the visit below is still recorded.
        if (url != null) {
            youTubePlayerView.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
                @Override
                public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {

                    // loadVideo takes a YouTube video id, so the "url" extra, which is item.source
                    // from the list screen, must hold an id rather than a full link.
                    youTubePlayer.loadVideo(url);

                }

                @Override
                public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

                }
            });
        }


        // Record user visit counter
        if (User.getInstance().isUserLoggedIn()) {

            // getToken answers through this callback. On failure nothing happens, so no visit is
            // recorded.
            TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                @Override
                public void onSuccess(TokenData tokenData) {
                    recordVisit(tokenData.getAccessToken(), articleID);
                }

                @Override
                public void onFailure(String failureMessage) {

                }
            });
        }
    }
}
