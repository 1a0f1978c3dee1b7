/*
 * Plays a campaign video handed in as JSON and reports the viewer's progress on it to the server.
 * onCreate parses the "campaign" extra into a Deal, points the VideoView at its actionLink and
 * records campaign status "2" once a token arrives. When the video completes, messageHandler gets
 * message 1, fetches a token and calls sendAuthorizedRequest on the campaign's completion URL. A
 * successful reply comes back as message 3, which toasts the outcome, records status "3", relabels
 * the next-step buttons by dealId and shows the success popup. OkHttp callbacks run off the UI
 * thread, so they pass their results through messageHandler, and updateInProgress keeps a second
 * completion request from starting while one is still pending.
 */
package com.dalnoren.dealioandroidapp;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.Deal;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import java.io.IOException;

import org.json.JSONObject;

public class VideoActivity extends AppCompatActivity {
    VideoView videoView;
    Button positiveButton, neutralButton, negativeButton;
    TextView bufferingText, nextStepDescription;
    View successPopup;
    /**
     * Raw JSON from the "campaign" extra; stays empty when the activity was started without
     * extras.
     */
    String campaignJson = "";
    /**
     * Stays null unless the extra parsed; the button listeners, the handler and
     * insertCampaignStatus all read its fields.
     */
    Deal campaign = null;

    Toolbar toolbar;
    /**
     * Optional "deal_id" extra, forwarded to Deals_v2_Activity by the popup's OK button when it is
     * not null.
     */
    String dealId;
    CardView nextStepCard;
    boolean pointsRequested = false;
    /**
     * Set true when sendAuthorizedRequest starts and back to false on every way it ends, so a
     * completion that arrives in between sends no second request.
     */
    boolean updateInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        //send general analytics to firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, VideoActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", bundle);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        bufferingText = (TextView) findViewById(R.id.textView_buffering_progress);
        nextStepDescription = (TextView) findViewById(R.id.textView_next_step_description);

        successPopup = findViewById(R.id.layout_success_pop_up);
        // The popup and the next-step card stay hidden until message 3 calls showSuccessPopup.
        successPopup.setVisibility(View.GONE);

        nextStepCard = (CardView) findViewById(R.id.cardView_next_step);
        nextStepCard.setVisibility(View.GONE);

        videoView = (VideoView) findViewById(R.id.videoView);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as the media is prepared, with no user action.
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion is routed through the handler as what 1, so the points request begins
                // from the same place as the other playback events.
                messageHandler.sendEmptyMessage(1);
            }
        });

        videoView.setOnErrorListener(
                new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int
                            extra)
                    {
                        // The "extra" checks run after the "what" checks, so a known extra code
                        // overwrites the general text. For example, what = MEDIA_ERROR_UNKNOWN
                        // with extra = MEDIA_ERROR_IO ends with "Media IO Error".
                        Message message = new Message();
                        message.what = 2;
                        Bundle data = new Bundle();

                        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                            data.putString("response", "Unknown Error");
                        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
                        {
                            data.putString("response", "Server Error");
                        }
                        if (extra == MediaPlayer.MEDIA_ERROR_IO)
                        {
                            data.putString("response", "Media IO Error");
                        } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED)
                        {
                            data.putString("response", "Media Malformed Url");
                        } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED)
                        {
                            data.putString("response", "Unsupported Media Error");
                        } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT)
                        {
                            data.putString("response", "TimeOut Error");
                        }
                        message.setData(data);
                        messageHandler.sendMessage(message);

                        // Returning true reports the error as handled, so VideoView shows no error
                        // dialog of its own, whose dismissal would report completion.
                        return true;
                    }
                });

        videoView.setOnInfoListener(
                new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // Rendering start and buffering end both show the "playing" text, and only
                        // buffering start shows the buffering text.
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            bufferingText.setText(getResources().getString(R.string.video_playing));
                        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            bufferingText.setText(getResources().getString(R.string.video_buffering));
                        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                            bufferingText.setText(getResources().getString(R.string.video_playing));
                        }
                        // Returning false leaves the info event marked as unhandled by this
                        // listener.
                        return false;
                    }
                });


        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            campaignJson = intentExtras.getString("campaign");
            dealId = intentExtras.getString("deal_id");
            Gson gson = new Gson();
            // Gson returns null for a null or empty string, so the video is set up only when the
            // extra actually held a campaign.
            campaign = gson.fromJson(campaignJson, Deal.class);
            if (campaign != null) {
                try {
                    Uri videoUri = Uri.parse(campaign.actionLink);
                    videoView.setVideoURI(videoUri);
                    videoView.requestFocus();
                } catch (Exception e) {
                    // If the URI cannot be parsed or set, the error is only logged and the player
                    // is left without a source.
                    e.printStackTrace();
                }

                Bundle extras = new Bundle();
                extras.putString("url", campaign.actionLink);
            }
        }

        positiveButton = (Button) findViewById(R.id.button_positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dealId must be a decimal integer string, because it is parsed on every
                // comparison. Values 1, 2, 3, 5 and 6 pick the next screen, and any other value
                // opens nothing.
                if (Integer.parseInt(campaign.dealId) == 1) {
                    startActivity(new Intent(VideoActivity.this, DealOfTheWeekActivity.class));
                } else if (Integer.parseInt(campaign.dealId) == 2) {
                    startActivity(new Intent(VideoActivity.this, EarnActivity.class));
                } else if (Integer.parseInt(campaign.dealId) == 3) {
                    startActivity(new Intent(VideoActivity.this, DealOfTheMonthActivity.class));
                } else if (Integer.parseInt(campaign.dealId) == 5) {
                    startActivity(new Intent(VideoActivity.this, EarnActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else if (Integer.parseInt(campaign.dealId) == 6) {
                    startActivity(new Intent(VideoActivity.this, WinActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                // Every path, including an unmatched dealId, reports RESULT_OK to the caller and
                // closes this screen.
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
        });

        neutralButton = (Button) findViewById(R.id.button_neutral);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only deal types 5 and 6 navigate from this button. It goes the opposite way to
                // the positive button (5 to Win, 6 to Earn), matching the go_to_win and go_to_earn
                // labels set in message 3.
                if (Integer.parseInt(campaign.dealId) == 1) {
                } else if (Integer.parseInt(campaign.dealId) == 2) {
                } else if (Integer.parseInt(campaign.dealId) == 3) {
                } else if (Integer.parseInt(campaign.dealId) == 5) {
                    startActivity(new Intent(VideoActivity.this, WinActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else if (Integer.parseInt(campaign.dealId) == 6) {
                    startActivity(new Intent(VideoActivity.this, EarnActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
        });

        negativeButton = (Button) findViewById(R.id.button_negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK, new Intent());
                // CLEAR_TOP sends the user back to the dashboard, removing activities stacked
                // above an existing dashboard in the task.
                startActivity(new Intent(VideoActivity.this, DashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();
                Bundle extras = new Bundle();
                extras.putString("campaign_type", campaign.dealName);
            }
        });


        // Status "2" is recorded as soon as a token is available. A token failure is ignored, so
        // nothing is recorded in that case.
        TokenManager tm = TokenManager.getInstance(getApplicationContext());
        tm.getToken(new TokenManager.TokenCallback() {
            @Override
            public void onSuccess(TokenData tokenData) {
                insertCampaignStatus(tokenData.getAccessToken(), "2");
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's Up arrow simply closes the screen rather than navigating to a parent.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the popup together with the next-step card. Its OK button opens the deal list for
     * dealId when one was passed, and it closes this activity either way.
     */
    private void showSuccessPopup() {
        successPopup.setVisibility(View.VISIBLE);
        nextStepCard.setVisibility(View.VISIBLE);
        Button okayButton = (Button) successPopup.findViewById(R.id.button_ok);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dealId != null)
                    startActivity(new Intent(VideoActivity.this, Deals_v2_Activity.class).putExtra("deal_id", dealId));
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // 1: video finished, 2: playback error, 3: points request answered
    public Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Playback finished: get a fresh token, then call the completion URL unless a
                    // request is already in flight.
                    if (!pointsRequested) {
                        TokenManager tm = TokenManager.getInstance(getApplicationContext());
                        tm.getToken(new TokenManager.TokenCallback() {
                            @Override
                            public void onSuccess(TokenData tokenData) {
                                if (!updateInProgress)
                                    sendAuthorizedRequest(tokenData.getAccessToken(), campaign.actionCompletionUrl);
                            }

                            @Override
                            public void onFailure(String error) {
                            }
                        });
                    }
                    break;
                }
                case 2: {
                    // Shows the text that onError put under "response".
                    Toast.makeText(VideoActivity.this, msg.getData().get("response").toString(), Toast.LENGTH_SHORT).show();
                    break;
                }
                case 3: {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", campaign.actionLink);
                    // The body is normalised before comparison. For example, a raw body of
                    // "\"true\"\n" becomes true.
                    String message = msg.getData().getString("response").replace("\"", "").trim();
                    if (message.equalsIgnoreCase("true")) {
                        Toast.makeText(VideoActivity.this, "Points Added Successfully", Toast.LENGTH_SHORT).show();

                        TokenManager tm = TokenManager.getInstance(getApplicationContext());
                        tm.getToken(new TokenManager.TokenCallback() {
                            @Override
                            public void onSuccess(TokenData tokenData) {
                                // Status "3" is recorded only when the server confirms the points
                                // were added.
                                insertCampaignStatus(tokenData.getAccessToken(), "3");
                            }

                            @Override
                            public void onFailure(String error) {
                            }
                        });
                    } else if (message.equalsIgnoreCase("false")) {
                        Toast.makeText(VideoActivity.this, "Your have earned maximum points for this action", Toast.LENGTH_SHORT).show();
                    }
                    // Campaigns whose action is 5 get no next-step text, button labels or popup.
                    if (Integer.parseInt(campaign.action) != 5) {
                        if (Integer.parseInt(campaign.dealId) == 1) {
                            nextStepDescription.setText(getResources().getString(R.string.check_out_dow));
                            positiveButton.setText(getResources().getString(R.string.take_me));
                            negativeButton.setText(getResources().getString(R.string.go_home));
                            neutralButton.setVisibility(View.GONE);
                        } else if (Integer.parseInt(campaign.dealId) == 2) {
                            nextStepDescription.setText(getResources().getString(R.string.check_out_more_deals));
                            positiveButton.setText(getResources().getString(R.string.take_me));
                            negativeButton.setText(getResources().getString(R.string.go_home));
                            neutralButton.setVisibility(View.GONE);
                        } else if (Integer.parseInt(campaign.dealId) == 3) {
                            nextStepDescription.setText(getResources().getString(R.string.check_out_dom));
                            positiveButton.setText(getResources().getString(R.string.take_me));
                            negativeButton.setText(getResources().getString(R.string.go_home));
                            neutralButton.setVisibility(View.GONE);
                        } else if (Integer.parseInt(campaign.dealId) == 5) {
                            nextStepDescription.setText(getResources().getString(R.string.earn_message));
                            positiveButton.setText(getResources().getString(R.string.back_to_earn));
                            neutralButton.setText(getResources().getString(R.string.go_to_win));
                            negativeButton.setText(getResources().getString(R.string.go_home));
                        } else if (Integer.parseInt(campaign.dealId) == 6) {
                            nextStepDescription.setText(getResources().getString(R.string.win_message));
                            positiveButton.setText(getResources().getString(R.string.back_to_win));
                            neutralButton.setText(getResources().getString(R.string.go_to_earn));
                            negativeButton.setText(getResources().getString(R.string.go_home));
                        } else {
                            nextStepDescription.setText(getResources().getString(R.string.check_out_more_deals));
                            positiveButton.setText(getResources().getString(R.string.take_me));
                            positiveButton.setVisibility(View.GONE);
                            negativeButton.setText(getResources().getString(R.string.go_home));
                        }

                        // RESULT_OK is set before the popup so the caller gets it however the user
                        // leaves.
                        VideoActivity.this.setResult(Activity.RESULT_OK, new Intent());
                        showSuccessPopup();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return true;
        }
    });

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the screen. It shows the initializing text
        // until the next info event replaces it.
        bufferingText.setText(getResources().getString(R.string.initializing_video) + ". " + getResources().getString(R.string.please_wait));
    }

    private void sendAuthorizedRequest(String accessToken, String url) {
        // Cleared on each completion path in the callbacks and in the catch below.
        updateInProgress = true;
        // Removes the placeholder token parameter and appends the real token, the encoded email
        // and app=1. For example, "...?access_token=no&id=7" becomes
        // "...?id=7&access_token=T&email=a%40b.c&app=1".
        url = url.replace("access_token=no&", "");
        url += "&access_token=" + accessToken +
                "&email=" + Uri.encode(User.getInstance().getEmail()) + "&app=1";
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);
        // Start time for the elapsed-time value stored in bundle when the request fails.
        final long startTime = System.currentTimeMillis();
        try {
            // Create OkHttpClient instance
            OkHttpClient client = ApiUtils.createHttpClient();

            // Create request
            Request.Builder builder = new Request.Builder();
            builder.addHeader("Content-Type", "application/json");
            // Each request carries a signature header built by AppUtils from the application
            // context.
            builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
            builder.url(url);
            builder.get();


            // Send request and handle response
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // Sends what 4, which falls to the handler's default case and changes nothing
                    // on screen.
                    messageHandler.sendEmptyMessage(4);
                    bundle.putString("status", "failed");
                    bundle.putString("response", e.getLocalizedMessage());
                    bundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                    updateInProgress = false;
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // string() reads the whole body once and closes it, so resp is the only copy
                    // available to both branches.
                    final String resp = response.body().string();
                    if (response.isSuccessful()) {
                        Bundle data = new Bundle();
                        data.putString("response", resp);
                        Message message = new Message();
                        message.setData(data);
                        // The raw body is passed on as message 3, which decides between the true
                        // and false replies.
                        message.what = 3;
                        messageHandler.sendMessage(message);
                        updateInProgress = false;
                    } else {
                        messageHandler.sendEmptyMessage(4);
                        try {
                            // Prefers the server's "error_description" field and falls back to the
                            // raw body when the reply is not JSON or lacks that key.
                            JSONObject object = new JSONObject(resp);
                            String error = object.getString("error_description");
                            bundle.putString("response", error);
                        } catch (Exception e) {
                            e.printStackTrace();
                            bundle.putString("response", resp);
                        }
                        bundle.putString("status", "failed");
                        bundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                        updateInProgress = false;
                    }
                }
            });
        } catch (Exception e) {
            // Catches errors raised while building or enqueueing the request, such as an invalid
            // URL rejected by the builder, so the flag is still cleared.
            e.printStackTrace();
            messageHandler.sendEmptyMessage(4);
            updateInProgress = false;
        }
    }

    /**
     * Records a campaign status with the server: "2" when the screen opens and "3" after points
     * are granted. The query is built from the campaign's id, audience, day and action plus the
     * user's encoded referral code and email. It is sent without waiting for or using the reply.
     */
    private void insertCampaignStatus(String accessToken, String status) {
        String url = DealIOApp.getBaseUrl() +
                "?access_token=" + accessToken +
                "&form_action=api_status_insert" +
                "&campaign_id=" + campaign.id +
                "&audience_id=" + campaign.audienceId +
                "&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) +
                "&day=" + campaign.days +
                "&action_id=" + campaign.action +
                "&campaign_status=" + status +
                "&email=" + Uri.encode(User.getInstance().getEmail()) +
                "&app=1";


        //insert campaign records
        try {
            // Create OkHttpClient instance
            OkHttpClient client = ApiUtils.createHttpClient();

            // Create request
            Request.Builder builder = new Request.Builder();
            builder.addHeader("Content-Type", "application/json");
            builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
            builder.url(url);
            builder.get();

            // Send request and handle response
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // The success body is read and discarded, and close below releases the
                        // connection for both successful and unsuccessful replies.
                        response.body().string();
                    }
                    response.close();
                }
            });
        } catch (Exception e) {
            // Failures while building the request are only logged, so the status update is skipped
            // without telling the user.
            e.printStackTrace();
        }
    }
}
