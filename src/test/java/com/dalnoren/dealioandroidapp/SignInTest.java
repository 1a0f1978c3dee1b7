/*
 * Drives SignInActivity through password sign-in, the field checks and the server's refusals, a
 * sign-in that continues to a shared deal, and the Facebook, Twitter and Google paths. Some tests
 * post messages straight to the screen's handler to play a sign-in answer. The Google tests pass
 * results back by hand through answer(), because no real activity finishes under Robolectric. Each
 * test checks which screen was started, or that none was.
 */
package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.twitter.sdk.android.core.TwitterCore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Sign in with e-mail and password, or with Facebook, Twitter or Google. */
public class SignInTest extends ServerTestCase {

    /**
     * Set by open() to the screen it last launched; signInWith and the handler tests act on it.
     */
    private SignInActivity signIn;

    private SignInActivity open(Intent intent) {
        return signIn = launch(SignInActivity.class, intent);
    }

    private void signInWith(String email, String password) {
        ((EditText) signIn.findViewById(R.id.editText_email_address)).setText(email);
        ((EditText) signIn.findViewById(R.id.editText_password)).setText(password);
        // The field checks run during the click; the server call and its answer come later.
        signIn.findViewById(R.id.button_sign_in).performClick();
    }

    private void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emailAndPasswordOpenTheDashboard() {
        open(new Intent());
        signInWith("demo@example.com", "secret123");
        // nextStarted waits for the dashboard to be started, and the toast has been shown by then.
        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Signed In...", ShadowToast.getTextOfLatestToast());
        assertTrue(TokenManager.getInstance(context).hasToken());
        assertEquals("Dewi", User.getInstance().getFirstname());
        // The sign-in screen finishes so it is not left behind the dashboard.
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void fieldChecksShowTheirStrings() {
        open(new Intent());
        EditText email = signIn.findViewById(R.id.editText_email_address);
        EditText password = signIn.findViewById(R.id.editText_password);
        // Each call below fixes one more field, so the next check in order fails: empty email,
        // malformed email, empty password, then a five-character password that fails the length
        // check.
        signInWith("", "");
        assertEquals(context.getString(R.string.email_cannot_be_empty), email.getError().toString());
        signInWith("demo@example", "");
        assertEquals(context.getString(R.string.email_not_valid), email.getError().toString());
        signInWith("demo@example.com", "");
        assertEquals(context.getString(R.string.password_cannot_be_empty), password.getError().toString());
        signInWith("demo@example.com", "12345");
        assertEquals(context.getString(R.string.password_character_limit), password.getError().toString());
        // None of the invalid tries started a screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordAndDeactivatedAccountAreTold() {
        open(new Intent());
        signInWith("demo@example.com", "wrong-password");
        waitForToast("Invalid Credentials");

        // The same screen is reused after the refused password, so it must be usable again.
        signInWith("inactive@example.com", "secret123");
        waitFor(() -> shownDialog() != null);
        assertTrue(shownDialog().contains("deactivated"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signInFromASharedDealOpensTheDeal() {
        // These extras mark a launch from a shared deal; after sign-in, CampaignActivity receives
        // the same two ids.
        open(new Intent().putExtra("isFromOutsideLink", true).putExtra("deal_id", "1").putExtra("campaign_id", "101"));
        signInWith("demo@example.com", "secret123");
        Intent next = nextStarted();
        assertEquals(CampaignActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("deal_id"));
        assertEquals("101", next.getStringExtra("campaign_id"));
    }

    @Test
    public void facebookAccountSignsIn() {
        open(new Intent());
        // The click alone leads to the dashboard, with a user whose register type is facebook.
        signIn.findViewById(R.id.imageView_facebook).performClick();
        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("fb.user@example.com", User.getInstance().getEmail());
        assertEquals("facebook", User.getInstance().getRegister_type());
    }

    @Test
    public void twitterAddressOfAPasswordAccountIsRefused() {
        open(new Intent());
        // The Twitter account's address belongs to a password account, so the screen shows a
        // dialog and keeps neither a Twitter session nor a token.
        signIn.findViewById(R.id.imageView_twitter).performClick();
        waitFor(() -> shownDialog() != null);
        assertTrue(shownDialog().contains("already registered with custom"));
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
        assertFalse(TokenManager.getInstance(context).hasToken());
    }

    /** The Google account has no record: sign up with its details, then the lookup signs in. */
    @Test
    public void googleAccountWithoutARecordSignsUpThenSignsIn() {
        open(new Intent());
        signIn.findViewById(R.id.imageView_google).performClick();
        // The Google hub screen's result is handed back, after which the sign-in screen starts
        // sign-up because the account has no record.
        answer(signIn, nextStarted(), SignInHubActivity.class);
        Intent signUpIntent = nextStarted();
        assertEquals(SignUpActivity.class.getName(), signUpIntent.getComponent().getClassName());

        SignUpActivity signUp = launch(SignUpActivity.class, signUpIntent);
        assertEquals("g.user@example.com", ((EditText) signUp.findViewById(R.id.editText_email_address)).getText().toString());
        // The email comes from the Google account and is locked.
        assertFalse(signUp.findViewById(R.id.editText_email_address).isEnabled());
        assertEquals("21-Aug-1992", ((EditText) signUp.findViewById(R.id.editText_date_of_birth)).getText().toString());
        // A social sign-up has no password field.
        assertEquals(View.GONE, signUp.findViewById(R.id.textInputLayout_password).getVisibility());
        SignUpTest.completeAndVerify(signUp, "81355557777");
        waitFor(signUp::isFinishing);
        // Sign-up's result is handed back to the sign-in screen, which then looks the account up
        // again and signs in.
        shadowOf(signIn).receiveResult(signUpIntent, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());

        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("google", User.getInstance().getRegister_type());
        assertEquals("female", User.getInstance().getGender());
        // The entered number 81355557777 is stored with a "+62" prefix as +6281355557777.
        assertEquals("+6281355557777", User.getInstance().getPhone());
    }

    /** A social address with a plus finds its account, here a password one, so it is refused. */
    @Test
    public void socialAddressWithAPlusFindsItsAccount() {
        SignUpActivity signUp = launch(SignUpActivity.class, new Intent());
        // A password account with a plus in its address is created first, so the social lookup has
        // an account to find.
        SignUpTest.fillCustomForm(signUp, "dewi+deals@example.com");
        SignUpTest.completeAndVerify(signUp, "81311112222");
        waitFor(signUp::isFinishing);

        open(new Intent());
        // the details a Facebook sign-in hands the screen
        Bundle details = new Bundle();
        details.putString("email", "dewi+deals@example.com");
        details.putString("register_type", "facebook");
        // Message code 7 carries a social sign-in's details to the screen's handler.
        Message msg = signIn.handler.obtainMessage(7);
        msg.setData(details);
        msg.sendToTarget();
        waitFor(() -> shownDialog() != null);
        assertTrue(shownDialog().contains("already registered with custom"));
    }

    /** A token answer the screen cannot read is told, and the screen is usable again. */
    @Test
    public void unreadableTokenAnswerFreesTheScreen() {
        open(new Intent());
        View progress = signIn.findViewById(R.id.cardView_progress);
        // Made visible by hand, so the test can check that the failed answer hides it again.
        progress.setVisibility(View.VISIBLE); // as while a sign-in waits for its token
        Bundle answer = new Bundle();
        answer.putString("response", "{}");
        // Message code 1 carries the token answer; "{}" has no access_token, and the dialog names
        // that key.
        Message msg = signIn.handler.obtainMessage(1);
        msg.setData(answer);
        msg.sendToTarget();
        // Idling delivers the message on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownDialog().contains("access_token"));
        assertEquals(View.GONE, progress.getVisibility());
    }

    /** The screen is made anew (a rotation) while Google's details come: the old one opens nothing. */
    @Test
    public void googleDetailsForARecreatedScreenAreDropped() {
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTasks are queued instead of run, so the Google details task can be run after the
        // screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class, new Intent()).setup();
        GoogleSignInClient google = GoogleSignIn.getClient(controller.get(), GoogleSignInOptions.DEFAULT_SIGN_IN);
        google.signOut();
        controller.get().findViewById(R.id.imageView_google).performClick();
        answer(controller.get(), nextStarted(), SignInHubActivity.class);
        google.signOut();
        // recreate destroys the screen that asked for Google's details and builds a new one.
        controller.recreate();
        // Runs the queued task for the old screen; its result must be dropped.
        tasks.get(0).run();
        // The looper is idled for 1.5 seconds so that any screen start the old task posted would
        // have happened.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; )
            shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Hands a started-for-result screen's answer back, as the system does when it finishes. */
    static void answer(Activity caller, Intent started, Class<? extends Activity> screen) {
        // create() alone is enough for the answering screen to set its result code and intent.
        Activity answering = Robolectric.buildActivity(screen, started).create().get();
        shadowOf(caller).receiveResult(started, shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
    }
}
