/*
 * Unit tests for the rules the contact screens depend on: number formatting, the on-net check,
 * search, the grouping adapter and alphabet sections. setUp sets the account's own number and four
 * device contacts. Sorted by display name, these contacts take positions 0 to 3 in this order: 007
 * Agent, Alice Brown, Carl Dunn, Khalid Ali. The adapter tests query that sorted list, so the
 * positions they check follow this order.
 */
package com.brimeno.ui.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brimeno.Fixtures;
import com.brimeno.api.SipConfigManager;
import com.brimeno.api.SipManager;
import com.brimeno.utils.CallsUtils;
import com.brimeno.utils.contacts.ContactsWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules the contacts screens rest on: number formatting, the on-net check, search, grouping, sections. */
@RunWith(RobolectricTestRunner.class)
public class ContactsRulesTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The account's own number supplies the region used for local numbers; the formatting test
        // shows that without it both formatters return null.
        SipConfigManager.setPreferenceStringValue(ctx, "phone_number_account", "923001234567");
        Fixtures.contacts("Carl Dunn", "+44 20 7123 4567", "Alice Brown", "0300 1111111", "007 Agent", "03002222222",
                "Khalid Ali", "0321 5550000");
    }

    @Test
    public void formatsLocalInternationalAndForeignNumbers() {
        // The same number in local, 00-prefixed and + form must give 923001234567 from
        // FormatNumber and 92:3001234567 when split after the country code.
        for (String n : new String[] {"0300-1234567", "00923001234567", "+92 300 1234567"}) {
            assertEquals(n, "923001234567", CallsUtils.FormatNumber(ctx, n));
            assertEquals(n, "92:3001234567", CallsUtils.FormatNumberWithOutCountryCode(ctx, n));
        }
        // A foreign number keeps its own country code, 44, and does not take the account's 92.
        assertEquals("442071234567", CallsUtils.FormatNumber(ctx, "+44 20 7123 4567"));
        assertEquals("44:2071234567", CallsUtils.FormatNumberWithOutCountryCode(ctx, "0044 20 7123 4567"));
        // Digits too long for any number come back as they are.
        assertEquals("12345678901234567890", CallsUtils.FormatNumber(ctx, "12345678901234567890"));
        assertEquals("12345678901234567890", CallsUtils.FormatNumberWithOutCountryCode(ctx, "12345678901234567890"));
        // Without the account's own number, or with an empty one, there is no region to format with.
        for (String account : new String[] {null, ""}) {
            SipConfigManager.setPreferenceStringValue(ctx, "phone_number_account", account);
            assertNull(CallsUtils.FormatNumber(ctx, "03001234567"));
            assertNull(CallsUtils.FormatNumberWithOutCountryCode(ctx, "03001234567"));
        }
    }

    @Test
    public void onNetCheckComparesFormattedNumbers() {
        // Entries are quoted and compared after formatting. For example '0300 1111111' becomes
        // 923001111111, which is also what "+92 300 1111111" formats to.
        SipConfigManager.setPreferenceStringValue(ctx, "onnet_contact_number_list", "'0300 1111111','03001111111','442071234567'");
        ContactsWrapper cw = ContactsWrapper.getInstance();
        assertTrue(cw.isContactOnNet(ctx, "+92 300 1111111"));
        assertTrue(cw.isContactOnNet(ctx, "00923001111111"));
        assertTrue(cw.isContactOnNet(ctx, "+44 20 7123 4567"));
        assertFalse(cw.isContactOnNet(ctx, "03002222222"));
        // "3001111" is too short to format to any stored entry, so it does not match.
        assertFalse(cw.isContactOnNet(ctx, "3001111"));
        SipConfigManager.setPreferenceStringValue(ctx, "phone_number_account", null);
        // Without the account number nothing formats, so no contact counts as on-net.
        assertFalse(cw.isContactOnNet(ctx, "03001111111"));
    }

    @Test
    public void searchFiltersByNameNumberAndT9() {
        // "ali" matches two names, Alice Brown and Khalid Ali. "0300" matches the numbers 0300
        // 1111111 and 03002222222, but not 0321 5550000 or the +44 number.
        assertArrayEquals(new String[] {"Alice Brown", "Khalid Ali"}, names(search("ali", false)));
        assertArrayEquals(new String[] {"007 Agent", "Alice Brown"}, names(search("0300", false)));
        // 2-5-4-2-3 spells "alice" on a keypad; digits also match the number.
        assertArrayEquals(new String[] {"Alice Brown"}, names(search("25423", true)));
        // "5550" appears only in Khalid Ali's number, 0321 5550000.
        assertArrayEquals(new String[] {"Khalid Ali"}, names(search("5550", true)));
        assertArrayEquals(new String[] {}, names(search("zz", false)));
    }

    private Cursor search(String text, boolean t9) {
        return ContactsWrapper.getInstance().searchContact(ctx, text, t9);
    }

    private static String[] names(Cursor c) {
        List<String> names = new ArrayList<>();
        // The name column index is looked up through the wrapper rather than by a fixed column
        // name. The cursor is closed once it has been read.
        int ni = ContactsWrapper.getInstance().getContactIndexableColumnIndex(c);
        while (c.moveToNext()) {
            names.add(c.getString(ni));
        }
        c.close();
        return names.toArray(new String[0]);
    }

    @Test
    public void groupsBecomeHeaderAndChildRows() {
        final List<String> bound = new ArrayList<>();
        // The groups are fixed: positions 1 and 2 form a collapsed group, and positions 3 and 4
        // form an expanded one. The grouping adapter calls addGroups to get them.
        GroupingListAdapter adapter = new GroupingListAdapter(ctx) {
            protected void onContentChanged() { }
            protected void addGroups(Cursor cursor) {
                addGroup(1, 2, false);
                addGroup(3, 2, true);
            }
            protected View newStandAloneView(Context context, ViewGroup parent) { return new View(context); }
            protected void bindStandAloneView(int position, View view, Context context, Cursor cursor) {
                bound.add("s" + position + "@" + cursor.getPosition());
            }
            protected View newChildView(Context context, ViewGroup parent) { return new View(context); }
            protected void bindChildView(int position, View view, Context context, Cursor cursor) {
                bound.add("c" + position + "@" + cursor.getPosition());
            }
            protected View newGroupView(Context context, ViewGroup parent) { return new View(context); }
            protected void bindGroupView(int position, View view, Context context, Cursor cursor, int size, boolean expanded) {
                bound.add("g" + position + "@" + cursor.getPosition() + "x" + size + (expanded ? "+" : "-"));
            }
        };
        MatrixCursor c = new MatrixCursor(new String[] {"_id"});
        for (int i = 0; i < 5; i++) {
            c.addRow(new Object[] {i});
        }
        adapter.changeCursor(c);
        // Five rows result: standalone 0, a header for the collapsed group covering cursor rows 1
        // to 2, a header for the expanded group at cursor row 3, and two child rows 3 and 4.
        assertEquals(5, adapter.getCount());
        FrameLayout parent = new FrameLayout(ctx);
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getView(i, null, parent);
        }
        // Each entry records the list position, the cursor row it was bound at, and for headers
        // the group size and whether the group is expanded.
        assertEquals("[s0@0, g1@1x2-, g2@3x2+, c3@3, c4@4]", bound.toString());
        assertEquals(2, adapter.getGroupSize(1));
        assertEquals(4, ((Cursor) adapter.getItem(4)).getPosition());
        // A null cursor empties the adapter.
        adapter.changeCursor(null);
        assertEquals(0, adapter.getCount());
        assertFalse("a replaced cursor may belong to a loader and stays open", c.isClosed());
    }

    @Test
    public void sectionsJumpToFirstNameOfLetterOrDigit() {
        ContactsAdapter adapter = new ContactsAdapter(ctx, null, true);
        adapter.changeCursor(ctx.getContentResolver().query(SipManager.PHONE_URI,
                new String[] {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, "display_name COLLATE LOCALIZED ASC"));
        // There are 27 sections: "#" at index 0 for names starting with a digit, then A to Z at
        // indexes 1 to 26.
        assertEquals(27, adapter.getSections().length);
        assertEquals(0, adapter.getPositionForSection(0)); // "#": 007 Agent
        assertEquals(2, adapter.getPositionForSection(3)); // C: Carl Dunn
        assertEquals(1, adapter.getPositionForSection(2)); // no B: back to A, Alice Brown
        assertEquals(3, adapter.getPositionForSection(26)); // Z: back to K, Khalid Ali
    }

    @Test
    public void rowsOfOneNumberFormOneGroupAndEachRowDialsItsNumber() {
        // A second Alice Brown with the same number adds a fifth row, but the two rows fold into
        // one group, so the count stays at 4.
        Fixtures.addContact("Alice Brown", "0300 1111111");
        ContactsAdapter adapter = new ContactsAdapter(ctx, null, true);
        adapter.changeCursor(ctx.getContentResolver().query(SipManager.PHONE_URI,
                new String[] {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, "display_name COLLATE LOCALIZED ASC"));
        assertEquals(4, adapter.getCount());
        assertEquals(2, adapter.getGroupSize(1)); // both Alice Brown rows
        // The dialled number is returned exactly as stored, not formatted.
        assertEquals("+44 20 7123 4567", adapter.getCallRemoteAtPostion(2)); // Carl Dunn
    }
}
