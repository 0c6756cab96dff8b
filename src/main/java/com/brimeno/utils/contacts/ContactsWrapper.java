package com.brimeno.utils.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.brimeno.api.SipConfigManager;
import com.brimeno.api.SipManager;
import com.brimeno.utils.CallsUtils;

/**
 * Reads the phone's contacts for the app: the on-net check, contact search and search-row helpers.
 */
public class ContactsWrapper {
    private static final String[] PROJECTION = {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE,
            Phone.LABEL, Phone.CONTACT_ID};
    private static final String SORT = Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
    /** T9 key of each letter a..z. */
    private static final String T9 = "22233344455566677778889999";
    private static ContactsWrapper instance;

    public static synchronized ContactsWrapper getInstance() {
        if (instance == null) {
            instance = new ContactsWrapper();
        }
        return instance;
    }

    /**
     * True when the number is in the on-net friends list (a comma list of quoted numbers), both
     * sides compared as CallsUtils.FormatNumber formats them.
     */
    public boolean isContactOnNet(Context ctx, String number) {
        String formatted = TextUtils.isEmpty(number) ? null : CallsUtils.FormatNumber(ctx, number);
        if (TextUtils.isEmpty(formatted)) {
            return false;
        }
        for (String item : SipConfigManager.getPreferenceStringValue(ctx, "onnet_contact_number_list", "").split(",")) {
            item = item.replace("'", "").trim();
            if (!item.isEmpty() && formatted.equals(CallsUtils.FormatNumber(ctx, item))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Phone rows whose name or number contains the text; in T9 mode the digits match the number or
     * the name as typed on a phone keypad.
     */
    public Cursor searchContact(Context ctx, CharSequence constraint, boolean isT9) {
        String text = constraint == null ? "" : constraint.toString().trim();
        String where = Phone.NUMBER + " IS NOT NULL AND " + Phone.DISPLAY_NAME + " IS NOT NULL";
        if (!isT9) {
            return ctx.getContentResolver().query(SipManager.PHONE_URI, PROJECTION, where + " AND ("
                    + Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?)",
                    new String[] {"%" + text + "%", "%" + text + "%"}, SORT);
        }
        MatrixCursor result = new MatrixCursor(PROJECTION);
        Cursor c = ctx.getContentResolver().query(SipManager.PHONE_URI, PROJECTION, where, null, SORT);
        while (c.moveToNext()) {
            if (c.getString(2).replaceAll("[^0-9]", "").contains(text) || toT9(c.getString(1)).contains(text)) {
                Object[] row = new Object[PROJECTION.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = c.getString(i);
                }
                result.addRow(row);
            }
        }
        c.close();
        return result;
    }

    static String toT9(String name) {
        StringBuilder sb = new StringBuilder();
        for (char ch : name.toLowerCase().toCharArray()) {
            sb.append(ch >= 'a' && ch <= 'z' ? T9.charAt(ch - 'a') : Character.isDigit(ch) ? ch : ' ');
        }
        return sb.toString();
    }

    public int getContactIndexableColumnIndex(Cursor c) {
        return c.getColumnIndex(Phone.DISPLAY_NAME);
    }

    public CharSequence transformToSipUri(Context ctx, Cursor c) {
        String number = c.getString(c.getColumnIndex(Phone.NUMBER));
        return number == null ? "" : number;
    }
}
