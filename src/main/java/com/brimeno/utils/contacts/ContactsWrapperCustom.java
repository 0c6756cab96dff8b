/*
 * Binds a contact search row. Callers share one lazily created instance. bindAutoCompleteView
 * reads DISPLAY_NAME and NUMBER from the cursor's current row into the row's name and number
 * views, so the cursor must have both columns.
 */
package com.brimeno.utils.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.TextView;

import com.wt.hiapp.R;

/**
 * Fills a search-result row with the contact's name and number.
 */
public class ContactsWrapperCustom {
    private static ContactsWrapperCustom instance;

    public static synchronized ContactsWrapperCustom getInstance() {
        if (instance == null) {
            instance = new ContactsWrapperCustom();
        }
        return instance;
    }

    public void bindAutoCompleteView(View row, Context ctx, Cursor c) {
        ((TextView) row.findViewById(R.id.name)).setText(c.getString(c.getColumnIndex(Phone.DISPLAY_NAME)));
        ((TextView) row.findViewById(R.id.number)).setText(c.getString(c.getColumnIndex(Phone.NUMBER)));
    }
}
