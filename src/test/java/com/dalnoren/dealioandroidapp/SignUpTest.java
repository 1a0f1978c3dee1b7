/*
 * Drives SignUpActivity under Robolectric against the ServerTestCase server. Small helpers type
 * into fields, pick spinner items and dates, press sign up and answer dialogs, and each one idles
 * the main looper so posted callbacks run before the next assert. fillCustomForm and
 * completeAndVerify are package-visible, so other tests can reuse the path through the form, the
 * referral alert, the confirmation pop-up and the AccountKitActivity result. The tests cover a
 * full sign-up handed back to SignInActivity, the order of the field checks, the state-to-city
 * list, server refusals and the two terms links.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnoren.dealioandroidapp.profile.User;
import com.facebook.accountkit.ui.AccountKitActivity;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign up with phone verification, and the terms and privacy pages. */
public class SignUpTest extends ServerTestCase {

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Returns the field's error as a String, or null when the field shows none, so assertEquals
     * can compare it with a resource string.
     */
    private static String error(Activity screen, int id) {
        CharSequence error = ((EditText) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static void choose(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // Spinner selection listeners are delivered through the main looper, so idling here lets
        // the activity react (for the state spinner, by refilling the city list) before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the date picker from the calendar button, sets the date and presses OK. The month is
     * zero-based as in Calendar, so (1990, 2, 5) reads back as 05-Mar-1990.
     */
    private static void pickDateOfBirth(Activity screen, int year, int month, int day) {
        screen.findViewById(R.id.imageButton_date_of_birth).performClick();
        // The dialog only appears after the click's work runs on the looper; without this idle,
        // getLatestDialog could return an older dialog or null.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every validation runs on this click, and the idle lets errors, toasts and dialogs appear
     * before the caller asserts.
     */
    private static void submit(SignUpActivity signUp) {
        signUp.findViewById(R.id.button_sign_up).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses a button of the most recent dialog, cast to android.app.AlertDialog, so it only fits
     * dialogs built with that class.
     */
    private static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the fields a non-social sign-up needs beyond those completeAndVerify sets: names,
     * email, password, male gender and a date of birth.
     */
    static void fillCustomForm(SignUpActivity signUp, String email) {
        type(signUp, R.id.editText_first_name, "Andi");
        type(signUp, R.id.editText_last_name, "Wijaya");
        type(signUp, R.id.editText_email_address, email);
        type(signUp, R.id.editText_password, "secret321");
        signUp.findViewById(R.id.checkableLinearLayout_male).performClick();
        pickDateOfBirth(signUp, 1990, 2, 5);
    }

    /**
     * Fills in what a social sign-in leaves open, submits without a referral code, confirms the
     * number and verifies it with the phone verification screen.
     */
    static void completeAndVerify(SignUpActivity signUp, String phone) {
        type(signUp, R.id.editText_phone_number, phone);
        // The state must be chosen before the city because picking a state replaces the city list.
        // Position 6 is DKI Jakarta, and city 1 under it is Jakarta Pusat, as
        // provincesFillTheCityList asserts.
        choose(signUp, R.id.spinner_state, 6);
        choose(signUp, R.id.spinner_city, 1);
        type(signUp, R.id.editText_street, "Jalan Sudirman 1");
        // Answers the smoker question, the last check before the referral alert.
        signUp.findViewById(R.id.checkableLinearLayout_no).performClick();
        submit(signUp);
        assertEquals(signUp.getString(R.string.referral_code_alert), shownDialog());
        // Positive goes on without a referral code, which opens the confirmation pop-up.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the number starts phone verification instead of registering straight away.
        signUp.findViewById(R.id.signOut_yes).performClick();
        Intent verification = nextStarted();
        assertEquals(AccountKitActivity.class.getName(), verification.getComponent().getClassName());
        // SignInTest.answer feeds the verification screen's result back to the activity, which
        // then registers with the server.
        SignInTest.answer(signUp, verification, AccountKitActivity.class);
    }

    @Test
    public void signUpVerifiesThePhoneStoresTheAccountAndSignsIn() {
        SignInActivity signIn = launch(SignInActivity.class, new Intent());
        // The test starts from sign in so that SignUpActivity's result can be handed back to it
        // later with receiveResult.
        signIn.findViewById(R.id.textView_sign_up).performClick();
        Intent signUpIntent = nextStarted();
        SignUpActivity signUp = launch(SignUpActivity.class, signUpIntent);
        fillCustomForm(signUp, "andi@example.com");
        // Month 2 shows as Mar because picker months count from zero.
        assertEquals("05-Mar-1990", ((EditText) signUp.findViewById(R.id.editText_date_of_birth)).getText().toString());
        completeAndVerify(signUp, "81299990000");

        // Registration finishes asynchronously, so the test polls until the activity is finishing.
        waitFor(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // Delivers SignUpActivity's result to the sign-in screen as a result callback would; this
        // is what opens the dashboard.
        shadowOf(signIn).receiveResult(signUpIntent, Activity.RESULT_OK, shadowOf(signUp).getResultIntent());
        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
        User user = User.getInstance();
        assertEquals("andi@example.com", user.getEmail());
        // The stored phone has +62 in front of the typed digits, so 81299990000 becomes
        // +6281299990000.
        assertEquals("+6281299990000", user.getPhone());
        assertEquals("male", user.getGender());
        assertEquals("DKI Jakarta", user.getState());
        assertEquals("Jakarta Pusat", user.getCity());
        // The new user must have been given a non-empty player id.
        assertFalse(user.getPlayer_id().isEmpty());
    }

    @Test
    public void everyFieldCheckShowsItsString() {
        SignUpActivity signUp = launch(SignUpActivity.class, new Intent());
        // Each submit stops at the first failing check, so the test fixes one field at a time. It
        // follows the activity's order: names, email, password, phone, date of birth, age, state,
        // city, street, gender, smoker, then referral.
        submit(signUp);
        assertEquals(signUp.getString(R.string.first_name_cannot_be_empty), error(signUp, R.id.editText_first_name));
        type(signUp, R.id.editText_first_name, "Andi");
        submit(signUp);
        assertEquals(signUp.getString(R.string.last_name_cannot_be_empty), error(signUp, R.id.editText_last_name));
        type(signUp, R.id.editText_last_name, "Wijaya");
        submit(signUp);
        assertEquals(signUp.getString(R.string.email_cannot_be_empty), error(signUp, R.id.editText_email_address));
        // An address whose domain has no dot gets the invalid message, not the empty one.
        type(signUp, R.id.editText_email_address, "andi@example");
        submit(signUp);
        assertEquals(signUp.getString(R.string.email_not_valid), error(signUp, R.id.editText_email_address));
        type(signUp, R.id.editText_email_address, "andi@example.com");
        submit(signUp);
        assertEquals(signUp.getString(R.string.password_cannot_be_empty), error(signUp, R.id.editText_password));
        // Five characters are refused for length; the nine of secret321 pass.
        type(signUp, R.id.editText_password, "12345");
        submit(signUp);
        assertEquals(signUp.getString(R.string.password_character_limit), error(signUp, R.id.editText_password));
        type(signUp, R.id.editText_password, "secret321");
        submit(signUp);
        assertEquals(signUp.getString(R.string.phone_number_cannot_be_empty), error(signUp, R.id.editText_phone_number));
        // Eight digits fail the format check, and the nine digits typed next pass it.
        type(signUp, R.id.editText_phone_number, "81234567");
        submit(signUp);
        assertEquals(signUp.getString(R.string.phone_number_wrong_format), error(signUp, R.id.editText_phone_number));
        type(signUp, R.id.editText_phone_number, "812345678");
        submit(signUp);
        assertEquals(signUp.getString(R.string.date_of_birth_cannot_be_empty), error(signUp, R.id.editText_date_of_birth));

        // 18 years old tomorrow
        Calendar birthday = Calendar.getInstance();
        // Minus 18 years plus one day gives a birthday that turns 18 tomorrow, so the user is one
        // day short.
        birthday.add(Calendar.YEAR, -18);
        birthday.add(Calendar.DAY_OF_MONTH, 1);
        pickDateOfBirth(signUp, birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
        submit(signUp);
        // An age failure appears as a dialog, not as a field error.
        assertTrue(shownDialog().contains("atleast 18 Years"));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // One day back makes the user exactly 18 today, which passes.
        birthday.add(Calendar.DAY_OF_MONTH, -1);
        pickDateOfBirth(signUp, birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));

        submit(signUp);
        // State, city, gender and smoker failures appear as toasts because those inputs are not
        // text fields.
        assertEquals(signUp.getString(R.string.state_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        choose(signUp, R.id.spinner_state, 6);
        submit(signUp);
        assertEquals(signUp.getString(R.string.city_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        choose(signUp, R.id.spinner_city, 1);
        submit(signUp);
        assertEquals(signUp.getString(R.string.street_cannot_be_empty), error(signUp, R.id.editText_street));
        type(signUp, R.id.editText_street, "Jalan Sudirman 1");
        submit(signUp);
        assertEquals(signUp.getString(R.string.gender_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        signUp.findViewById(R.id.checkableLinearLayout_female).performClick();
        submit(signUp);
        assertEquals(signUp.getString(R.string.smoker_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        signUp.findViewById(R.id.checkableLinearLayout_yes).performClick();
        submit(signUp);
        assertEquals(signUp.getString(R.string.referral_code_alert), shownDialog());
        // Negative returns to the form so a referral code can be typed.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        type(signUp, R.id.editText_referral_code, "DEWI01");
        submit(signUp);
        // With a code the confirmation pop-up shows at once, and no activity, verification
        // included, has been started yet.
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.layout_confirmation_pop_up).getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void provincesFillTheCityList() {
        SignUpActivity signUp = launch(SignUpActivity.class, new Intent());
        Spinner states = signUp.findViewById(R.id.spinner_state);
        Spinner cities = signUp.findViewById(R.id.spinner_city);
        // The state spinner holds 35 entries, and position 6 among them is DKI Jakarta.
        assertEquals(35, states.getCount());
        choose(signUp, R.id.spinner_state, 6);
        assertEquals("DKI Jakarta", states.getSelectedItem().toString());
        assertEquals("Jakarta Pusat", cities.getItemAtPosition(1).toString());
        choose(signUp, R.id.spinner_state, 11);
        // After another state is chosen, the city spinner holds exactly the entries of that
        // state's array, compared by length with cities_jawa_timur.
        assertEquals(signUp.getResources().getStringArray(R.array.cities_jawa_timur).length, cities.getCount());
    }

    @Test
    public void registeredAddressIsRefused() {
        SignUpActivity signUp = launch(SignUpActivity.class, new Intent());
        // This email is one the server already knows (SplashTest signs in with it), so
        // registration fails after verification.
        fillCustomForm(signUp, "demo@example.com");
        completeAndVerify(signUp, "81299990000");
        // The refusal arrives asynchronously, so the test polls for the dialog.
        waitFor(() -> shownDialog() != null);
        assertEquals("Registration Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(shownDialog().contains("already registered"));
        // The activity stays open so the user can change the form.
        assertFalse(signUp.isFinishing());
    }

    /** Social details without a picture (a null avatar): registering is told and frees the form. */
    @Test
    public void socialDetailsWithoutAPictureAreTold() {
        Bundle details = new Bundle();
        // A social sign-in passes its details in this Bundle under social_login_data, so
        // completeAndVerify only has to add the rest.
        details.putString("name", "Budi Santoso");
        details.putString("email", "budi@example.com");
        details.putString("gender", "male");
        details.putString("dob", "17-May-1990");
        details.putString("avatar", null);
        details.putString("register_type", "twitter");
        SignUpActivity signUp = launch(SignUpActivity.class, new Intent().putExtra("social_login_data", details));
        completeAndVerify(signUp, "81299990000");
        waitFor(() -> shownDialog() != null);
        assertEquals("Registration Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The progress card must be hidden again after the failure, which leaves the form usable.
        assertEquals(View.GONE, signUp.findViewById(R.id.cardView_progress).getVisibility());
    }

    /** The two links in the terms text open the in-app page with their title and address. */
    @Test
    public void termsLinksOpenTheirPages() {
        SignUpActivity signUp = launch(SignUpActivity.class, new Intent());
        TextView terms = signUp.findViewById(R.id.textView_accept_terms);
        Spanned text = (Spanned) terms.getText();
        // The terms text carries its links as ClickableSpans, and there must be exactly two.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            // The span's own text serves both as the expected page title and as the key that
            // selects the expected address.
            String linkText = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
            link.onClick(terms);
            // The click only starts WebPageActivity, so the test launches it with that intent to
            // read its title and loaded URL.
            WebPageActivity page = launch(WebPageActivity.class, nextStarted());
            assertEquals(linkText, page.getSupportActionBar().getTitle());
            String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
            assertEquals(linkText.equals("Terms of Usage") ? "https://www.shop-portal.example/terms-conditions/"
                    : "https://www.shop-portal.example/privacy-policy/", url);
        }
    }
}
