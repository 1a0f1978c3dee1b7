/*
 * Shows the user's referral code inside a styled invite message, along with the stored total
 * earnings, and lets the user share the code through the system share sheet after a confirmation
 * dialog. When the fragment's arguments hold a campaign as JSON, coming back from the share
 * chooser requests a token and then calls that campaign's completion URL. The steps are
 * onViewCreated reading the arguments, showShareDialog, shareInvite, onActivityResult with request
 * code 1, and then sendCampaignReferral.
 */
package com.dalnoren.dealioandroidapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.Deal;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.io.IOException;

/**
 * Unlike HomeFragment, it needs no listener from the host, only a context.
 */
public class InviteFragment extends androidx.fragment.app.Fragment {

    //UI Components
    TextView inviteLinkText;
    TextView totalEarningsText;
    ImageView shareImage;
    Button shareButton;

    /**
     * Set in onAttach; every resource, preference, dialog and token lookup here goes through it.
     */
    Context context;

    //Campaign related
    boolean hasCampaign = false;
    /**
     * The raw "campaign" argument, kept next to its parsed form in campaign.
     */
    String campaignJson = "";
    /**
     * Set together with hasCampaign in onViewCreated; onActivityResult reads it only when
     * hasCampaign is true.
     */
    Deal campaign = null;

    /**
     * Shares plain text made of two string resources around the referral code: message_1 text, " -
     * ", the code, a space, then message_2 text. The chooser is started with request code 1, the
     * value onActivityResult checks.
     */
    private void shareInvite() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The chosen share target is cleared from the task when the task is reset.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT,
                context.getResources().getString(R.string.share_content_title));
        String contentMessage = context.getResources().getString(R.string.share_content_message_1)+ " - "
                + User.getInstance().getReferral_code() + " "
                + context.getResources().getString(R.string.share_content_message_2);
        share.putExtra(Intent.EXTRA_TEXT , contentMessage);

        startActivityForResult(Intent.createChooser(share, "Share link!"), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs on any return from the chooser, whatever the resultCode, so a cancelled share also
        // reaches sendCampaignReferral.
        if ((requestCode == 1) && hasCampaign) {
            TokenManager.getInstance(context.getApplicationContext())
                    .getToken(new TokenManager.TokenCallback() {
                @Override
                public void onSuccess(TokenData token) {
                    sendCampaignReferral(token.getAccessToken(), campaign.actionCompletionUrl);
                }

                @Override
                public void onFailure(String error) {

                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invite_v2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read once and used in both the plain and the HTML versions of the invite text.
        final String referralCode = User.getInstance().getReferral_code();

        inviteLinkText = (TextView) view.findViewById(R.id.textView_invite_link);
        // This plain text is replaced just below by the formatted HTML message.
        inviteLinkText.setText(referralCode);

        shareButton = (Button)view.findViewById(R.id.button_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });

        // From Android N, Html.fromHtml takes a flags argument, and FROM_HTML_MODE_LEGACY keeps
        // the older single-argument behaviour. Both branches show the code in bold red and the
        // desc_4 text in bold black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            inviteLinkText.setText(Html.fromHtml(context.getResources().getString(R.string.invite_new_text_desc_2) + " <font color=\"#FF0000\"><b>" +
                            referralCode + "</b></font> " + context.getResources().getString(R.string.invite_new_text_desc_3) + "<font color=\"#000000\"><b> " +
                            context.getResources().getString(R.string.invite_new_text_desc_4) + "</b></font>",
                    Html.FROM_HTML_MODE_LEGACY));
        } else {
            inviteLinkText.setText(Html.fromHtml(context.getResources().getString(R.string.invite_new_text_desc_2) + " <font color=\"#FF0000\"><b>" +
                    referralCode + "</b></font> " + context.getResources().getString(R.string.invite_new_text_desc_3) + "<font color=\"#000000\"><b> " +
                    context.getResources().getString(R.string.invite_new_text_desc_4) + "</b></font>"));
        }

        shareImage = (ImageView)view.findViewById(R.id.imageView_share);
        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });

        totalEarningsText = (TextView)view.findViewById(R.id.textView_total_earnings);
        // When total_points is not stored the default "0" gives "Total Earnings: 0".
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String totalEarnings = sharedPreferences.getString("total_points", "0");
        totalEarningsText.setText("Total Earnings: " + totalEarnings);

        // Arguments may be absent; then hasCampaign stays false and sharing makes no campaign
        // call.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("campaign")) {
                hasCampaign = true;
                campaignJson = bundle.getString("campaign");
                // Gson maps the JSON onto Deal fields; campaign.actionCompletionUrl later becomes
                // the referral URL.
                campaign = new Gson().fromJson(campaignJson, Deal.class);
            }
        }
    }

    // Shows a dialog to the user to confirm before sharing invite
    private void showShareDialog() {
        // Only a positive button is set, so leaving the dialog any other way shares nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.share_pop_up_title));
        builder.setMessage(context.getResources().getString(R.string.share_pop_up_message));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                shareInvite();
            }
        });
        AlertDialog alert = builder.create();
        // Asks for the soft keyboard to be shown when the dialog window appears.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    /**
     * Removes an "access_token=no&" segment from the campaign's completion URL and appends the
     * real token and the email, both URI-encoded, and app=1. For example "…?access_token=no&id=5"
     * becomes "…?id=5&access_token=T&email=E&app=1". It sends the same Content-Type and
     * api_signature headers as HomeFragment.loadCampaigns, and the outcome is never passed back
     * to the UI.
     */
    private void sendCampaignReferral(String accessToken, String url) {
        String campaignUrl = url.replace("access_token=no&", "")
                + "&access_token=" + Uri.encode(accessToken) + "&email="
                + Uri.encode(User.getInstance().getEmail()) + "&app=1";
        try {
            OkHttpClient client = ApiUtils.createHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.addHeader("Content-Type", "application/json");
            builder.addHeader("api_signature",
                    AppUtils.buildSignedRequest(context.getApplicationContext()));
            builder.url(campaignUrl);
            builder.get();
            Request request = builder.build();
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // There was a connectivity issue. Campaign referral failed.
                    e.printStackTrace();
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    // On the success branch the body is read and then dropped; either way the
                    // response is closed.
                    if (response.isSuccessful()) {
                        // Successful; the body is read and not used
                        response.body().string();
                    }
                    response.close();
                }
            });
        } catch (Exception e) {
            // Campaign referral not sent
            e.printStackTrace();
        }
    }
}
