/*
 * Drives the dashboard's profile tab (index 4) for a signed-in user. It checks the fields shown,
 * saving edits through the toolbar's save item, field checks, picking a picture through the
 * permission and chooser flow, switching language, the link rows, and signing out. openProfile
 * fills the shared dashboard and tab fields that text() and save() read. save() requires the save
 * item to be visible, and it waits for the "Profile Updated" toast that follows the server's
 * answer.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashboard's profile tab. */
public class ProfileTest extends ServerTestCase {

    /**
     * A spinner reports its selection when it is laid out, as the platform does, not at once on
     * setSelection (Robolectric's default), which the profile's state spinner would take for the
     * user's choice.
     */
    @BeforeClass
    public static void realSpinnerSelection() {
        // Robolectric reads this property while spinners work, so it is set before any test in the
        // class runs.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void defaultSpinnerSelection() {
        // Cleared after the class so that other test classes keep Robolectric's default spinner
        // behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Both fields are reassigned after switching tabs, because the fragment's view may be a new
     * one when its tab comes back.
     */
    private DashboardActivity dashboard;
    private View tab;

    private void openProfile(String email, String password) throws Exception {
        signIn(email, password);
        dashboard = launch(DashboardActivity.class, new Intent());
        dashboard.tabLayout.getTabAt(4).select();
        tab = dashboard.profileFragment.getView();
    }

    private String text(int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    private void save() {
        // Idling first lets any pending menu update run, so the save item's visibility reflects
        // the open edit.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dashboard.toolbar.getMenu().findItem(R.id.action_save).isVisible());
        shadowOf(dashboard).clickMenuItem(R.id.action_save);
        waitFor(() -> "Profile Updated".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void profileShowsTheUserAndSavesEdits() throws Exception {
        openProfile("demo@example.com", "secret123");
        assertEquals("DEMO01", text(R.id.textView_user_id));
        assertEquals("demo@example.com", text(R.id.textView_email_address));
        assertEquals("Verified", text(R.id.textView_email_status));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.imageView_profile_picture).getVisibility());
        assertEquals("Dewi Santoso", text(R.id.textView_name));
        assertEquals("81234567890", text(R.id.textView_phone_number));
        assertEquals("Jl. Sudirman 1", text(R.id.editText_street));
        assertEquals("DKI Jakarta", ((Spinner) tab.findViewById(R.id.spinner_state)).getSelectedItem());
        assertEquals("Jakarta Selatan", ((Spinner) tab.findViewById(R.id.spinner_city)).getSelectedItem());
        // The fields stay disabled until an edit link is clicked.
        assertFalse(tab.findViewById(R.id.editText_first_name).isEnabled());

        // Both edit links are clicked so that the info fields and the address fields both become
        // editable.
        tab.findViewById(R.id.textView_info_edit).performClick();
        tab.findViewById(R.id.textView_address_edit).performClick();
        assertTrue(tab.findViewById(R.id.editText_first_name).isEnabled());
        ((EditText) tab.findViewById(R.id.editText_first_name)).setText("Ayu");
        ((EditText) tab.findViewById(R.id.editText_street)).setText("Jl. Thamrin 2");
        // an open edit is kept while another tab is shown
        dashboard.tabLayout.getTabAt(0).select();
        dashboard.tabLayout.getTabAt(4).select();
        tab = dashboard.profileFragment.getView();
        // While an edit is open, the info edit link reads as the cancel string.
        assertEquals(context.getString(R.string.cancel), text(R.id.textView_info_edit));
        assertTrue(tab.findViewById(R.id.editText_first_name).isEnabled());
        assertEquals("Ayu", text(R.id.editText_first_name));
        save();
        // Idled again so the views refreshed from the save answer settle before the spinners are
        // read; the city must survive the refresh.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jakarta Selatan", ((Spinner) tab.findViewById(R.id.spinner_city)).getSelectedItem());
        assertEquals("Ayu Santoso", text(R.id.textView_name));
        assertEquals("Jl. Thamrin 2", User.getInstance().getStreet());
        assertEquals("DKI Jakarta", User.getInstance().getState());

        // home shows the new name
        dashboard.tabLayout.getTabAt(0).select();
        View home = dashboard.homeFragment.getView();
        assertEquals("Ayu Santoso", ((TextView) home.findViewById(R.id.textView_name)).getText().toString());
        assertEquals("100", ((TextView) home.findViewById(R.id.textView_points)).getText().toString());
    }

    @Test
    public void saveChecksTheFieldsFirst() throws Exception {
        openProfile("demo@example.com", "secret123");
        tab.findViewById(R.id.textView_info_edit).performClick();
        EditText firstName = tab.findViewById(R.id.editText_first_name);
        firstName.setText("");
        // The save item is clicked directly rather than through save(), because a failed check
        // shows no "Profile Updated" toast; the error sits on the field instead.
        shadowOf(dashboard).clickMenuItem(R.id.action_save);
        assertEquals("First Name cannot be empty", firstName.getError().toString());

        firstName.setText("Dewi");
        tab.findViewById(R.id.textView_address_edit).performClick();
        ((Spinner) tab.findViewById(R.id.spinner_state)).setSelection(0);
        // The idle lets the spinner report the selection, which it does only when laid out in this
        // mode.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(dashboard).clickMenuItem(R.id.action_save);
        assertEquals(context.getString(R.string.state_cannot_be_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraPictureIsSavedWithTheProfile() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registers an activity for ACTION_IMAGE_CAPTURE, so the app finds a camera and can add a
        // capture intent to the chooser.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        openProfile("demo@example.com", "secret123");

        // asked for the camera and storage; the user allows them
        tab.findViewById(R.id.imageView_edit_profile_pic).performClick();
        // The first started intent after the click is consumed, so the next call to nextStarted
        // returns the chooser.
        nextStarted();
        String[] asked = shadowOf(dashboard).getLastRequestedPermission().requestedPermissions;
        // Granting the permissions in the shadow application as well keeps later permission checks
        // in line with the results passed below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Request code 1 with three grants, one for each permission in asked; the array length
        // must match.
        dashboard.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Intent chooser = nextStarted();
        // The camera's capture intent is the chooser's first initial intent.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The output uri is a content uri from the app's FileProvider authority, not a plain file
        // path.
        assertEquals("com.dalnoren.dealioandroidapp.fileprovider", output.getAuthority());
        // the camera writes its photo to the file of that uri and answers without data
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "receipt.png"))) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries null data, so the app must load the picture from its own output file.
        shadowOf(dashboard).receiveResult(chooser, Activity.RESULT_OK, null);
        // With a picture set, the initials text is hidden.
        assertEquals(View.GONE, tab.findViewById(R.id.textView_profile_picture).getVisibility());
        // the address is edited too and saved with the picture
        tab.findViewById(R.id.textView_address_edit).performClick();
        ((EditText) tab.findViewById(R.id.editText_street)).setText("Jl. Thamrin 2");

        // The avatar before saving is kept, to prove that the save replaced it.
        String before = User.getInstance().getAvatar();
        save();
        assertTrue(User.getInstance().getAvatar().contains("/avatars/avatar-1-"));
        assertFalse(before.equals(User.getInstance().getAvatar()));
        assertEquals("Jl. Thamrin 2", User.getInstance().getStreet());
    }

    @Test
    public void oneLetterNameGivesInitialsAndDeniedCameraStillOffersTheGallery() throws Exception {
        signIn("tw.user@example.com", "secret456");
        // The name is changed after signIn and before the screen is built, so the profile derives
        // its initials from a one-letter first name and an empty last name.
        User.getInstance().setFirstname("A");
        User.getInstance().setLastname("");
        dashboard = launch(DashboardActivity.class, new Intent());
        dashboard.tabLayout.getTabAt(4).select();
        tab = dashboard.profileFragment.getView();
        assertEquals("A", text(R.id.textView_profile_picture));

        tab.findViewById(R.id.imageView_edit_profile_pic).performClick();
        nextStarted();
        String[] asked = shadowOf(dashboard).getLastRequestedPermission().requestedPermissions;
        // Only the first result is granted; with the other two denied, the chooser below offers
        // the gallery alone.
        dashboard.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // No initial intents means the camera is not offered.
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    }

    @Test
    public void bahasaShowsOnTheDealScreens() throws Exception {
        openProfile("demo@example.com", "secret123");
        tab.findViewById(R.id.ll_change_language).performClick();
        // Item 1 of the language dialog is the choice that makes the deal screens show the
        // translated deal name checked below.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);

        View home = dashboard.homeFragment.getView();
        ViewPager banners = home.findViewById(R.id.viewPager_banners);
        // The banners load asynchronously, so the test waits for the first page.
        waitFor(() -> banners.getChildCount() > 0);
        banners.getChildAt(0).performClick();
        // The banner's click only asks for the deals screen; the test builds that screen from the
        // intent.
        DealsViewPagerActivity deals = launch(DealsViewPagerActivity.class, nextStarted());
        ViewPager pages = deals.findViewById(R.id.viewPager);
        assertEquals("Latte setengah harga", ((TextView) pages.getChildAt(0).findViewById(R.id.textView_name)).getText().toString());
    }

    @Test
    public void linksOpenTheirScreensAndSignOutEndsTheSession() throws Exception {
        openProfile("tw.user@example.com", "secret456");
        assertEquals(context.getString(R.string.not_verified), text(R.id.textView_email_status));
        // The last entry is the email status, which for an unverified account opens an email app.
        int[] rows = {R.id.ll_terms, R.id.ll_privacy, R.id.ll_rate_us, R.id.ll_follow_us, R.id.ll_contact_us, R.id.textView_email_status};
        String[] opened = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            tab.findViewById(rows[i]).performClick();
            Intent next = nextStarted();
            // An intent with a component opens an in-app screen that takes its page from the "url"
            // extra. Other intents are implicit, so they are described by action, data and, when a
            // selector is present, its categories.
            opened[i] = next.getComponent() != null ? next.getStringExtra("url") : next.getAction() + " " + next.getData()
                    + (next.getSelector() == null ? "" : " " + next.getSelector().getCategories());
        }
        assertEquals("https://www.shop-portal.example/terms-conditions/", opened[0]);
        assertEquals("https://www.shop-portal.example/privacy-policy/", opened[1]);
        assertEquals("android.intent.action.VIEW market://details?id=com.dalnoren.dealioandroidapp", opened[2]);
        assertEquals("android.intent.action.VIEW https://www.shop-portal.example/", opened[3]);
        assertEquals("android.intent.action.SENDTO mailto:support@shop-portal.example", opened[4]);
        // No data, with the APP_EMAIL category carried on the selector.
        assertEquals("android.intent.action.MAIN null {android.intent.category.APP_EMAIL}", opened[5]);

        tab.findViewById(R.id.button_sign_out).performClick();
        // Signing out needs the confirming "yes" click after the sign-out button.
        tab.findViewById(R.id.signOut_yes).performClick();
        assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(TokenManager.getInstance(context).hasToken());
        assertFalse(User.getInstance().isUserLoggedIn());
        // Sign-out clears the token and the user, then starts SignInActivity and finishes the
        // dashboard.
        assertTrue(dashboard.isFinishing());
    }
}
