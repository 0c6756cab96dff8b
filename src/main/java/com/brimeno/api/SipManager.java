package com.brimeno.api;

import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

/** Content URIs the app reads its contacts and call log from. */
public final class SipManager {

    /** Phone-number rows of the phone's contacts (columns _id, display_name, data1, starred, ...). */
    public static final Uri PHONE_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    /** All data rows of the phone's contacts. */
    public static final Uri CONTACTS_URI = ContactsContract.Data.CONTENT_URI;
    /** The phone's call log. */
    public static final Uri CALLLOG_URI = CallLog.Calls.CONTENT_URI;

    private SipManager() {
    }
}
