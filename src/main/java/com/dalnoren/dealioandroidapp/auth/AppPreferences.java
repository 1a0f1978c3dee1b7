/*
 * Wraps one private SharedPreferences file named app_preferences behind a narrow API: reads of
 * strings and longs, plus an Editor whose remove, put and clear calls chain and then take effect
 * on apply(). The file is opened through the application context, so the wrapper keeps no
 * reference to an Activity passed in.
 */
package com.dalnoren.dealioandroidapp.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own key/value store (session tokens, the signed-in user, the display language), kept
 * apart from the default shared preferences so that clearing it leaves those untouched.
 */
public class AppPreferences {

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public Editor edit() {
        // Each call wraps a fresh SharedPreferences editor. Nothing is written until apply() is
        // called on that Editor.
        return new Editor(preferences.edit());
    }

    public static class Editor {

        private final SharedPreferences.Editor editor;

        private Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor remove(String key) {
            editor.remove(key);
            return this;
        }

        public Editor putString(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public Editor putLong(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        /**
         * As with SharedPreferences, clear takes effect first on apply whatever its place in the
         * chain. Puts made in the same chain therefore survive.
         */
        public Editor clear() {
            editor.clear();
            return this;
        }

        /**
         * Writes asynchronously, but readers of this file see the new values immediately in
         * memory.
         */
        public void apply() {
            editor.apply();
        }
    }
}
