package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dalnoren.dealioandroidapp.auth.AppPreferences;
import com.dalnoren.dealioandroidapp.auth.AuthManager;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.network.client.ApiRequest;
import com.dalnoren.dealioandroidapp.profile.User;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Starts the stand-in server once, points the app's settings at it, and resets the app's
 * process-wide singletons between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    protected static StubServer server;
    protected Context context;

    @Before
    public void pointAtServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        server.reset();
        context = RuntimeEnvironment.getApplication();
        pointAt(context, server.getBaseUrl());
        Field tokenManager = TokenManager.class.getDeclaredField("instance");
        tokenManager.setAccessible(true);
        tokenManager.set(null, null);
        User.getInstance().clearUser();
        // FileProvider keeps the folders it first resolved for the process; each test has its own.
        Field fileProviderCache = FileProvider.class.getDeclaredField("sCache");
        fileProviderCache.setAccessible(true);
        ((Map<?, ?>) fileProviderCache.get(null)).clear();
    }

    /**
     * Leaves the session as SignInActivity does after a password sign-in: the tokens and the
     * user's profile stored, and the User filled.
     */
    protected void signIn(String email, String password) throws Exception {
        final String[] answer = new String[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer[0] = msg.what == 1 ? msg.getData().getString("response") : "";
            }
        };
        AuthManager.getInstance().login(email, password, handler, "custom", "", context);
        waitFor(() -> answer[0] != null);
        JSONObject token = new JSONObject(answer[0]);
        TokenManager.getInstance(context).saveToken(new TokenData(token.getString("access_token"),
                token.getString("refresh_token"), System.currentTimeMillis() + 3000000L));

        final String[] profile = new String[1];
        Bundle request = new Bundle();
        request.putString("method", "get");
        request.putString("url", DealIOApp.getBaseUrl() + "api/profile/?access_token=" + token.getString("access_token") + "&app=1&email=" + email);
        ApiRequest.send(context, request, true, null, null, new ApiRequest.ResponseCallback() {
            @Override
            public void onSuccess(Bundle data) {
                profile[0] = data.getString("response");
            }

            @Override
            public void onFailure(Bundle data) {
                profile[0] = "";
            }

            @Override
            public void onError(Bundle data) {
                profile[0] = "";
            }
        });
        waitFor(() -> profile[0] != null);
        User.getInstance().setUser(profile[0]);
        TokenManager.getInstance(context).saveUser(new Gson().toJson(User.getInstance()));
    }

    /**
     * Marks the stored access token expired, so the next getToken refreshes it; with a refresh
     * token the server doesn't know, that refresh fails.
     */
    protected void expireToken(String refreshToken) {
        AppPreferences preferences = new AppPreferences(context);
        TokenManager.getInstance(context).saveToken(new TokenData(preferences.getString("ACCESS_TOKEN", ""),
                refreshToken == null ? preferences.getString("REFRESH_TOKEN", "") : refreshToken,
                System.currentTimeMillis() - 1000L));
    }

    /** A private field's value (the stand-in server's records, a stand-in's state). */
    protected static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Points the image of the server's record with this id in the list (of every record, for a
     * null id) at a file the server doesn't have.
     */
    protected static void loseImage(String list, String id, String image) throws Exception {
        for (Object record : (List<?>) field(field(field(server, "store"), "data"), list)) {
            if (id == null || id.equals(field(record, "id"))) {
                Field field = record.getClass().getDeclaredField(image);
                field.setAccessible(true);
                field.set(record, "{BASE}images/missing.png");
            }
        }
    }

    /** Creates, starts and resumes a screen as the system would for the intent. */
    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next screen the app asked to start, waiting for it while the main looper runs. */
    protected static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The message of the dialog on screen, or null when none is showing. */
    protected static String shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Points the app's settings at the stand-in server; the phone has a SIM, as devices do. */
    static void pointAt(Context context, String base) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("base_url", base)
                .putString("probe_url", base)
                .putString("places_url", base + "maps/api/place/textsearch/json?")
                .commit();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Telkomsel");
    }

    /** Runs the main looper until the condition holds (OkHttp answers on its own threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        boolean done;
        while (!(done = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting", done);
    }
}
