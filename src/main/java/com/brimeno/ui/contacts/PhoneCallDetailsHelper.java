package com.brimeno.ui.contacts;

import android.content.res.Resources;
import android.text.TextUtils;

/**
 * Writes a row's details into its name and number views.
 */
public class PhoneCallDetailsHelper {
    public PhoneCallDetailsHelper(Resources resources) {
    }

    /** The name, or the number when the contact has none, and the number below it. */
    public void setPhoneCallDetails(PhoneCallDetailsViews views, PhoneCallDetails details) {
        views.nameView.setText(TextUtils.isEmpty(details.name) ? details.formattedNumber : details.name);
        views.numberView.setText(details.formattedNumber);
    }
}
