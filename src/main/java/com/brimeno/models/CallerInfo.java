package com.brimeno.models;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

/**
 * A phone contact found by number: name, number type and label, and the contact's URI (for its photo).
 */
public class CallerInfo {
    public String name;
    public String phoneNumber;
    public Uri contactContentUri;
    public int numberType;
    public String phoneLabel;
    public String numberLabel;

    /**
     * Looks up a number or SIP URI ("sip:123@host", "<sip:123@host>") in the phone's contacts.
     * Never returns null; name stays null when no contact matches.
     */
    public static CallerInfo getCallerInfoFromSipUri(Context ctx, String sipUriOrNumber) {
        CallerInfo ci = new CallerInfo();
        String number = sipUriOrNumber == null ? "" : sipUriOrNumber.replaceAll("^.*<|>.*$", "")
                .replaceFirst("^[a-z]*sips?:", "").replaceFirst("@.*$", "");
        if (TextUtils.isEmpty(number)) {
            return ci;
        }
        ci.phoneNumber = number;
        Cursor c = ctx.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)), new String[] {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME,
                PhoneLookup.TYPE, PhoneLookup.LABEL}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                ci.contactContentUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, c.getLong(0));
                ci.name = c.getString(1);
                ci.numberType = c.getInt(2);
                ci.phoneLabel = c.getString(3);
                ci.numberLabel = Phone.getTypeLabel(ctx.getResources(), ci.numberType, ci.phoneLabel).toString();
            }
            c.close();
        }
        return ci;
    }
}
