package com.dalnoren.dealioandroidapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting", condition.getAsBoolean());
    }
}
