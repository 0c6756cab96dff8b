package com.brimeno.ui.contacts;

import android.content.Context;

import com.wt.hiapp.R;

/**
 * Fills one contacts row: its text and the dial button, which shows whether the number is on-net.
 */
public class ContactsListItemHelper {
    private final PhoneCallDetailsHelper mPhoneCallDetailsHelper;

    public ContactsListItemHelper(PhoneCallDetailsHelper phoneCallDetailsHelper, Context context) {
        mPhoneCallDetailsHelper = phoneCallDetailsHelper;
    }

    public void setPhoneCallDetails(ContactsListItemViews views, PhoneCallDetails details, boolean isOnNet) {
        mPhoneCallDetailsHelper.setPhoneCallDetails(views.phoneCallDetailsViews, details);
        views.secondaryActionView.setImageResource(isOnNet ? R.drawable.contact_list_dial_onnet_icon
                : R.drawable.contact_list_dial_offnet_icon);
    }
}
