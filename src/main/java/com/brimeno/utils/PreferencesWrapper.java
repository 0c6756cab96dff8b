package com.brimeno.utils;

import android.content.Context;
import android.text.TextUtils;

import com.brimeno.api.SipConfigManager;

/**
 * SIP and server settings, kept in the app's one preference store.
 * Server ids: "1" is the Pakistani server (country calling code 92), "2" the US server for every other country.
 */
public class PreferencesWrapper {

    public static final String SERVER_PAK = "1";
    public static final String SERVER_US = "2";
    private static final String KEY_SERVER_ID = "server_id";
    private static final String PAKISTAN_CODE = "92";

    private final Context context;

    public PreferencesWrapper(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Maps the country calling code to a server id and stores it; false when there is no code. */
    public boolean setServerId(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return false;
        }
        String code = countryCode.startsWith("+") ? countryCode.substring(1) : countryCode;
        SipConfigManager.setPreferenceStringValue(context, KEY_SERVER_ID,
                PAKISTAN_CODE.equals(code) ? SERVER_PAK : SERVER_US);
        return true;
    }

    public String getServerId() {
        return SipConfigManager.getPreferenceStringValue(context, KEY_SERVER_ID);
    }

    public boolean isPakServerUser() {
        return SERVER_PAK.equals(getServerId());
    }

    public boolean isUSServerUser() {
        return SERVER_US.equals(getServerId());
    }

    public String getCurrency() {
        return isPakServerUser() ? "Rs." : "$";
    }

    public void setCodecPriority(String codec, String band, String priority) {
        SipConfigManager.setPreferenceStringValue(context, "codec_" + codec + "_" + band, priority);
    }
}
