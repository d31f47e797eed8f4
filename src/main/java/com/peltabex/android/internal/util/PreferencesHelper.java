/*
 * Wraps one private SharedPreferences file so that all Peltabex values share a single namespace.
 * Each helper opens it through preferences and does one read or one single-key write.
 */
package com.peltabex.android.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes Peltabex's values in its one shared preferences file.
 */
public class PreferencesHelper {
    private static final String PREFERENCES_NAME = "com.peltabex.android.preferences";

    private static SharedPreferences preferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app, and every caller gets the same
        // file through the same name.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        // apply changes the in-memory values at once and writes to disk in the background. A get
        // right after sees the new value, but a process death before the write can lose it.
        preferences(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * True only when a value was stored under the key, whatever its type. User attributes use this
     * to tell a saved value from a manifest default.
     */
    public static boolean contains(Context context, String key) {
        return preferences(context).contains(key);
    }

    public static void clear(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }
}
