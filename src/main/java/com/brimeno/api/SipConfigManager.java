package com.brimeno.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static front end to the app's one preference store (the default SharedPreferences), shared with
 * PreferencesProviderWrapper and PreferencesWrapper.
 */
public final class SipConfigManager {

    private SipConfigManager() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    }

    /** @return the stored value, or null when unset. */
    public static String getPreferenceStringValue(Context ctx, String key) {
        return getPreferenceStringValue(ctx, key, null);
    }

    /** @return the stored value, or the very defaultValue object when unset. */
    public static String getPreferenceStringValue(Context ctx, String key, String defaultValue) {
        SharedPreferences p = prefs(ctx);
        return p.contains(key) ? p.getString(key, defaultValue) : defaultValue;
    }

    /** A null value removes the key. */
    public static void setPreferenceStringValue(Context ctx, String key, String value) {
        if (value == null) {
            prefs(ctx).edit().remove(key).apply();
        } else {
            prefs(ctx).edit().putString(key, value).apply();
        }
    }

    public static int getPreferenceIntegerValue(Context ctx, String key, int defaultValue) {
        return prefs(ctx).getInt(key, defaultValue);
    }

    public static void setPreferenceIntegerValue(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).apply();
    }

    public static boolean getPreferenceBooleanValue(Context ctx, String key, boolean defaultValue) {
        return prefs(ctx).getBoolean(key, defaultValue);
    }

    public static void setPreferenceBooleanValue(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).apply();
    }

    public static long getPreferenceLongValue(Context ctx, String key, long defaultValue) {
        return prefs(ctx).getLong(key, defaultValue);
    }

    public static void setPreferenceLongValue(Context ctx, String key, long value) {
        prefs(ctx).edit().putLong(key, value).apply();
    }
}
