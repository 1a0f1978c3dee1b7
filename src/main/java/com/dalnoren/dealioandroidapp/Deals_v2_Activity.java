/*
 * Shows one screen of deals grouped into horizontally scrolling rows, picked by the deal_id extra,
 * and handles the like, share and open actions on each deal. onCreate gets an access token, or
 * passes "no" for a guest, and calls loadCampaign. Its network callbacks post to handler, where
 * message 0 parses the JSON array into campaigns, groups it into sections and refreshes
 * SectionAdapter. SectionAdapter builds one CampaignAdapter per section. Clicks in
 * CampaignViewHolder send messages 6 and 7 back to handler, which calls likeCampaign or
 * shareCampaign and builds the share intent. The fields campaigns, sections, shareText and
 * shareBitmap are shared between the handler, the adapters and the asynchronous callbacks.
 */
package com.dalnoren.dealioandroidapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.GlideException;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.profile.User;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.Target;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All view updates go through handler or the adapters. The asynchronous work (token requests,
 * network calls, image loads and short-link creation) reports back either by posting a message to
 * handler or by a callback that starts an activity.
 */
public class Deals_v2_Activity extends AppCompatActivity {
    Toolbar toolbar;
    LinearLayout emptyLayout;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    /**
     * Read for device_language in the handler and in CampaignAdapter. The value "in" selects the
     * bahasa fields for names, descriptions and images; any other value, including the default
     * "en", selects the English fields.
     */
    com.dalnoren.dealioandroidapp.auth.AppPreferences preferences;
    /**
     * Set from the deal_id extra in onCreate. "6" groups deals by getDealId, while "5" and every
     * other value group by getAction. The value is also passed on when a deal is opened. It stays
     * null when the intent has no extras, and then no load starts.
     */
    String dealId;

    /**
     * Flat list of every valid Deal from the last successful response. Handler message 0 clears
     * and rebuilds it each time.
     */
    List<com.dalnoren.dealioandroidapp.api.Deal> campaigns = new ArrayList<>();
    /**
     * One DealResponse per distinct grouping key. SectionAdapter and CampaignAdapter read this
     * list directly, and every handler branch that changes it follows with notifyDataSetChanged.
     */
    List<com.dalnoren.dealioandroidapp.api.DealResponse> sections = new ArrayList<>();

    SectionAdapter sectionAdapter;

    /**
     * Built in steps across handler case 8 or 9 and the short-link callback: first reset to the
     * greeting, then the deal name is added, then the link and a suffix. Example: name Pizza with
     * link L gives "Check this deal out\nPizza L on DealIO".
     */
    String shareText;
    /**
     * Written by the bitmap callback in case 7 just before it posts message 8, then read in case 8
     * to attach an image file. It is never cleared, so it keeps the last loaded bitmap between
     * shares.
     */
    Bitmap shareBitmap = null;

    // 0: campaigns loaded, 1: load failed, 6: like, 7: share requested,
    // 8: share with image, 9: share text only
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // The handler is created while the activity itself is constructed, so it runs on the
            // main thread. This lets network, token and image callbacks on other threads hand
            // their results over before any view is changed.
            switch (message.what) {
                case 0:
                    // Both lists are emptied before parsing. If parsing throws, the screen falls
                    // back to the empty view with no stale sections left behind.
                    sections.clear();
                    campaigns.clear();
                    Bundle data = message.getData();
                    String response = data.getString("response");
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        // An empty array takes the else branch below and shows emptyLayout instead
                        // of the list.
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Objects that fail Deal.isValid are dropped without notice, so
                                // campaigns can end up smaller than the array.
                                if (com.dalnoren.dealioandroidapp.api.Deal.isValid(jsonObject.toString())) {
                                    com.dalnoren.dealioandroidapp.api.Deal deal = new com.dalnoren.dealioandroidapp.api.Deal(jsonObject.toString());
                                    // Each Deal is built from the object's JSON text, so the same
                                    // object is serialized once for the check and again for the
                                    // constructor.
                                    campaigns.add(deal);
                                }
                            }

                            // The sort key matches the grouping key used below. Collections.sort
                            // is stable and each comparator looks only at that key, so inside each
                            // section the deals keep their response order. For "6" the comparison
                            // is reversed: deal ids "2","3","2" sort to "3","2","2".
                            if (dealId.equalsIgnoreCase("6")) {
                                Collections.sort(campaigns, new Comparator<com.dalnoren.dealioandroidapp.api.Deal>() {
                                    @Override
                                    public int compare(com.dalnoren.dealioandroidapp.api.Deal deal1, com.dalnoren.dealioandroidapp.api.Deal deal2) {
                                        return deal2.getDealId().compareTo(deal1.getDealId());
                                    }
                                });
                            } else {
                                Collections.sort(campaigns, new Comparator<com.dalnoren.dealioandroidapp.api.Deal>() {
                                    @Override
                                    public int compare(com.dalnoren.dealioandroidapp.api.Deal deal1, com.dalnoren.dealioandroidapp.api.Deal deal2) {
                                        return deal1.getAction().compareTo(deal2.getAction());
                                    }
                                });
                            }
                            // Collects each distinct grouping key once. Sections are then created
                            // in the HashSet's iteration order, not in the sorted order above.
                            Set<String> sectionKeys = new HashSet<>();
                            for (com.dalnoren.dealioandroidapp.api.Deal deal : campaigns) {
                                if (dealId.equalsIgnoreCase("6")) {
                                    sectionKeys.add(deal.getDealId());
                                } else {
                                    sectionKeys.add(deal.getAction());
                                }
                            }

                            sections.clear();

                            // Each branch builds one section per key and scans all of campaigns
                            // for matching deals. With n deals and k keys, that is n times k
                            // comparisons.
                            if (dealId.equalsIgnoreCase("6")) {
                                for (String dId : sectionKeys) {
                                    List<com.dalnoren.dealioandroidapp.api.Deal> tempList = new ArrayList<>();
                                    com.dalnoren.dealioandroidapp.api.DealResponse section = new com.dalnoren.dealioandroidapp.api.DealResponse();
                                    section.setDescription(dId);
                                    for (com.dalnoren.dealioandroidapp.api.Deal deal : campaigns) {
                                        if (deal.getDealId().equalsIgnoreCase(dId)) {
                                            // Key "3" is titled Weekly Deals, "2" Monthly Deals
                                            // and anything else Other Deals. All three share the
                                            // survey_action status text.
                                            if (dId.equalsIgnoreCase("3")) {
                                                section.setTitle("Weekly Deals");
                                            } else if (dId.equalsIgnoreCase("2")) {
                                                section.setTitle("Monthly Deals");
                                            } else {
                                                section.setTitle("Other Deals");
                                            }
                                            // Title and status are set again on every matching
                                            // deal, so a section with no match would keep neither.
                                            // Every key in sectionKeys comes from some deal, so each
                                            // section gets at least one match.
                                            section.setStatus(getResources().getString(R.string.survey_action));
                                            tempList.add(deal);
                                        }
                                    }
                                    // The matching deals reach the section only as a JSON array
                                    // produced by Gson and passed to parseDeals.
                                    Gson gson = new Gson();
                                    String tempJson = gson.toJson(tempList);
                                    section.parseDeals(tempJson);
                                    sections.add(section);
                                }
                            } else if (dealId.equalsIgnoreCase("5")) {
                                for (String action : sectionKeys) {
                                    List<com.dalnoren.dealioandroidapp.api.Deal> tempList = new ArrayList<>();
                                    com.dalnoren.dealioandroidapp.api.DealResponse section = new com.dalnoren.dealioandroidapp.api.DealResponse();
                                    section.setDescription(action);
                                    for (com.dalnoren.dealioandroidapp.api.Deal deal : campaigns) {
                                        if (deal.getAction().equalsIgnoreCase(action)) {
                                            if (action.equalsIgnoreCase("1")) {
                                                section.setTitle("Survey");
                                                section.setStatus(getResources().getString(R.string.survey_action));
                                            } else if (action.equalsIgnoreCase("2")) {
                                                section.setTitle("Hot Deals");
                                                section.setStatus(getResources().getString(R.string.hot_deals_action));
                                            } else if (action.equalsIgnoreCase("3")) {
                                                section.setTitle("Invite Friend");
                                                section.setStatus(getResources().getString(R.string.invite_action));
                                            } else if (action.equalsIgnoreCase("4")) {
                                                section.setTitle("Watch");
                                                section.setStatus(getResources().getString(R.string.video_action));
                                            } else if (action.equalsIgnoreCase("5")) {
                                                section.setTitle("Best Deals");
                                                section.setStatus(getResources().getString(R.string.best_deals_action));
                                            } else if (action.equalsIgnoreCase("6")) {
                                                section.setTitle("Install");
                                                section.setStatus(getResources().getString(R.string.install_action));
                                            } else {
                                                // For an action without a fixed title, the title is
                                                // the actionName of the last matching deal, because
                                                // the title is reset on each match. Example: two
                                                // deals with action "7" named A then B give the
                                                // title B.
                                                section.setTitle(deal.getActionName());
                                                section.setStatus(getResources().getString(R.string.survey_action));
                                            }
                                            tempList.add(deal);
                                        }
                                    }
                                    Gson gson = new Gson();
                                    String tempJson = gson.toJson(tempList);
                                    section.parseDeals(tempJson);
                                    sections.add(section);
                                }
                            } else {
                                // Default grouping by action for any deal_id other than "5" and
                                // "6".
                                for (String action : sectionKeys) {
                                    List<com.dalnoren.dealioandroidapp.api.Deal> tempList = new ArrayList<>();
                                    com.dalnoren.dealioandroidapp.api.DealResponse section = new com.dalnoren.dealioandroidapp.api.DealResponse();
                                    section.setDescription(action);
                                    for (com.dalnoren.dealioandroidapp.api.Deal deal : campaigns) {
                                        if (deal.getAction().equalsIgnoreCase(action)) {
                                            if (action.equalsIgnoreCase("1")) {
                                                section.setTitle("Survey");
                                                section.setStatus(getResources().getString(R.string.survey_action));
                                            } else if (action.equalsIgnoreCase("2")) {
                                                section.setTitle("Free Deals");
                                                section.setStatus(getResources().getString(R.string.hot_deals_action));
                                            } else if (action.equalsIgnoreCase("3")) {
                                                section.setTitle("Invite Friend");
                                                section.setStatus(getResources().getString(R.string.invite_action));
                                            } else if (action.equalsIgnoreCase("4")) {
                                                section.setTitle("Watch");
                                                section.setStatus(getResources().getString(R.string.video_action));
                                            } else if (action.equalsIgnoreCase("5")) {
                                                section.setTitle("Best Deals");
                                                section.setStatus(getResources().getString(R.string.best_deals_action));
                                            } else if (action.equalsIgnoreCase("6")) {
                                                section.setTitle("Install");
                                                section.setStatus(getResources().getString(R.string.install_action));
                                            } else {
                                                section.setTitle(deal.getActionName());
                                                section.setStatus(getResources().getString(R.string.survey_action));
                                            }
                                            tempList.add(deal);
                                        }
                                    }
                                    Gson gson = new Gson();
                                    String tempJson = gson.toJson(tempList);
                                    section.parseDeals(tempJson);
                                    sections.add(section);
                                }
                            }
                            // Success path: hide the spinner and the empty view, show the list,
                            // then tell SectionAdapter that sections was rebuilt.
                            progressBar.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            sectionAdapter.notifyDataSetChanged();
                        } else {
                            progressBar.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            sectionAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        sectionAdapter.notifyDataSetChanged();
                    }
                    break;
                // Sent by loadCampaign on a network failure, a non-success response, or an
                // exception while building the request.
                case 1:
                    progressBar.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    sectionAdapter.notifyDataSetChanged();
                    break;
                case 6:
                    Bundle dataLike = message.getData();
                    // The campaign JSON comes from CampaignViewHolder.onClick and was serialized
                    // before the local like count went up. Only deal.id from it is used in the
                    // request.
                    if (dataLike != null && dataLike.containsKey("campaign")) {
                        String likeCampaignString = dataLike.getString("campaign");
                        Gson gson = new Gson();
                        com.dalnoren.dealioandroidapp.api.Deal deal = gson.fromJson(likeCampaignString, com.dalnoren.dealioandroidapp.api.Deal.class);

                        // A fresh token is requested for each like. If the token request fails, no
                        // like request is made.
                        com.dalnoren.dealioandroidapp.auth.TokenManager.getInstance(getApplicationContext()).getToken(new com.dalnoren.dealioandroidapp.auth.TokenManager.TokenCallback() {
                            @Override
                            public void onSuccess(com.dalnoren.dealioandroidapp.auth.TokenData token) {
                                // Runs on the thread the token callback arrives on. likeCampaign
                                // only queues a request and logs, so it touches no views.
                                likeCampaign(token.getAccessToken(), deal);
                            }

                            @Override
                            public void onFailure(String error) {
                            }
                        });
                    }
                    break;
                case 7:
                    Bundle dataShare = message.getData();
                    if (dataShare != null && dataShare.containsKey("campaign")) {
                        String shareCampaignString = dataShare.getString("campaign");
                        Gson gson = new Gson();
                        com.dalnoren.dealioandroidapp.api.Deal deal = gson.fromJson(shareCampaignString, com.dalnoren.dealioandroidapp.api.Deal.class);

                        String shareImageUrl;
                        // The portrait image becomes the shared picture. Cases 8 and 9 use the Ls
                        // image as the link preview instead.
                        if (preferences.getString("device_language", "en").equalsIgnoreCase("in")) {
                            shareImageUrl = deal.bahasaPortrait;
                        } else {
                            shareImageUrl = deal.englishPortrait;
                        }

                        // Load the image first; share with it (8) or without it (9)
                        RequestBuilder<Bitmap> bitmapRequest = com.bumptech.glide.Glide.with(getApplicationContext()).asBitmap();
                        bitmapRequest.load(shareImageUrl);
                        // The target is 300 by 300. onLoadCleared and onLoadFailed post message 9
                        // without touching shareBitmap. onResourceReady stores the bitmap first and
                        // then posts message 8, so case 8 finds shareBitmap already set. All pass
                        // the same campaign JSON so the next case can rebuild the Deal.
                        bitmapRequest.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(300, 300) {
                            @Override
                            public void onLoadCleared(Drawable drawable) {
                                Bundle data = new Bundle();
                                data.putString("campaign", shareCampaignString);
                                Message sendMessage = new Message();
                                sendMessage.setData(data);
                                sendMessage.what = 9;
                                handler.sendMessage(sendMessage);
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                onLoadCleared(errorDrawable);
                            }

                            @Override
                            public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                // Assigned before the message is sent, because case 8 reads the
                                // field rather than getting the bitmap in the message.
                                shareBitmap = bitmap;
                                Bundle data = new Bundle();
                                data.putString("campaign", shareCampaignString);

                                Message sendMessage = new Message();
                                sendMessage.setData(data);
                                sendMessage.what = 8;
                                handler.sendMessage(sendMessage);
                            }
                        });

                        // The share is recorded on the server alongside the image load. It does
                        // not wait for the image or for the user to choose an app.
                        com.dalnoren.dealioandroidapp.auth.TokenManager.getInstance(getApplicationContext()).getToken(new com.dalnoren.dealioandroidapp.auth.TokenManager.TokenCallback() {
                            @Override
                            public void onSuccess(com.dalnoren.dealioandroidapp.auth.TokenData token) {
                                shareCampaign(token.getAccessToken(), deal);
                            }

                            @Override
                            public void onFailure(String error) {
                            }
                        });
                    }
                    break;
                case 8:
                    Bundle dataShareImage = message.getData();
                    if (dataShareImage != null && dataShareImage.containsKey("campaign")) {
                        String shareCampaignString = dataShareImage.getString("campaign");
                        Gson gson = new Gson();
                        com.dalnoren.dealioandroidapp.api.Deal deal = gson.fromJson(shareCampaignString, com.dalnoren.dealioandroidapp.api.Deal.class);
                        String campaignName;
                        String campaignImageUrl;
                        // Cases 8 and 9 choose the name and preview image by language the same
                        // way. They differ only in attaching an image file once the link exists.
                        if (preferences.getString("device_language", "en").equalsIgnoreCase("in")) {
                            campaignName = deal.bahasaName;
                            campaignImageUrl = deal.bahasaLs;
                        } else {
                            campaignName = deal.englishName;
                            campaignImageUrl = deal.englishLs;
                        }

                        // Describes the link preview. The title and description are fixed text,
                        // and only the preview image depends on the deal.
                        BranchUniversalObject buo = new BranchUniversalObject()
                                .setTitle("Deal.io")
                                .setContentDescription("Check this deal")
                                .setContentImageUrl(campaignImageUrl)
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

                        // The generated link carries the deal's id and its dealId as control
                        // parameters, so both must survive the Gson round trip of the Deal.
                        LinkProperties lp = new LinkProperties()
                                .addControlParameter("look_at", deal.id)
                                .addControlParameter("nav_to", deal.dealId);

                        // Reset here because the field still holds the text of the previous share.
                        shareText = "Check this deal out\n";
                        shareText += campaignName + " ";

                        // The callback runs once the short link has been requested. shareText is
                        // finished inside it, because the URL only exists at that point.
                        buo.generateShortUrl(Deals_v2_Activity.this, lp, new Branch.BranchLinkCreateListener() {
                            @Override
                            public void onLinkCreate(String url, BranchError error) {
                                if (error == null) {
                                    shareText += url;
                                    shareText += " on DealIO";
                                    // The image path runs only when shareBitmap holds a bitmap.
                                    if (shareBitmap != null) {
                                        try {
                                            File file;
                                            FileOutputStream out;
                                            // A millisecond timestamp names each file, so repeated
                                            // shares write new files into cacheDir/images instead
                                            // of overwriting; e.g. image_12345.png. mkdirs makes
                                            // sure the folder exists before the stream opens.
                                            String filename = String.valueOf(System.currentTimeMillis());
                                            file = new File(getCacheDir(), "images");
                                            file.mkdirs();
                                            out = new FileOutputStream(file + "/image_" + filename + ".png");
                                            // PNG is lossless, so the quality value of 100 does
                                            // not change the output.
                                            shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                            out.close();
                                            // Rebuilds the same path that was just written, so the
                                            // File given to getUriForFile names the saved image.
                                            // If the two paths drifted apart, the URI would point
                                            // at a missing file.
                                            file = new File(getCacheDir(), "images");
                                            file = new File(file, "/image_" + filename + ".png");
                                            // The authority string must match a FileProvider
                                            // declared in the manifest. getUriForFile throws
                                            // IllegalArgumentException for files outside the
                                            // provider's configured paths, and the catch below
                                            // turns that into a text-only share.
                                            Uri fileUri = FileProvider.getUriForFile(Deals_v2_Activity.this, "com.dalnoren.dealioandroidapp.fileprovider", file);
                                            if (fileUri != null) {
                                                Intent sendIntent = new Intent();
                                                sendIntent.setAction(Intent.ACTION_SEND);
                                                // The read grant lets the chosen app open the
                                                // content URI without needing any storage permission
                                                // of its own.
                                                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                // The MIME type comes from the provider, which
                                                // derives it from the .png extension.
                                                String mimeType = getContentResolver().getType(fileUri);
                                                sendIntent.setType(mimeType);
                                                sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                                startActivity(Intent.createChooser(sendIntent, "Choose an app"));
                                            }
                                        } catch (Exception e) {
                                            // Any failure while writing or exposing the file falls
                                            // back to sharing the text alone.
                                            e.printStackTrace();
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.setType("text/plain");
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                            startActivity(Intent.createChooser(sendIntent, "Choose an app"));
                                        }
                                    }
                                } else {
                                    // If the short link could not be made, a campaign URL built
                                    // from deal.id is appended instead, and the share opens as
                                    // text only.
                                    shareText += "http://www.shop.example/?campaign=" + deal.id;
                                    shareText += " on DealIO";
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    startActivity(Intent.createChooser(sendIntent, "Choose an app"));
                                }
                            }
                        });
                    }
                    break;
                case 9:
                    // Text-only share. It builds the link exactly as case 8 does but has no file
                    // step.
                    Bundle dataShareText = message.getData();
                    if (dataShareText != null && dataShareText.containsKey("campaign")) {
                        String shareCampaignString = dataShareText.getString("campaign");
                        Gson gson = new Gson();
                        com.dalnoren.dealioandroidapp.api.Deal deal = gson.fromJson(shareCampaignString, com.dalnoren.dealioandroidapp.api.Deal.class);
                        String campaignName;
                        String campaignImageUrl;
                        if (preferences.getString("device_language", "en").equalsIgnoreCase("in")) {
                            campaignName = deal.bahasaName;
                            campaignImageUrl = deal.bahasaLs;
                        } else {
                            campaignName = deal.englishName;
                            campaignImageUrl = deal.englishLs;
                        }

                        BranchUniversalObject buo = new BranchUniversalObject()
                                .setTitle("Deal.io")
                                .setContentDescription("Check this deal")
                                .setContentImageUrl(campaignImageUrl)
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

                        LinkProperties lp = new LinkProperties()
                                .addControlParameter("look_at", deal.id)
                                .addControlParameter("nav_to", deal.dealId);

                        shareText = "Check this deal out\n";
                        shareText += campaignName + " ";

                        buo.generateShortUrl(Deals_v2_Activity.this, lp, new Branch.BranchLinkCreateListener() {
                            @Override
                            public void onLinkCreate(String url, BranchError error) {
                                if (error == null) {
                                    shareText += url;
                                    shareText += " on DealIO";
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    startActivity(Intent.createChooser(sendIntent, "Choose an app"));
                                } else {
                                    shareText += "http://www.shop.example/?campaign=" + deal.id;
                                    shareText += " on DealIO";
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    startActivity(Intent.createChooser(sendIntent, "Choose an app"));
                                }
                            }
                        });
                    }
                    break;
            }
            // Every message is reported as handled, including codes that match no case.
            return true;
        }
    });

    /**
     * Records a share of the deal on the server without waiting for the result. The outcome is
     * only logged; the share count on screen was already raised in onClick. The query carries the
     * token, referral code, deal.id, email and referral_type=share.
     */
    public void shareCampaign(String accessToken, com.dalnoren.dealioandroidapp.api.Deal deal) {
        final String url = DealIOApp.getBaseUrl() + "api/campaign/?access_token=" + accessToken + "&form_action=api_insert&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&app=1&campaign_id=" + deal.id + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&referral_type=share";

        final OkHttpClient httpClient = ApiUtils.createHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json");
        // The api_signature value is built afresh from the application context for every request.
        builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
        builder.url(url);
        builder.get();
        final Request request = builder.build();

        // onFailure logs the error message, and onResponse logs according to
        // response.isSuccessful().
        final okhttp3.Call call = httpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
                Log.d("DealIO", "Exception: " + e.getLocalizedMessage());
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Log.d("DealIO", "Response Successful");
                } else {
                    Log.d("DealIO", "Response Failed");
                }
                response.close();
            }
        });
    }

    /**
     * Request code 1 comes from opening DealsViewPagerActivity in CampaignViewHolder.onClick. A
     * RESULT_OK from that screen also closes this one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    /**
     * Views start with progressBar shown and both the list and the empty view hidden, until
     * handler receives message 0 or 1. The adapter is attached before loading begins, so
     * notifyDataSetChanged always has a target.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deals_v2);

        preferences = new com.dalnoren.dealioandroidapp.auth.AppPreferences(getApplicationContext());
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        emptyLayout = findViewById(R.id.ll_empty);
        emptyLayout.setVisibility(View.GONE);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);


        sections.clear();
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVisibility(View.GONE);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        sectionAdapter = new SectionAdapter(Deals_v2_Activity.this);
        recyclerView.setAdapter(sectionAdapter);

        Bundle campaignsBundle = getIntent().getExtras();
        // Without extras, no title is set and no load starts, so the spinner stays visible.
        if (campaignsBundle != null) {
            dealId = campaignsBundle.getString("deal_id");
            // dealId picks the toolbar title: "5" gives earn, "6" gives win, and anything else,
            // including null, gives today's deal.
            if (dealId != null && dealId.equalsIgnoreCase("5")) {
                getSupportActionBar().setTitle(getResources().getString(R.string.screen_name_earn));
            } else if (dealId != null && dealId.equalsIgnoreCase("6")) {
                getSupportActionBar().setTitle(getResources().getString(R.string.screen_name_win));
            } else {
                getSupportActionBar().setTitle(getResources().getString(R.string.screen_name_todays_deal));
            }

            // Logged-in users fetch a token first and load inside its callback. Guests load at
            // once with the literal token "no". A failed token request starts no load; message 1
            // shows the empty view.
            if (User.getInstance().isUserLoggedIn()) {
                com.dalnoren.dealioandroidapp.auth.TokenManager.getInstance(getApplicationContext()).getToken(new com.dalnoren.dealioandroidapp.auth.TokenManager.TokenCallback() {
                    @Override
                    public void onSuccess(com.dalnoren.dealioandroidapp.auth.TokenData token) {
                        loadCampaign(token.getAccessToken(), dealId);
                    }

                    @Override
                    public void onFailure(String error) {
                        handler.sendEmptyMessage(1);
                    }
                });
            } else {
                loadCampaign("no", dealId);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen. The super call still runs for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the deals for did and reports back only through handler: message 0 with the body
     * under "response", or message 1 for any failure. logData gathers the url, a status, the
     * response or error text and the elapsed time for each failing outcome.
     */
    private void loadCampaign(String accessToken, final String did) {
        String url = DealIOApp.getBaseUrl() + "api/campaign/?access_token=" + accessToken + "&form_action=api&did=" + did + "&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&app=1";
        final Bundle logData = new Bundle();
        logData.putString("url", url);
        final long startTime = System.currentTimeMillis();

        try {
            final OkHttpClient httpClient = ApiUtils.createHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.addHeader("Content-Type", "application/json");
            builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
            builder.url(url);
            builder.get();
            final Request request = builder.build();

            final okhttp3.Call call = httpClient.newCall(request);
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                    logData.putString("status", "failed");
                    logData.putString("response", e.getLocalizedMessage());
                    logData.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    // The body is read before the status check because the failure branch also
                    // needs it to pull out error_description.
                    String responseBody = response.body().string();
                    if (response.isSuccessful()) {
                        Bundle data = new Bundle();
                        data.putString("response", responseBody);
                        Message message = new Message();
                        message.setData(data);
                        message.what = 0;
                        handler.sendMessage(message);
                    } else {
                        handler.sendEmptyMessage(1);
                        try {
                            // Falls back to the raw body when the error response is not JSON or
                            // has no error_description.
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String errorMessage = jsonObject.getString("error_description");
                            logData.putString("response", errorMessage);
                        } catch (Exception e) {
                            e.printStackTrace();
                            logData.putString("response", responseBody);
                        }
                        logData.putString("status", "failed");
                        logData.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(1);
            logData.putString("status", "failed");
            logData.putString("response", "json_construction_error");
            logData.putString("time_taken", ApiUtils.getElapsedTime(startTime));
        }
    }

    /**
     * Same request as shareCampaign but with referral_type=like. handler case 6 calls it once a
     * token is available, and its outcome is only logged, with no change to the screen.
     */
    public void likeCampaign(String accessToken, com.dalnoren.dealioandroidapp.api.Deal deal) {
        final String url = DealIOApp.getBaseUrl() + "api/campaign/?access_token=" + accessToken + "&form_action=api_insert&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&app=1&campaign_id=" + deal.id + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&referral_type=like";

        final OkHttpClient httpClient = ApiUtils.createHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
        builder.url(url);
        builder.get();
        final Request request = builder.build();

        final okhttp3.Call call = httpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
                Log.d("DealIO", "Exception: " + e.getLocalizedMessage());
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Log.d("DealIO", "Response Successful");
                } else {
                    Log.d("DealIO", "Response Failed");
                }
                response.close();
            }
        });
    }

    /**
     * Vertical list with one row per entry in the activity's sections. It keeps no copy of that
     * list, so it always shows whatever handler built last.
     */
    private class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;

        public SectionAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return sections == null ? 0 : sections.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            // Each bind creates a new horizontal layout manager and CampaignAdapter, so a recycled
            // row never keeps the previous section's deals. The index i is passed on so the inner
            // adapter can read this section's status label.
            com.dalnoren.dealioandroidapp.api.DealResponse section = sections.get(i);
            SectionViewHolder v = (SectionViewHolder) holder;
            v.titleText.setText(section.getTitle());
            v.dealsRecycler.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(Deals_v2_Activity.this, LinearLayoutManager.HORIZONTAL, false);
            v.dealsRecycler.setLayoutManager(linearLayoutManager);
            CampaignAdapter campaignAdapter = new CampaignAdapter(context, section.getDeals(), i);
            v.dealsRecycler.setAdapter(campaignAdapter);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_recyclerview_vertical_deals_activity_v2, viewGroup, false);
            return new SectionViewHolder(itemLayoutView);
        }

        private class SectionViewHolder extends RecyclerView.ViewHolder {
            RecyclerView dealsRecycler;
            TextView titleText;

            public SectionViewHolder(View itemLayoutView) {
                super(itemLayoutView);
                titleText = itemLayoutView.findViewById(R.id.textView_section_header);
                dealsRecycler = itemLayoutView.findViewById(R.id.recyclerView_horizontal);
            }
        }
    }

    /**
     * Horizontal list of one section's deals. position is the section's index in sections and is
     * used to fetch the action label. items is a new list holding the same Deal objects it was
     * given, so changes made in onClick apply to those objects.
     */
    private class CampaignAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;
        int position;
        List<com.dalnoren.dealioandroidapp.api.Deal> items = new ArrayList<>();

        public CampaignAdapter(Context context, List<com.dalnoren.dealioandroidapp.api.Deal> items, int position) {
            this.context = context;
            this.position = position;
            this.items.addAll(items);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            com.dalnoren.dealioandroidapp.api.Deal model = items.get(i);
            CampaignViewHolder v = (CampaignViewHolder) holder;

            String imageUrl;
            // The same language rule as the handler: "in" shows the bahasa name, description and
            // Ls image, and anything else shows the English ones.
            if (preferences.getString("device_language", "en").equalsIgnoreCase("in")) {
                v.nameText.setText(model.bahasaName);
                v.descriptionText.setText(model.bahasaDescription);
                imageUrl = model.bahasaLs;
            } else {
                v.nameText.setText(model.englishName);
                v.descriptionText.setText(model.englishDescription);
                imageUrl = model.englishLs;
            }

            // Visibility is reset on every bind because holders are reused. Otherwise a row could
            // keep the dummy image left by an earlier failed load.
            v.shimmerLayout.setVisibility(View.VISIBLE);
            v.imageView.setVisibility(View.VISIBLE);
            v.imageViewDummy.setVisibility(View.GONE);

            RequestBuilder<Drawable> imageRequest = com.bumptech.glide.Glide.with(context).load(imageUrl);
            // Both listener overloads stop and hide the shimmer. onLoadFailed also
            // shows imageViewDummy, and onResourceReady hides it. Both return
            // false.
            imageRequest.listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    v.imageViewDummy.setVisibility(View.VISIBLE);
                    v.shimmerLayout.stopShimmer();
                    v.shimmerLayout.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    v.imageViewDummy.setVisibility(View.GONE);
                    v.shimmerLayout.stopShimmer();
                    v.shimmerLayout.setVisibility(View.GONE);
                    return false;
                }
            });
            imageRequest.into(v.imageView);
            // Shares and likes are shown as the strings held on the Deal. onClick increments these
            // same fields and writes the new text straight into the view.
            v.sharesCountText.setText(model.shares);
            v.likesCountText.setText(model.likes);

            // The like icon is set only for logged-in users; guests keep the layout's default
            // icon. isLike "1" shows the red icon and anything else the grey one.
            if (User.getInstance().isUserLoggedIn()) {
                if (model.isLike.equalsIgnoreCase("1")) {
                    v.likeButton.setImageDrawable(ContextCompat.getDrawable(Deals_v2_Activity.this, R.drawable.icon_like_red_deals));
                } else {
                    v.likeButton.setImageDrawable(ContextCompat.getDrawable(Deals_v2_Activity.this, R.drawable.icon_like_grey_deals));
                }
            }
            // Every deal in a row shows the status label of its section, looked up through the
            // section index given at construction.
            v.actionText.setText(sections.get(position).getStatus());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_recyclerview_horizontal_deals_activity_v2, viewGroup, false);
            return new CampaignViewHolder(itemLayoutView);
        }

        /**
         * One holder serves three kinds of click (the share icon, the like icon and the rest of
         * the card), told apart by view id in onClick.
         */
        private class CampaignViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ShimmerFrameLayout shimmerLayout;
            ImageView imageView;
            ImageView imageViewDummy;
            TextView nameText;
            TextView descriptionText;
            TextView actionText;
            TextView likesCountText;
            TextView sharesCountText;
            ImageView likeButton;
            ImageView shareButton;

            public CampaignViewHolder(View itemLayoutView) {
                super(itemLayoutView);
                shimmerLayout = itemLayoutView.findViewById(R.id.shimmerLayout);
                imageView = itemLayoutView.findViewById(R.id.imageView);
                imageViewDummy = itemLayoutView.findViewById(R.id.imageView_dummy);
                nameText = itemLayoutView.findViewById(R.id.textView);
                descriptionText = itemLayoutView.findViewById(R.id.textView_description);
                actionText = itemLayoutView.findViewById(R.id.textView_action);
                likesCountText = itemLayoutView.findViewById(R.id.textView_likes_count);
                sharesCountText = itemLayoutView.findViewById(R.id.textView_shares_count);
                likeButton = itemLayoutView.findViewById(R.id.imageView_like);
                shareButton = itemLayoutView.findViewById(R.id.imageView_share);

                itemLayoutView.setOnClickListener(this);
                likeButton.setOnClickListener(this);
                shareButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The adapter position picks the deal from items. The JSON is taken before any
                // count changes below, so messages 6 and 7 carry the deal as it was before the
                // click.
                int position = getAdapterPosition();
                final com.dalnoren.dealioandroidapp.api.Deal deal = items.get(position);

                Gson gson = new Gson();
                String campaignJson = gson.toJson(deal);

                switch (view.getId()) {
                    case R.id.imageView_share:
                        if (User.getInstance().isUserLoggedIn()) {
                            // The share count rises on screen at once, before any server call;
                            // e.g. "12" becomes "13". Guests only get a toast and no message is
                            // sent.
                            deal.shares = String.valueOf(Integer.parseInt(deal.shares) + 1);
                            sharesCountText.setText(deal.shares);

                            Bundle data = new Bundle();
                            data.putString("campaign", campaignJson);
                            Message message = new Message();
                            message.setData(data);
                            message.what = 7;
                            handler.sendMessage(message);
                        } else {
                            Toast.makeText(context, "You have to register / login to access this feature", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.imageView_like:
                        if (User.getInstance().isUserLoggedIn()) {
                            // A like counts once per deal. Only isLike "0" moves to "1" and adds
                            // one to likes; a deal already liked only shows a toast. This code has
                            // no unlike path.
                            if (deal.isLike.equalsIgnoreCase("0")) {
                                deal.isLike = "1";
                                deal.likes = String.valueOf(Integer.parseInt(deal.likes) + 1);
                                likesCountText.setText(deal.likes);
                                likeButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_red_1));

                                Bundle data = new Bundle();
                                data.putString("campaign", campaignJson);
                                Message message = new Message();
                                message.setData(data);
                                message.what = 6;
                                handler.sendMessage(message);
                            } else {
                                Toast.makeText(context, "Already Liked", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, "You have to register / login to access this feature", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        // Any other click on the card opens DealsViewPagerActivity with this row's
                        // deals as JSON, the clicked index and dealId, all under the "campaigns"
                        // extra. REORDER_TO_FRONT brings an existing instance forward, and request
                        // code 1 links to onActivityResult.
                        Bundle dataBundle = new Bundle();
                        dataBundle.putString("deal_id", dealId);
                        dataBundle.putInt("position", position);
                        dataBundle.putString("campaignList", gson.toJson(items));
                        startActivityForResult(new Intent(Deals_v2_Activity.this, DealsViewPagerActivity.class).putExtra("campaigns", dataBundle).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 1);
                        break;
                }
            }
        }
    }
}
