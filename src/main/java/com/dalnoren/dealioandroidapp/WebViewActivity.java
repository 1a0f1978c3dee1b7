/*
 * Shows a campaign's web page, reports campaign status to the server, and for two action types
 * submits a points request, then offers next-step buttons that route to other screens. onCreate
 * parses the campaign from the launching Intent with Gson, loads its action link, and once a token
 * arrives it reports status "2". PageClient posts message 1 to the handler after each page
 * finishes loading; the handler either starts submitPoints or shows the failed pop-up.
 * submitPoints runs an OkHttp call whose callbacks post message 2 or 3 back, and the handler then
 * shows a toast, the success pop-up, or an error. The parsed campaign, pointsEarned and
 * requestInProgress are shared by the buttons, the handler and the network callbacks.
 */
package com.dalnoren.dealioandroidapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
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

public class WebViewActivity extends AppCompatActivity
{
    Toolbar toolbar;
    WebView webView;
    /**
     * Found inside the toolbar rather than the activity layout; PageClient shows it when a page
     * starts and hides it when the page finishes.
     */
    ProgressBar progressBar;

    /**
     * The unnumbered card, description and button set belong to the success pop-up (message 2).
     * The set ending in 2 belongs to the failed pop-up (the sorry page).
     */
    CardView nextStepCard;
    CardView nextStepCard2;

    TextView nextStepDescription;
    TextView nextStepDescription2;

    Button positiveButton;
    Button neutralButton;
    Button negativeButton;

    Button positiveButton2;
    Button neutralButton2;
    Button negativeButton2;

    /**
     * Read from the "deal_id" extra and handed back to Deals_v2_Activity by the pop-up OK buttons.
     * It stays null when the Intent carries no extras.
     */
    String dealId;
    /**
     * Raw JSON from the "campaign" extra; it is kept only as the input to Gson in onCreate.
     */
    String campaignJson = "";
    /**
     * Stays null unless onCreate finds extras. The button listeners, handler, PageClient and both
     * request methods read its fields with no null check, so the activity must be started with the
     * campaign extra.
     */
    Deal campaign = null;

    View successPopUp;
    View failedPopUp;

    /**
     * Written only when the action is 5: true after a successful points response and false after a
     * failed one. The action 5 path in case 1 checks it so that later page loads don't submit
     * again.
     */
    boolean pointsEarned = false;
    /**
     * Set at the start of submitPoints and cleared on every outcome: failure callback, non-2xx
     * response, 2xx response and thrown exception. Only the action 5 path checks it before
     * submitting.
     */
    boolean requestInProgress = false;

    /**
     * The handler sets the description and button labels of the second card before calling this.
     * The OK button is wired here each time the pop-up is shown.
     */
    private void showFailedPopUp()
    {
        failedPopUp.setVisibility(View.VISIBLE);
        nextStepCard2.setVisibility(View.VISIBLE);

        Button buttonOk = (Button) failedPopUp.findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only a known deal id reopens the deals screen. With no id, OK just closes this
                // activity.
                if (dealId != null)
                {
                    startActivity(new Intent(WebViewActivity.this, Deals_v2_Activity.class).putExtra("deal_id", dealId));
                }

                finish();
            }
        });
    }

    /**
     * Pairs the success layout with the first next-step card. Unlike the failed pop-up, OK always
     * starts Deals_v2_Activity, even when dealId is null.
     */
    private void showSuccessPopUp()
    {
        successPopUp.setVisibility(View.VISIBLE);
        nextStepCard.setVisibility(View.VISIBLE);

        Button buttonOk = (Button) successPopUp.findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(WebViewActivity.this, Deals_v2_Activity.class).putExtra("deal_id", dealId));
                finish();
            }
        });
    }

    /**
     * Order matters: views and listeners are set up first, then extras are parsed and the page is
     * loaded, then the status report runs. The listeners read campaign only when clicked, so
     * wiring them before parsing is fine.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // Logs one screen-view event named after this class on each create.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", WebViewActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", bundle);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar must run first or getSupportActionBar returns null. The up arrow it
        // enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressBar = (ProgressBar) toolbar.findViewById(R.id.progressBar);

        webView = (WebView) findViewById(R.id.webView);
        // JavaScript and DOM storage are enabled so campaign pages that rely on scripts and local
        // storage can run; zoom is turned off.
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // PageClient keeps navigation inside this WebView and drives the handler; the plain
        // WebChromeClient adds the browser UI hooks such as JavaScript dialogs.
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new WebChromeClient());

        // The pop-ups and next-step cards start hidden; only showSuccessPopUp and showFailedPopUp
        // make them visible.
        successPopUp = findViewById(R.id.layout_success_pop_up);
        successPopUp.setVisibility(View.GONE);

        failedPopUp = findViewById(R.id.layout_failed_pop_up);
        failedPopUp.setVisibility(View.GONE);

        nextStepCard = (CardView) findViewById(R.id.cardView_next_step);
        nextStepCard.setVisibility(View.GONE);

        nextStepDescription = (TextView) findViewById(R.id.textView_next_step_description);

        nextStepCard2 = (CardView) findViewById(R.id.cardView_next_step_2);
        nextStepCard2.setVisibility(View.GONE);

        nextStepDescription2 = (TextView) findViewById(R.id.textView_next_step_description_2);

        // Routes by the numeric deal id: 1 opens DealOfTheWeekActivity, 2 opens EarnActivity, 3
        // opens DealOfTheMonthActivity, 5 opens EarnActivity, 6 opens WinActivity. Any other id
        // starts nothing. Every click then sets RESULT_OK and finishes. A non-numeric dealId makes
        // parseInt throw NumberFormatException.
        positiveButton = (Button) findViewById(R.id.button_positive);
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // campaign.dealId is parsed again in each branch. Example: "3" fails the first two
                // tests and opens DealOfTheMonthActivity.
                if (Integer.parseInt(campaign.dealId) == 1)
                {
                    startActivity(new Intent(WebViewActivity.this, DealOfTheWeekActivity.class));
                }
                else if (Integer.parseInt(campaign.dealId) == 2)
                {
                    startActivity(new Intent(WebViewActivity.this, EarnActivity.class));
                }
                else if (Integer.parseInt(campaign.dealId) == 3)
                {
                    startActivity(new Intent(WebViewActivity.this, DealOfTheMonthActivity.class));
                }
                else if (Integer.parseInt(campaign.dealId) == 5)
                {
                    // Ids 5 and 6 open their screen with the clear-top and reorder-to-front flags,
                    // while ids 1 to 3 start a plain instance.
                    startActivity(new Intent(WebViewActivity.this, EarnActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                else if (Integer.parseInt(campaign.dealId) == 6)
                {
                    startActivity(new Intent(WebViewActivity.this, WinActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }

                setResult(RESULT_OK, new Intent());

                finish();
            }
        });

        // Same routing as positiveButton, but for the failed pop-up's card.
        positiveButton2 = (Button) findViewById(R.id.button_positive_2);
        positiveButton2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (Integer.parseInt(campaign.dealId) == 1)
                {
                    startActivity(new Intent(WebViewActivity.this, DealOfTheWeekActivity.class));
                }
                else if (Integer.parseInt(campaign.dealId) == 2)
                {
                    startActivity(new Intent(WebViewActivity.this, EarnActivity.class));
                }
                else if (Integer.parseInt(campaign.dealId) == 3)
                {
                    startActivity(new Intent(WebViewActivity.this, DealOfTheMonthActivity.class));
                }
                else if (Integer.parseInt(campaign.dealId) == 5)
                {
                    startActivity(new Intent(WebViewActivity.this, EarnActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                else if (Integer.parseInt(campaign.dealId) == 6)
                {
                    startActivity(new Intent(WebViewActivity.this, WinActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }

                setResult(RESULT_OK, new Intent());

                finish();
            }
        });

        // Crosses over from the positive button: id 5 opens WinActivity and id 6 opens
        // EarnActivity. For ids 1 to 3 the handler hides this button, and here they skip straight
        // to finishing.
        neutralButton = (Button) findViewById(R.id.button_neutral);
        neutralButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only ids other than 1, 2 and 3 reach the inner tests. An id such as 4 matches
                // neither inner branch and just finishes with RESULT_OK.
                if (Integer.parseInt(campaign.dealId) != 1 && Integer.parseInt(campaign.dealId) != 2 && Integer.parseInt(campaign.dealId) != 3)
                {
                    if (Integer.parseInt(campaign.dealId) == 5)
                    {
                        startActivity(new Intent(WebViewActivity.this, WinActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                    else if (Integer.parseInt(campaign.dealId) == 6)
                    {
                        startActivity(new Intent(WebViewActivity.this, EarnActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                }

                setResult(RESULT_OK, new Intent());

                finish();
            }
        });

        // Same behaviour as neutralButton, for the failed pop-up's card.
        neutralButton2 = (Button) findViewById(R.id.button_neutral_2);
        neutralButton2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (Integer.parseInt(campaign.dealId) != 1 && Integer.parseInt(campaign.dealId) != 2 && Integer.parseInt(campaign.dealId) != 3)
                {
                    if (Integer.parseInt(campaign.dealId) == 5)
                    {
                        startActivity(new Intent(WebViewActivity.this, WinActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                    else if (Integer.parseInt(campaign.dealId) == 6)
                    {
                        startActivity(new Intent(WebViewActivity.this, EarnActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                }

                setResult(RESULT_OK, new Intent());

                finish();
            }
        });

        // Goes home: sets RESULT_OK, opens DashboardActivity with clear-top and reorder-to-front,
        // then finishes, whatever the deal id.
        negativeButton = (Button) findViewById(R.id.button_negative);
        negativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setResult(RESULT_OK, new Intent());

                startActivity(new Intent(WebViewActivity.this, DashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();

                Bundle bundle = new Bundle();
                bundle.putString("campaign_type", campaign.dealName);
            }
        });

        // Same as negativeButton, for the failed pop-up's card.
        negativeButton2 = (Button) findViewById(R.id.button_negative_2);
        negativeButton2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setResult(RESULT_OK, new Intent());

                startActivity(new Intent(WebViewActivity.this, DashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();

                Bundle bundle = new Bundle();
                bundle.putString("campaign_type", campaign.dealName);
            }
        });

        // Extras are read once here. Without them, campaign stays null and the token callback
        // below would fail in reportStatus.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            dealId = extras.getString("deal_id");
            campaignJson = extras.getString("campaign");
            // Gson fills Deal from the JSON. Fields such as action and dealId are strings that
            // later code parses with Integer.parseInt, so they must hold integers.
            campaign = new Gson().fromJson(campaignJson, Deal.class);

            // Only actions 5 and 1 get the campaign's English name as the toolbar title; other
            // actions keep the layout's title.
            if (Integer.parseInt(campaign.action) == 5 || Integer.parseInt(campaign.action) == 1)
            {
                getSupportActionBar().setTitle(campaign.englishName);
            }

            // An empty action link leaves the WebView blank. No page then finishes, so the handler
            // never runs and no points are submitted.
            if (campaign != null && !campaign.actionLink.equalsIgnoreCase(""))
            {
                webView.loadUrl(campaign.actionLink);
            }
        }

        // The token arrives asynchronously. On success, status "2" is reported for this campaign;
        // a token failure is ignored and nothing is reported.
        TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback()
        {
            @Override
            public void onSuccess(TokenData token)
            {
                reportStatus(token.getAccessToken(), "2");
            }

            @Override
            public void onFailure(String failureMessage)
            {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow closes this screen. The call still falls through to super, so the default
        // handling also runs.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Sends a GET request to the base URL with the campaign id, audience id, days, action id and
     * the given status code. Only the referral code and email are URI-encoded; the other values go
     * in as they are. Example: status "3" adds "&campaign_status=3". The request is
     * fire-and-forget: the body is read and discarded, and errors are only printed.
     */
    private void reportStatus(String accessToken, String campaignStatus)
    {
        String url = DealIOApp.getBaseUrl() + "?access_token=" + accessToken + "&form_action=api_status_insert&campaign_id=" + campaign.id
                + "&audience_id=" + campaign.audienceId + "&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&day=" + campaign.days
                + "&action_id=" + campaign.action + "&campaign_status=" + campaignStatus + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&app=1";

        Request request;

        try
        {
            // A new client and a freshly built signature header are made for each call.
            OkHttpClient client = ApiUtils.createHttpClient();

            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.addHeader("Content-Type", "application/json");
            reqBuilder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));

            reqBuilder.url(url);
            reqBuilder.get();
            request = reqBuilder.build();

            Call call = client.newCall(request);
            call.enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    // Reading a successful body consumes it; close then releases the connection
                    // whether or not the call succeeded.
                    if (response.isSuccessful())
                    {
                        response.body().string();
                    }
                    response.close();
                }
            });
        }
        catch (Exception e)
        {
            // Catches errors raised while building or enqueuing the request, such as OkHttp
            // rejecting a malformed URL with IllegalArgumentException.
            e.printStackTrace();
        }
    }

    // Message 1: a page finished loading; 2: the points request succeeded; 3: the points request failed.
    public Handler handler = new Handler(new Handler.Callback()
    {
        // The handler was made with no Looper argument, so it binds to the thread that created the
        // activity, the main thread. The OkHttp callbacks post here so that toasts and views
        // change on that thread. It always returns true, so every message counts as handled.
        @Override
        public boolean handleMessage(Message message)
        {
            switch (message.what)
            {
                case 1:
                    // Action 5: any finished page starts a points submission until a success sets
                    // pointsEarned. Status "3" is reported at submission time here, before the
                    // outcome is known.
                    if (Integer.parseInt(campaign.action) == 5)
                    {
                        if (!pointsEarned)
                        {
                            TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback()
                            {
                                @Override
                                public void onSuccess(TokenData token)
                                {
                                    // requestInProgress is checked inside the callback because the
                                    // token arrives later, and several pages can finish before the
                                    // first submission starts.
                                    if (!requestInProgress)
                                    {
                                        submitPoints(token.getAccessToken(), campaign.actionCompletionUrl);
                                        reportStatus(token.getAccessToken(), "3");
                                    }
                                }

                                @Override
                                public void onFailure(String message)
                                {

                                }
                            });
                        }
                    }
                    else if (Integer.parseInt(campaign.action) == 1)
                    {
                        // Action 1: the finished URL from PageClient is compared, ignoring case,
                        // with two fixed result-page URLs. Any other URL does nothing.
                        Bundle bundle = message.getData();
                        if (bundle != null)
                        {
                            String response = bundle.getString("response");
                            if (response != null)
                            {
                                if (response.equalsIgnoreCase("http://www.offers.example/thank-you/"))
                                {
                                    TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback()
                                    {
                                        @Override
                                        public void onSuccess(TokenData token)
                                        {
                                            // Unlike the action 5 path, there is no in-progress or
                                            // earned check here, so each finished load of the
                                            // thank-you page calls submitPoints again.
                                            submitPoints(token.getAccessToken(), campaign.actionCompletionUrl);

                                            Bundle bundle = new Bundle();
                                            bundle.putString("url", campaign.actionCompletionUrl);
                                        }

                                        @Override
                                        public void onFailure(String message)
                                        {

                                        }
                                    });
                                }
                                else if (response != null && response.equalsIgnoreCase("http://www.offers.example/sorry/") && Integer.parseInt(campaign.action) != 5)
                                {
                                    // Sets up the failed pop-up by deal id. Example: id "5" shows
                                    // check_out_more_deals, with positive back_to_earn, neutral
                                    // go_to_win and negative go_home. Ids 1 to 3 hide the neutral
                                    // button. The action != 5 test is always true on this path
                                    // because the branch is already action 1.
                                    if (Integer.parseInt(campaign.dealId) == 1)
                                    {
                                        nextStepDescription2.setText(getResources().getString(R.string.check_out_dow));

                                        positiveButton2.setText(getResources().getString(R.string.take_me));
                                        negativeButton2.setText(getResources().getString(R.string.go_home));
                                        neutralButton2.setVisibility(View.GONE);
                                    }
                                    else if (Integer.parseInt(campaign.dealId) == 2)
                                    {
                                        nextStepDescription2.setText(getResources().getString(R.string.check_out_more_deals));

                                        positiveButton2.setText(getResources().getString(R.string.take_me));
                                        negativeButton2.setText(getResources().getString(R.string.go_home));
                                        neutralButton2.setVisibility(View.GONE);
                                    }
                                    else if (Integer.parseInt(campaign.dealId) == 3)
                                    {
                                        nextStepDescription2.setText(getResources().getString(R.string.check_out_dom));

                                        positiveButton2.setText(getResources().getString(R.string.take_me));
                                        negativeButton2.setText(getResources().getString(R.string.go_home));
                                        neutralButton2.setVisibility(View.GONE);
                                    }
                                    else if (Integer.parseInt(campaign.dealId) == 5)
                                    {
                                        nextStepDescription2.setText(getResources().getString(R.string.check_out_more_deals));

                                        positiveButton2.setText(getResources().getString(R.string.back_to_earn));
                                        neutralButton2.setText(getResources().getString(R.string.go_to_win));
                                        negativeButton2.setText(getResources().getString(R.string.go_home));
                                    }
                                    else if (Integer.parseInt(campaign.dealId) == 6)
                                    {
                                        nextStepDescription2.setText(getResources().getString(R.string.check_out_more_deals));

                                        positiveButton2.setText(getResources().getString(R.string.back_to_win));
                                        neutralButton2.setText(getResources().getString(R.string.go_to_earn));
                                        negativeButton2.setText(getResources().getString(R.string.go_home));
                                    }
                                    else
                                    {
                                        nextStepDescription2.setText(getResources().getString(R.string.check_out_more_deals));

                                        positiveButton2.setText(getResources().getString(R.string.take_me));
                                        // For ids outside 1 to 6, the positive button is hidden,
                                        // so only the neutral and home buttons remain.
                                        positiveButton2.setVisibility(View.GONE);
                                        negativeButton2.setText(getResources().getString(R.string.go_home));
                                    }

                                    // RESULT_OK is set before the pop-up opens, so leaving with
                                    // Back also returns RESULT_OK to the caller.
                                    setResult(RESULT_OK, new Intent());
                                    showFailedPopUp();
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    // Case 2 comes only from a 2xx response in submitPoints, and it sets RESULT_OK
                    // whatever the body says.
                    setResult(RESULT_OK, new Intent());

                    Bundle bundle = new Bundle();
                    bundle.putString("url", campaign.actionCompletionUrl);

                    // Quotes are stripped and the body trimmed before comparing. Example: a body
                    // of "\"true\"\n" becomes "true". A body other than true or false gets no
                    // toast but still reaches the pop-up logic below.
                    String response = message.getData().getString("response").replace("\"", "").trim();
                    if (response.equalsIgnoreCase("true"))
                    {
                        Toast.makeText(WebViewActivity.this, "Points Added Successfully", Toast.LENGTH_SHORT).show();

                        TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback()
                        {
                            @Override
                            public void onSuccess(TokenData token)
                            {
                                // Status "3" is reported only after the server confirms points. On
                                // the action 5 path, reportStatus has already sent "3" when the
                                // request was submitted.
                                reportStatus(token.getAccessToken(), "3");
                            }

                            @Override
                            public void onFailure(String message)
                            {

                            }
                        });
                    }
                    else if (response.equalsIgnoreCase("false"))
                    {
                        Toast.makeText(WebViewActivity.this, "Your have earned maximum points for this action", Toast.LENGTH_SHORT).show();
                    }

                    // Action 5 stays on the page and gets only the toast. Other actions get the
                    // success pop-up whether the server answered true or false.
                    if (Integer.parseInt(campaign.action) != 5)
                    {
                        // Same per-id layout as the failed pop-up, except that ids 5 and 6 show
                        // earn_message and win_message instead of the generic text.
                        if (Integer.parseInt(campaign.dealId) == 1)
                        {
                            nextStepDescription.setText(getResources().getString(R.string.check_out_dow));

                            positiveButton.setText(getResources().getString(R.string.take_me));
                            negativeButton.setText(getResources().getString(R.string.go_home));
                            neutralButton.setVisibility(View.GONE);
                        }
                        else if (Integer.parseInt(campaign.dealId) == 2)
                        {
                            nextStepDescription.setText(getResources().getString(R.string.check_out_more_deals));

                            positiveButton.setText(getResources().getString(R.string.take_me));
                            negativeButton.setText(getResources().getString(R.string.go_home));
                            neutralButton.setVisibility(View.GONE);
                        }
                        else if (Integer.parseInt(campaign.dealId) == 3)
                        {
                            nextStepDescription.setText(getResources().getString(R.string.check_out_dom));

                            positiveButton.setText(getResources().getString(R.string.take_me));
                            negativeButton.setText(getResources().getString(R.string.go_home));
                            neutralButton.setVisibility(View.GONE);
                        }
                        else if (Integer.parseInt(campaign.dealId) == 5)
                        {
                            nextStepDescription.setText(getResources().getString(R.string.earn_message));

                            positiveButton.setText(getResources().getString(R.string.back_to_earn));
                            neutralButton.setText(getResources().getString(R.string.go_to_win));
                            negativeButton.setText(getResources().getString(R.string.go_home));
                        }
                        else if (Integer.parseInt(campaign.dealId) == 6)
                        {
                            nextStepDescription.setText(getResources().getString(R.string.win_message));

                            positiveButton.setText(getResources().getString(R.string.back_to_win));
                            neutralButton.setText(getResources().getString(R.string.go_to_earn));
                            negativeButton.setText(getResources().getString(R.string.go_home));
                        }
                        else
                        {
                            nextStepDescription.setText(getResources().getString(R.string.check_out_more_deals));

                            positiveButton.setText(getResources().getString(R.string.take_me));
                            positiveButton.setVisibility(View.GONE);
                            negativeButton.setText(getResources().getString(R.string.go_home));
                        }

                        setResult(RESULT_OK, new Intent());
                        showSuccessPopUp();
                    }
                    break;
                case 3:
                    // Posted by every failure path of submitPoints: an IOException, a non-2xx
                    // response or an exception thrown while building the request.
                    Toast.makeText(WebViewActivity.this, "Unable to contact server. Please try again after sometime.", Toast.LENGTH_LONG).show();
                    break;
            }

            return true;
        }
    });

    /**
     * Marks a request in progress, then builds the completion URL: it removes the literal
     * "access_token=no&" and appends the real token, the encoded email and app=1. Example:
     * "...?access_token=no&id=7" becomes "...?id=7&access_token=T&email=...&app=1". OkHttp runs
     * the callbacks on its own threads, so results reach the UI only through handler messages 2
     * and 3.
     */
    private void submitPoints(final String accessToken, String actionCompletionUrl)
    {
        requestInProgress = true;

        final String url = actionCompletionUrl.replace("access_token=no&", "") + "&access_token=" + accessToken + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&app=1";
        // Collects the URL, status, response text and elapsed time of the call. The callbacks fill
        // it from OkHttp's threads.
        final Bundle logBundle = new Bundle();
        logBundle.putString("url", url);

        // The wall-clock start that ApiUtils.getElapsedTime turns into time_taken.
        final long startTime = System.currentTimeMillis();
        Request request;

        try
        {
            OkHttpClient client = ApiUtils.createHttpClient();

            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.addHeader("Content-Type", "application/json");
            reqBuilder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));

            reqBuilder.url(url);
            reqBuilder.get();
            request = reqBuilder.build();

            Call call = client.newCall(request);
            call.enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    // On a network failure, the flag is cleared before message 3 is queued, so the
                    // next page load can try again.
                    e.printStackTrace();

                    requestInProgress = false;
                    handler.sendEmptyMessage(3);

                    logBundle.putString("status", "failed");
                    logBundle.putString("response", e.getLocalizedMessage());
                    logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    // The body is read before the status check so that an error body can be parsed
                    // for its description below.
                    String responseString = response.body().string();

                    if (response.isSuccessful())
                    {
                        if (Integer.parseInt(campaign.action) == 5)
                        {
                            // Only action 5 records the success; that flag stops the case 1 path
                            // from submitting again on later page loads.
                            pointsEarned = true;
                        }

                        // The raw body travels in the message under "response", and case 2 strips
                        // and compares it.
                        Bundle bundle = new Bundle();
                        bundle.putString("response", responseString);

                        Message message = new Message();
                        message.setData(bundle);
                        message.what = 2;

                        handler.sendMessage(message);

                        requestInProgress = false;
                    }
                    else
                    {
                        if (Integer.parseInt(campaign.action) == 5)
                        {
                            // A non-2xx response leaves action 5 unearned, so the next finished
                            // page starts another attempt.
                            pointsEarned = false;
                        }

                        requestInProgress = false;
                        handler.sendEmptyMessage(3);

                        try
                        {
                            // Uses error_description from a JSON error body when there is one. If
                            // the body isn't JSON or lacks the key, the raw body is logged
                            // instead.
                            JSONObject jsonObject = new JSONObject(responseString);
                            String error = jsonObject.getString("error_description");

                            logBundle.putString("response", error);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();

                            logBundle.putString("response", responseString);
                        }

                        logBundle.putString("status", "failed");
                        logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                    }
                }
            });
        }
        catch (Exception e)
        {
            // Catches errors raised while building or enqueuing the request, such as a malformed
            // URL or a failing signature. It resets the same state as the failure callbacks and
            // posts message 3.
            e.printStackTrace();

            if (Integer.parseInt(campaign.action) == 5)
            {
                pointsEarned = false;
            }

            requestInProgress = false;

            handler.sendEmptyMessage(3);
        }
    }

    /**
     * Shows the progress bar while a page loads and reports each finished load to the handler as
     * message 1. It keeps http and https links inside this WebView and hands other schemes to
     * whichever app handles them.
     */
    private class PageClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // The bar is hidden before the handler is notified, so it is gone even if the handler
            // does nothing for this load.
            progressBar.setVisibility(View.GONE);

            // For action 1 the finished URL is passed on so the handler can spot the result pages.
            if (campaign.action.equalsIgnoreCase("1"))
            {
                Bundle bundle = new Bundle();
                bundle.putString("response", url);

                Message message = new Message();
                message.setData(bundle);
                message.what = 1;

                handler.sendMessage(message);
            }
            else
            {
                // For other actions the message carries no URL; the handler acts on it only when
                // the action is 5.
                handler.sendEmptyMessage(1);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // The request-based callback turns the URL into a string and defers to the string
            // overload, so both callback forms follow the same rules.
            String urlNewString = request.getUrl().toString();

            return shouldOverrideUrlLoading(view, urlNewString);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Links the WebView can't load itself, such as store or phone links, open in their app.
            if (!URLUtil.isNetworkUrl(url))
            {
                try
                {
                    // No app may handle the scheme. That case is caught and only printed, and the
                    // link is still consumed so the WebView does not try to load it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                catch (ActivityNotFoundException e)
                {
                    e.printStackTrace();
                }

                return true;
            }

            // Network URLs are loaded into this same WebView by hand and the callback returns
            // true, so links never open an outside browser.
            view.loadUrl(url);

            return true;
        }
    }
}
