package com.brimeno.ui.contacts;

import android.net.Uri;

/**
 * The details shown in one contacts row: the number, its formatted form and the contact's name. The call types,
 * date, duration, number type and label and the URIs the callers pass are not shown.
 */
public class PhoneCallDetails {
    public final CharSequence number;
    public final CharSequence formattedNumber;
    public final CharSequence name;

    public PhoneCallDetails(CharSequence number, CharSequence formattedNumber, int[] callTypes, long date,
            long duration) {
        this(number, formattedNumber, callTypes, date, duration, null, 0, null, null, null);
    }

    public PhoneCallDetails(CharSequence number, CharSequence formattedNumber, int[] callTypes, long date,
            long duration, CharSequence name, int numberType, CharSequence numberLabel, Uri contactUri,
            Uri photoUri) {
        this.number = number;
        this.formattedNumber = formattedNumber;
        this.name = name;
    }
}
