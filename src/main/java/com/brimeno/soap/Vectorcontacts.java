package com.brimeno.soap;

import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.Vector;

/** A list of contacts, as sent to and received from the contact-list service. */
public class Vectorcontacts extends Vector<contacts> {

    public Vectorcontacts() {
    }

    /** One entry per row of a phone-contacts cursor (display_name, data1); the cursor is closed. */
    public Vectorcontacts(Cursor phoneCursor) {
        try {
            int nameIndex = phoneCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int numberIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            while (phoneCursor.moveToNext()) {
                contacts c = new contacts();
                c.name = phoneCursor.getString(nameIndex);
                c.number = phoneCursor.getString(numberIndex);
                add(c);
            }
        } finally {
            phoneCursor.close();
        }
    }
}
