/*
 * Drives each kind of deal action from a detail screen opened like a deep link, then checks the
 * test server's records for status updates, receipts and payouts. The helpers at the end open a
 * detail by deal type and campaign id and follow its action button to the screen it starts. They
 * also ask the server through requestCampaigns whether the action was paid, and read the server's
 * stored records and the map's markers through field(). Every test signs in first, because payouts
 * are read for the signed-in user.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.dalnoren.dealioandroidapp.api.Deal;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A deal's action from its detail: watch a video, complete a web page or a survey,
 * find the vendor and upload a receipt, invite friends.
 */
public class DealActionsTest extends ServerTestCase {

    @Test
    public void watchingTheVideoCreditsItsPoints() throws Exception {
        signIn("demo@example.com", "secret123");
        // Deal type 3, campaign 104, leads to VideoActivity. The video URI is built from the
        // server's base URL.
        VideoActivity video = action(VideoActivity.class, "3", "104");
        assertEquals(server.getBaseUrl() + "media/watch-104.wav", shadowOf(video.videoView).getVideoURIString());
        // Opening the action alone records campaign_status 2. Completion, further down, adds a 3
        // after it.
        waitFor(() -> recorded("statuses", "campaign_status", "104").equals(Arrays.asList("2")));

        // Completion is fired by hand through the listener the screen registered on the VideoView.
        shadowOf(video.videoView).getOnCompletionListener().onCompletion(null);
        waitFor(() -> video.successPopup.getVisibility() == View.VISIBLE);
        assertEquals("Points Added Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(context.getString(R.string.check_out_dom), video.nextStepDescription.getText().toString());
        waitFor(() -> recorded("statuses", "campaign_status", "104").equals(Arrays.asList("2", "3")));
        // paid() reads the payout through the same list request the deal screens use, so this
        // checks what the user would see.
        assertTrue(paid("3", "104"));

        video.successPopup.findViewById(R.id.button_ok).performClick();
        // OK on the popup returns to Deals_v2_Activity for the same deal type, 3.
        Intent next = nextStarted();
        assertEquals(Deals_v2_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("3", next.getStringExtra("deal_id"));
        // the next step shows with the popup and leads on to the deal of the month
        assertEquals(View.VISIBLE, video.nextStepCard.getVisibility());
        video.positiveButton.performClick();
        assertEquals(DealOfTheMonthActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aVideoThatFailsToPlayIsNotTakenAsWatched() throws Exception {
        signIn("demo@example.com", "secret123");
        VideoActivity video = action(VideoActivity.class, "3", "104");
        // handled here, so VideoView's own error dialog can't report the video completed
        assertTrue(shadowOf(video.videoView).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
        // The toast is posted to the main looper, so the looper must run before its text can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Media IO Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webActionCreditsItsPointsOnceItsPageHasLoaded() throws Exception {
        signIn("demo@example.com", "secret123");
        // Deal type 1, campaign 102, leads to WebViewActivity. It loads the offer page from the
        // server and uses the campaign name as the toolbar title.
        WebViewActivity web = action(WebViewActivity.class, "1", "102");
        WebView page = web.webView;
        assertEquals(server.getBaseUrl() + "pages/offer/102", shadowOf(page).getLastLoadedUrl());
        assertEquals("Bookworm week", web.getSupportActionBar().getTitle().toString());

        // Crediting is triggered by the page finishing. The test calls onPageFinished on the
        // client that the screen installed.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        waitFor(() -> "Points Added Successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Three status records are expected for campaign 102 once crediting ends. Only their count
        // is checked here.
        waitFor(() -> recorded("statuses", "campaign_status", "102").size() == 3);
        assertTrue(paid("1", "102"));
        // action 5 ends without a popup
        assertEquals(View.GONE, web.successPopUp.getVisibility());
    }

    @Test
    public void webActionTriesItsPointsAgainAfterANetworkError() throws Exception {
        signIn("demo@example.com", "secret123");
        WebViewActivity web = action(WebViewActivity.class, "1", "102");
        WebView page = web.webView;
        String completionUrl = web.campaign.actionCompletionUrl;
        // Port 1 on the loopback address refuses connections, so the completion call fails as a
        // network error. The real URL was saved on the line above so it can be restored.
        web.campaign.actionCompletionUrl = "http://127.0.0.1:1/?id=102";
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        waitFor(() -> "Unable to contact server. Please try again after sometime.".equals(ShadowToast.getTextOfLatestToast()));

        web.campaign.actionCompletionUrl = completionUrl;
        // With the URL restored, a second page finish retries and pays, which shows that the
        // failure did not mark the action as done.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        waitFor(() -> "Points Added Successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(paid("1", "102"));
    }

    @Test
    public void webPageOpensStoreAndPhoneLinksInTheirApps() throws Exception {
        signIn("demo@example.com", "secret123");
        WebView page = action(WebViewActivity.class, "1", "102").webView;
        // Returning true means the WebView does not load the tel: link itself. The screen hands it
        // to an ACTION_VIEW intent instead, and the loaded URL stays the offer page.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:+62215550100"));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+62215550100", dial.getDataString());
        assertEquals(server.getBaseUrl() + "pages/offer/102", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void surveyCreditsOnItsThankYouPageAndFailsOnItsSorryPage() throws Exception {
        signIn("demo@example.com", "secret123");
        // Deal type 6, campaign 109, is a survey. The result is judged by which URL finishes
        // loading, not by the first page.
        WebViewActivity sorry = action(WebViewActivity.class, "6", "109");
        WebView page = sorry.webView;
        assertEquals(server.getBaseUrl() + "pages/survey/109", shadowOf(page).getLastLoadedUrl());
        // pages on the way credit nothing
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // A finish on the sorry URL shows the failure popup, and no payout follows.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://www.offers.example/sorry/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, sorry.failedPopUp.getVisibility());
        assertEquals(context.getString(R.string.back_to_win), sorry.positiveButton2.getText().toString());
        assertFalse(paid("6", "109"));

        // A new detail and a new screen are opened, so the success case starts from a fresh
        // WebViewActivity.
        WebViewActivity survey = action(WebViewActivity.class, "6", "109");
        // Only the thank-you URL is fed in. The survey page does not need to finish first for the
        // credit to happen.
        shadowOf(survey.webView).getWebViewClient().onPageFinished(survey.webView, "http://www.offers.example/thank-you/");
        waitFor(() -> survey.successPopUp.getVisibility() == View.VISIBLE);
        assertEquals("Points Added Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(paid("6", "109"));
        survey.successPopUp.findViewById(R.id.button_ok).performClick();
        Intent next = nextStarted();
        assertEquals(Deals_v2_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("6", next.getStringExtra("deal_id"));
    }

    @Test
    public void pointsArePaidOncePerAction() throws Exception {
        signIn("demo@example.com", "secret123");
        for (int time = 0; time < 2; time++) {
            // The same video is completed in two separate screens. Each one shows its popup, but
            // the second time the server refuses to pay again.
            VideoActivity video = action(VideoActivity.class, "3", "104");
            shadowOf(video.videoView).getOnCompletionListener().onCompletion(null);
            waitFor(() -> video.successPopup.getVisibility() == View.VISIBLE);
        }
        assertEquals("Your have earned maximum points for this action", ShadowToast.getTextOfLatestToast());

        for (int time = 0; time < 2; time++) {
            // The reset makes the wait below see only this round's toast, not one left over from
            // the video rounds or the previous page.
            ShadowToast.reset();
            WebView page = action(WebViewActivity.class, "1", "102").webView;
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        }
        assertEquals("Your have earned maximum points for this action", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hotDealFindsTheVendorNearbyThenUploadsAReceiptPhoto() throws Exception {
        signIn("demo@example.com", "secret123");
        // An activity answering ACTION_IMAGE_CAPTURE must exist for the upload screen to put a
        // capture intent in its chooser.
        installCamera();
        // Camera and storage are granted up front, so the upload screen goes straight to the
        // chooser without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MapsActivity maps = action(MapsActivity.class, "1", "101");
        // the user allows the location
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is set first, then the callback is called by hand, as the system would after
        // the user answers.
        maps.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Three vendor markers come from the nearby search around the location.
        waitFor(() -> markers(maps).size() == 3);
        assertEquals(Arrays.asList("Kopi Nusantara Sudirman", "Kopi Nusantara Kemang", "Kopi Nusantara Kelapa Gading"), markers(maps));
        // A type 1 deal goes on to a receipt upload, so the next button shows. The type 4 test
        // below expects it hidden.
        assertEquals(View.VISIBLE, maps.nextButton.getVisibility());

        maps.nextButton.performClick();
        Intent started = nextStarted();
        assertEquals(UploadActivity.class.getName(), started.getComponent().getClassName());
        UploadActivity upload = launch(UploadActivity.class, started);
        // Opening the upload screen records status 2 for campaign 101.
        waitFor(() -> recorded("statuses", "campaign_status", "101").equals(Arrays.asList("2")));

        // the receipt's photo: the camera writes it where the screen asked
        upload.imageView.performClick();
        Intent chooser = nextStarted();
        // The capture intent is the chooser's first initial intent. Its EXTRA_OUTPUT is a
        // FileProvider content URI, which the test writes into as a camera would.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.dalnoren.dealioandroidapp.fileprovider", output.getAuthority());
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            // A blank 80 by 60 PNG is enough to give the upload a non-empty image.
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result comes back for the chooser with no data intent, because the image is already
        // at the output URI.
        shadowOf(upload).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(upload.hasCapturedImage);

        upload.uploadButton.performClick();
        waitFor(() -> upload.successPopUp.getVisibility() == View.VISIBLE);
        // After a type 1 deal, the next step text names the deal of the week (check_out_dow).
        assertEquals(context.getString(R.string.check_out_dow), upload.nextStepText.getText().toString());
        assertTrue(((byte[]) recorded("receipts", "image", "101").get(0)).length > 0);
        assertTrue(paid("1", "101"));
        waitFor(() -> recorded("statuses", "campaign_status", "101").equals(Arrays.asList("2", "3")));

        upload.successPopUp.findViewById(R.id.button_ok).performClick();
        assertEquals(Deals_v2_Activity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void uploadNeedsAPictureOrACodeAndTakesATypedCode() throws Exception {
        signIn("demo@example.com", "secret123");
        MapsActivity maps = action(MapsActivity.class, "1", "101");
        maps.nextButton.performClick();
        UploadActivity upload = launch(UploadActivity.class, nextStarted());

        // With neither a captured image nor a code, the upload stops at a toast and sends nothing,
        // so no receipt text is recorded.
        upload.uploadButton.performClick();
        assertEquals("You should either add an Image or a Receipt to upload", ShadowToast.getTextOfLatestToast());
        assertTrue(recorded("receipts", "text", "101").isEmpty());

        ((EditText) upload.findViewById(R.id.editText_coupon_code)).setText("LATTE 42");
        upload.uploadButton.performClick();
        waitFor(() -> upload.successPopUp.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("LATTE 42"), recorded("receipts", "text", "101"));
        assertTrue(paid("1", "101"));
    }

    @Test
    public void mapsAsksForLocationAndOffersUploadsOnlyWhereTheDealTakesThem() throws Exception {
        signIn("demo@example.com", "secret123");
        // Deal type 4, campaign 105, also opens MapsActivity but has no upload step. The location
        // permission is requested as soon as the screen opens.
        MapsActivity maps = action(MapsActivity.class, "4", "105");
        assertEquals(View.GONE, maps.nextButton.getVisibility());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(maps).getLastRequestedPermission().requestedPermissions[0]);

        maps.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied, You cannot access location data.", ShadowToast.getTextOfLatestToast());
        // After the denial, running the looper still leaves no markers, so no vendor search
        // happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(markers(maps).isEmpty());
    }

    @Test
    public void mapsFindsTheVendorWhenTheUserComesBackBeforeTheFirstFix() throws Exception {
        signIn("demo@example.com", "secret123");
        detail("1", "101").findViewById(R.id.button_action).performClick();
        // Built with a controller rather than through action(), so the test can drive the
        // lifecycle step by step afterwards.
        ActivityController<MapsActivity> screen = Robolectric.buildActivity(MapsActivity.class, nextStarted()).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // the user leaves before the first fix and comes back
        screen.pause().stop().restart().start().resume();
        // The markers arrive only if the screen starts searching again after the restart.
        waitFor(() -> markers(screen.get()).size() == 3);
    }

    @Test
    public void invitingFriendsForACampaignCreditsTheInvite() throws Exception {
        signIn("demo@example.com", "secret123");
        // Deal type 5, campaign 106, is an invite action. Its button puts InviteFragment into the
        // detail's container instead of starting a screen.
        CampaignActivity detail = detail("5", "106");
        detail.findViewById(R.id.button_action).performClick();
        // The fragment transaction runs on the main looper, so the looper must run before
        // findFragmentById sees the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        InviteFragment invite = (InviteFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(invite.hasCampaign);

        invite.getView().findViewById(R.id.button_share).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Opening the chooser pays nothing. Only the RESULT_OK delivered to the detail screen
        // credits the invite.
        assertFalse(paid("5", "106"));

        shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, null);
        waitFor(() -> paid("5", "106"));
    }

    // --- helpers

    /** A deal's detail (deal type did, campaign id) as the app opens it, once it has loaded. */
    private CampaignActivity detail(String did, String id) {
        // Opened as a plain CampaignActivity with isFromOutsideLink, so it loads the campaign from
        // the server by deal type and id.
        CampaignActivity detail = launch(CampaignActivity.class, new Intent()
                .putExtra("isFromOutsideLink", true).putExtra("deal_id", did).putExtra("campaign_id", id));
        // dealView becomes visible only once the requested campaign has been bound.
        waitFor(() -> detail.dealView.getVisibility() == View.VISIBLE);
        return detail;
    }

    /** Clicks the deal detail's action button and opens the screen it starts. */
    private <T extends Activity> T action(Class<T> screen, String did, String id) {
        detail(did, id).findViewById(R.id.button_action).performClick();
        Intent started = nextStarted();
        // Fails early if the action led to a different screen than the test expects.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return launch(screen, started);
    }

    /** Whether the server has paid the signed-in user for the campaign, as the deal lists read it. */
    private boolean paid(String did, String id) {
        final Deal[] deal = new Deal[1];
        // The handler receives the raw list answer under "response", and findDeal picks out the
        // campaign. The one-element array carries the result out of the lambda.
        CampaignActivity.requestCampaigns(context, did, new Handler(Looper.getMainLooper(), msg -> {
            deal[0] = CampaignActivity.findDeal(msg.getData().getString("response"), id);
            return true;
        }));
        waitFor(() -> deal[0] != null);
        // Reads the flag from the deal as the server returned it, not from the screen's copy.
        return deal[0].actionCompletionStatus;
    }

    /** One field of the records the server keeps in a list (statuses, receipts) for a campaign. */
    private static List<Object> recorded(String list, String field, String campaignId) {
        List<Object> values = new ArrayList<>();
        Object store = field(server, "store");
        // Reading inside a lock on the store keeps this loop from overlapping with the server
        // adding records.
        synchronized (store) {
            for (Object record : (List<?>) field(store, list)) {
                // Calling equals on the known id means records without a campaign_id are skipped
                // instead of throwing.
                if (campaignId.equals(field(record, "campaign_id"))) {
                    values.add(field(record, field));
                }
            }
        }
        return values;
    }

    /** The titles of the markers on the screen's map stand-in. */
    private static List<String> markers(MapsActivity maps) {
        List<String> titles = new ArrayList<>();
        // The map fragment's "map" field holds the markers list read below.
        Object map = field(maps.getSupportFragmentManager().findFragmentById(R.id.map), "map");
        for (Object marker : (List<?>) field(map, "markers")) {
            titles.add((String) field(marker, "title"));
        }
        return titles;
    }

    /** A camera app on the phone. */
    private void installCamera() throws Exception {
        // Registers a camera activity with the Robolectric package manager. CATEGORY_DEFAULT is
        // added because implicit intents resolve only to activities whose filter declares it.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }
}
