/*
 * Collects the views of one contacts row in a single pass of findViewById, so binding the row
 * later needs no further lookups; the name and number views come from PhoneCallDetailsViews.
 */
package com.brimeno.ui.contacts;

import android.view.View;
import android.widget.ImageView;

import com.wt.hiapp.R;

/**
 * The sub-views of a contacts row, looked up once per inflated row.
 */
public class ContactsListItemViews {
    public View primaryActionView;
    public ImageView secondaryActionView;
    public ImageView oneClickMessage;
    public ImageView quickContactView;
    public View bottomDivider;
    public PhoneCallDetailsViews phoneCallDetailsViews;

    public static ContactsListItemViews fromView(View row) {
        ContactsListItemViews views = new ContactsListItemViews();
        views.primaryActionView = row.findViewById(R.id.primary_action_view);
        // Layouts without a separate primary action view use the whole row as the click target.
        if (views.primaryActionView == null) {
            views.primaryActionView = row;
        }
        // These lookups are not checked, so a layout that lacks one of these ids leaves that field
        // null.
        views.secondaryActionView = (ImageView) row.findViewById(R.id.secondary_action_icon);
        views.oneClickMessage = (ImageView) row.findViewById(R.id.message_action_icon);
        views.quickContactView = (ImageView) row.findViewById(R.id.quick_contact_photo);
        views.bottomDivider = row.findViewById(R.id.divider);
        views.phoneCallDetailsViews = PhoneCallDetailsViews.fromView(row);
        return views;
    }
}
