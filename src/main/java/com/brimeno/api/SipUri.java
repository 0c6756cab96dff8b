package com.brimeno.api;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parsing and building of SIP contacts such as {@code "Name" <sip:user@host;tag>} or a bare number. */
public final class SipUri {

    // optional display name, optional "<", optional scheme, user[@host], optional params, optional ">"
    private static final Pattern SIP_CONTACT = Pattern.compile(
            "^\\s*(?:\"?([^\"<]*?)\"?\\s*<)?(?:([a-zA-Z]+):)?([^<>;]*?)(?:;[^>]*)?>?\\s*$");

    private SipUri() {
    }

    /** The bare contact user[@host] of a SIP address or number, with "sip:" in front when withScheme. */
    public static String getCanonicalSipContact(String sipContact, boolean withScheme) {
        Matcher m = SIP_CONTACT.matcher(sipContact);
        String contact = m.matches() ? m.group(3).trim() : sipContact.trim();
        return withScheme ? "sip:" + contact : contact;
    }

    /** The display name of a SIP contact, or its user part when it has none. */
    public static CharSequence getDisplayedSimpleContact(CharSequence uri) {
        if (uri == null) {
            return "";
        }
        Matcher m = SIP_CONTACT.matcher(uri);
        if (!m.matches()) {
            return uri;
        }
        if (!TextUtils.isEmpty(m.group(1))) {
            return m.group(1).trim();
        }
        String contact = m.group(3).trim();
        int at = contact.indexOf('@');
        return at > 0 ? contact.substring(0, at) : contact;
    }

    public static Uri forgeSipUri(String scheme, String contact) {
        return Uri.fromParts(scheme, contact, null);
    }

    /** URI-escapes the user part of a SIP address. */
    public static String encodeUser(String user) {
        return Uri.encode(user, "&=+$,;?/-_.!~*'()");
    }
}
