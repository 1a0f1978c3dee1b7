/*
 * Walks the app from its launcher screen as a launch from the icon would, printing each screen
 * instead of asserting anything. It starts a StubServer on a free port and points the application
 * at it. It then repeatedly builds the activity named by the current intent, pumps the main looper
 * until that activity starts another or ten seconds pass, and shows it. Showing means printing the
 * visible texts to standard output and writing a PNG of the window under target/screens, and the
 * walk ends at the first screen that starts nothing.
 */
package com.dalnoren.dealioandroidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The start (README): starts the stand-in server, launches the launcher activity as a tap on the
 * app's icon would, follows the activities it starts, and shows each screen: its activity, its
 * visible texts and buttons, and a PNG under target/screens. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and getBaseUrl reports the one chosen.
        StubServer server = StubServer.start(0);
        String base = server.getBaseUrl();
        System.out.println("stand-in server at " + base);
        ServerTestCase.pointAt(RuntimeEnvironment.getApplication(), base);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start and resume, and visible attaches the window so its views
            // are measured and can be drawn.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
            intent = null;
            // A screen gets ten seconds, for example while waiting on the server, before the walk
            // treats it as the last one.
            long end = System.currentTimeMillis() + 10000;
            while (intent == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // The pause lets background work such as network replies post back to the looper
                // between idles.
                Thread.sleep(50);
            }
            // The screen is shown only after the wait, so texts filled in by asynchronous work
            // appear in the output.
            show(activity);
        }
        server.stop();
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name);
        View root = activity.getWindow().getDecorView();
        print(root);
        // Only the most recent dialog is checked, and only if it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView());
        }
        // A window that was never laid out has zero size, and no picture is written for it.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + name + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + file.getPath());
        }
    }

    private static void print(View view) {
        // A view that is not shown hides its whole subtree, so returning here skips its children
        // too.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint, so blank inputs still print what they ask
            // for.
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : text.getHint().toString();
            if (!shown.isEmpty()) {
                // Button and EditText both extend TextView, so they are told apart here, with
                // Button tested first.
                String kind = view instanceof Button ? "button" : view instanceof EditText ? "field" : "text";
                System.out.println("  [" + kind + "] " + shown.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
