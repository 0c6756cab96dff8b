/*
 * Lets callers hold an object for preference access instead of passing a Context on each call.
 * Every getter and setter forwards to SipConfigManager's static method of the same name with the
 * stored context, so values written here are read back by any code that uses SipConfigManager
 * directly.
 */
package com.brimeno.utils;

import android.content.Context;

import com.brimeno.api.SipConfigManager;

/** Instance view of the app's one preference store (the same one as SipConfigManager). */
public class PreferencesProviderWrapper {

    private final Context context;

    public PreferencesProviderWrapper(Context context) {
        // Only the application context is kept, so a wrapper held beyond an activity's life
        // doesn't keep that activity alive.
        this.context = context.getApplicationContext();
    }

    public String getPreferenceStringValue(String key, String defaultValue) {
        return SipConfigManager.getPreferenceStringValue(context, key, defaultValue);
    }

    /** A null value clears the key. */
    public void setPreferenceStringValue(String key, String value) {
        SipConfigManager.setPreferenceStringValue(context, key, value);
    }

    public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
        return SipConfigManager.getPreferenceBooleanValue(context, key, defaultValue);
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        SipConfigManager.setPreferenceBooleanValue(context, key, value);
    }

    public void setPreferenceIntegerValue(String key, int value) {
        SipConfigManager.setPreferenceIntegerValue(context, key, value);
    }
}
