/*
 * Stores typed user attributes as strings in the Peltabex preferences under the "user_attributes."
 * prefix. Every read and write first goes through get, which finds the key in the manifest
 * meta-data under the requested type or throws. Reads fall back to the declared value when nothing
 * is stored.
 */
package com.peltabex.android.analytics.provider;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.internal.util.PreferencesHelper;

import java.util.Date;

/**
 * Attributes of the user, each declared with its type and default in the manifest as meta-data
 * named "com.peltabex.user_attributes.TYPE.KEY" (TYPE: float, integer, string, boolean or datetime, a
 * datetime's default in seconds since the epoch). Values set are kept in preferences; a key not
 * declared with the type asked for is refused with IllegalArgumentException.
 */
public class PeltabexUserAttributes {
    private static final String DECLARATION_PREFIX = "com.peltabex.user_attributes.";
    private static final String PREFERENCE_PREFIX = "user_attributes.";

    private static String get(PeltabexContext context, String type, String key) {
        Object declared = context.getMetaData().get(DECLARATION_PREFIX + type + "." + key);
        if (declared == null) {
            throw new IllegalArgumentException("User attribute " + key + " of type " + type
                    + " is not declared in the Android Manifest");
        }
        // The stored string wins, and the meta-data value is used only when nothing is stored. All
        // types share one entry per key, so one key declared both as string and as integer reads a
        // single value.
        return PreferencesHelper.getString(context, PREFERENCE_PREFIX + key, String.valueOf(declared));
    }

    private static void put(PeltabexContext context, String type, String key, String value) {
        get(context, type, key);
        // A null value removes the entry, because SharedPreferences treats putString with null as
        // remove, so the next read returns the declared default again.
        PreferencesHelper.putString(context, PREFERENCE_PREFIX + key, value);
    }

    public static Float getFloat(PeltabexContext context, String key) {
        return Float.valueOf(get(context, "float", key));
    }

    public static Integer getInteger(PeltabexContext context, String key) {
        return Integer.valueOf(get(context, "integer", key));
    }

    public static String getString(PeltabexContext context, String key) {
        return get(context, "string", key);
    }

    public static Boolean getBoolean(PeltabexContext context, String key) {
        // Boolean.valueOf gives false for any string other than "true", ignoring case; it never
        // throws.
        return Boolean.valueOf(get(context, "boolean", key));
    }

    public static Date getDatetime(PeltabexContext context, String key) {
        String value = get(context, "datetime", key);
        boolean isDefault = !PreferencesHelper.contains(context, PREFERENCE_PREFIX + key);
        // Stored values are milliseconds from Date.getTime, while a declared default is in
        // seconds. For example, a default of "60" becomes 60000 ms, and a stored "60000" stays
        // 60000.
        return new Date(Long.parseLong(value) * (isDefault ? 1000L : 1L));
    }

    public static void put(PeltabexContext context, String key, Float value) {
        put(context, "float", key, value != null ? value.toString() : null);
    }

    public static void put(PeltabexContext context, String key, Integer value) {
        put(context, "integer", key, value != null ? value.toString() : null);
    }

    public static void put(PeltabexContext context, String key, String value) {
        put(context, "string", key, value);
    }

    public static void put(PeltabexContext context, String key, Boolean value) {
        put(context, "boolean", key, value != null ? value.toString() : null);
    }

    public static void put(PeltabexContext context, String key, Date value) {
        put(context, "datetime", key, value != null ? String.valueOf(value.getTime()) : null);
    }
}
