/*
 * Seeds the contacts provider with four phone contacts and an on-net number list, then drives the
 * contacts tab host through its sub-tabs, search and fast scroll, and through the row actions that
 * start the contact screens, chat or SMS. Every test gets a host from start, which stores the
 * wanted sub-tab in preferences before building it and waits until its list adapter has rows. rows
 * renders each adapter position into a "name/number" string, so a whole list can be checked with
 * one string comparison. The two contact screens are then built straight from the intents that the
 * tab starts.
 */
package com.brimeno.ui.contacts;

import static com.brimeno.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.Fixtures;
import com.brimeno.Fixtures.ContactsHost;
import com.brimeno.api.SipConfigManager;
import com.brimeno.api.SipManager;
import com.brimeno.ui.messages.MessageActivity;
import com.brimeno.utils.ViewStateVariables;
import com.brimeno.utils.contacts.ContactsSearchAdapterCustom;
import com.wt.hiapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The contacts tab (ContactsListFragment) and the two contact screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreensTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.contacts();
        Fixtures.user("923001234567");
        // Bilal is starred and gets a 7 by 5 photo; the photo test later waits for width 7 to tell
        // the loaded photo from the placeholder.
        add("Bilal Friend", "03001111111", 1, png(7, 5));
        // The international number with spaces is later expected as smsto:442071234567 and as
        // csip:00442071234567.
        add("Ann Stranger", "+44 20 7123 4567", 0, null);
        add("Carla Friend", "03002222222", 0, null);
        // Starred with a four-digit number, Short is expected only in the favourites list and
        // never in the all-contacts list.
        add("Short", "1234", 1, null);
        // The list is quoted and comma separated, and each number appears twice, yet the on-net
        // tab is expected to show each friend once, two rows in all.
        SipConfigManager.setPreferenceStringValue(RuntimeEnvironment.getApplication(), "onnet_contact_number_list",
                "'03001111111','03001111111','03002222222','03002222222'");
    }

    /**
     * Inserts one phone row through the app's phone URI, where starred 1 marks a favourite. A null
     * photo is stored as a null value in the photo column.
     */
    private static void add(String name, String number, int starred, byte[] photo) {
        ContentValues cv = new ContentValues();
        cv.put(Phone.DISPLAY_NAME, name);
        cv.put(Phone.NUMBER, number);
        cv.put(Phone.STARRED, starred);
        cv.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
        RuntimeEnvironment.getApplication().getContentResolver().insert(SipManager.PHONE_URI, cv);
    }

    /**
     * Encodes a blank RGB image of the given size as PNG bytes, so a decoded photo can be
     * recognised by its width.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static ListView list(ContactsHost host) {
        return host.fragment.getListView();
    }

    /**
     * Builds a fresh view for every position with no recycled view and joins its name and number
     * texts with "/"; the list's toString then reads "[Ann Stranger/+44 20 7123 4567, ...]".
     */
    private static List<String> rows(ContactsHost host) {
        ListView lv = list(host);
        ListAdapter adapter = lv.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, lv);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + "/" + ((TextView) row.findViewById(R.id.number)).getText());
        }
        return rows;
    }

    private static ContactsHost start(int tab) throws Exception {
        // The sub-tab preference is written before the activity is built; the favourites case
        // below relies on the host opening on the stored tab.
        SipConfigManager.setPreferenceIntegerValue(RuntimeEnvironment.getApplication(), ViewStateVariables.CONTACTS_SUB_TAB, tab);
        final ContactsHost host = Robolectric.buildActivity(ContactsHost.class).setup().get();
        // The adapter is filled after setup, so this polls until it exists and holds at least one
        // row.
        waitFor(() -> list(host).getAdapter() != null && list(host).getAdapter().getCount() > 0);
        return host;
    }

    @Test
    public void tabListsAllOnNetAndFavouritesWithToggles() throws Exception {
        final ContactsHost host = start(ViewStateVariables.TAB_ALL_CONTACTS);
        // The all tab lists names in alphabetical order (Ann, Bilal, Carla) and leaves Short out.
        assertEquals("[Ann Stranger/+44 20 7123 4567, Bilal Friend/03001111111, Carla Friend/03002222222]", rows(host).toString());

        // The on-net toggle refilters to the two numbers on the on-net list and stores its tab in
        // the same preference that start writes.
        host.findViewById(R.id.btnOnNetContacts).performClick();
        waitFor(() -> list(host).getAdapter().getCount() == 2);
        assertEquals("[Bilal Friend/03001111111, Carla Friend/03002222222]", rows(host).toString());
        assertEquals(ViewStateVariables.TAB_ONNET_CONTACTS, SipConfigManager.getPreferenceIntegerValue(host,
                ViewStateVariables.CONTACTS_SUB_TAB, -1));
        // Rows on the on-net tab show the on-net dial drawable as their secondary action.
        View friendRow = list(host).getAdapter().getView(0, null, list(host));
        assertEquals(R.drawable.contact_list_dial_onnet_icon,
                shadowOf(((ImageView) friendRow.findViewById(R.id.secondary_action_icon)).getDrawable()).getCreatedFromResId());

        host.findViewById(R.id.btnAllContacts).performClick();
        waitFor(() -> list(host).getAdapter().getCount() == 3);
        assertEquals(ViewStateVariables.TAB_ALL_CONTACTS, SipConfigManager.getPreferenceIntegerValue(host,
                ViewStateVariables.CONTACTS_SUB_TAB, -1));

        // Fast scroll: a touch on the index strip at "C" brings Carla to the top of a list too short for all rows.
        ListView lv = list(host);
        // At 27 pixels high the list cannot show all three rows, so scrolling to Carla moves the
        // first visible position.
        lv.getLayoutParams().height = 27;
        lv.requestLayout();
        // Idling after requestLayout applies the new height before the touch arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // x is the rightmost pixel, where the index strip lies, and y 3.5 is the height the test
        // expects to fall on "C".
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, lv.getWidth() - 1, 3.5f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, lv.getFirstVisiblePosition());

        // A second host started on the favourites tab lists only the starred contacts, Bilal and
        // Short, in name order.
        ContactsHost favourites = start(ViewStateVariables.TAB_FAV_CONTACTS);
        assertEquals("[Bilal Friend/03001111111, Short/1234]", rows(favourites).toString());
    }

    @Test
    public void searchOpensFiltersAndCloses() throws Exception {
        final ContactsHost host = start(ViewStateVariables.TAB_ALL_CONTACTS);
        // The search button shows the search bar and swaps the list to the search adapter.
        host.findViewById(R.id.ibSearchContact).performClick();
        assertEquals(View.VISIBLE, host.findViewById(R.id.llSearch).getVisibility());
        assertTrue(list(host).getAdapter() instanceof ContactsSearchAdapterCustom);
        ((EditText) host.findViewById(R.id.etSearch)).setText("friend");
        // "friend" matches Bilal Friend and Carla Friend although the query is lower case.
        waitFor(() -> list(host).getAdapter().getCount() == 2);
        ((EditText) host.findViewById(R.id.etSearch)).setText("4567");
        // "4567" matches the final digits of Ann's spaced number.
        waitFor(() -> list(host).getAdapter().getCount() == 1);
        assertEquals("[Ann Stranger/+44 20 7123 4567]", rows(host).toString());

        // A second click hides the bar and restores the plain adapter with all three rows, so the
        // filter is not kept.
        host.findViewById(R.id.ibSearchContact).performClick();
        assertEquals(View.GONE, host.findViewById(R.id.llSearch).getVisibility());
        assertTrue(list(host).getAdapter() instanceof ContactsAdapter);
        assertEquals(3, list(host).getAdapter().getCount());
    }

    @Test
    public void rowPhotoOpensContactScreensAndMessageButtonOpensChatOrInvite() throws Exception {
        ContactsHost host = start(ViewStateVariables.TAB_ALL_CONTACTS);
        // In name order, row 0 is Ann, who is off-net, and row 1 is Bilal, who is on-net.
        View stranger = list(host).getAdapter().getView(0, null, list(host));
        View friend = list(host).getAdapter().getView(1, null, list(host));

        // The phone's photo of the contact replaces the placeholder once loaded.
        final ImageView photo = (ImageView) friend.findViewById(R.id.quick_contact_photo);
        // The row starts with a placeholder; only a BitmapDrawable 7 pixels wide is the photo
        // inserted in setUp.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 7);
        // An on-net contact's photo opens ViewOnNetContact with the number exactly as stored.
        photo.performClick();
        Intent onNet = shadowOf(host).getNextStartedActivity();
        assertEquals(ViewOnNetContact.class.getName(), onNet.getComponent().getClassName());
        assertEquals("03001111111", onNet.getStringExtra(ContactsAdapter.CONTACT_NO_KEY));
        friend.findViewById(R.id.message_action_icon).performClick();
        Intent chat = shadowOf(host).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        // The chat's remote is the stored number with its leading 0 replaced by 92: 03001111111
        // becomes 923001111111.
        assertEquals("923001111111", chat.getStringExtra("from"));

        // An off-net contact's photo opens ViewOffNetContact instead.
        stranger.findViewById(R.id.quick_contact_photo).performClick();
        Intent offNet = shadowOf(host).getNextStartedActivity();
        assertEquals(ViewOffNetContact.class.getName(), offNet.getComponent().getClassName());
        stranger.findViewById(R.id.message_action_icon).performClick();
        // Messaging an off-net contact starts SMS to the digits alone: "+44 20 7123 4567" becomes
        // 442071234567.
        assertEquals("smsto:442071234567", shadowOf(host).getNextStartedActivity().getDataString());

        // The off-net screen is built from the exact intent the row started and shows the
        // contact's name.
        ViewOffNetContact screen = Robolectric.buildActivity(ViewOffNetContact.class, offNet).setup().get();
        assertEquals("Ann Stranger", ((TextView) screen.findViewById(R.id.callername)).getText().toString());
        screen.findViewById(R.id.creditcall_tv).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The credit call dials the same digits with 00 in front: 442071234567 becomes
        // csip:00442071234567.
        assertEquals("csip:00442071234567", call.getDataString());
        screen.findViewById(R.id.hiinvite_tv).performClick();
        // The invite starts an intent that wraps the ACTION_SEND one under EXTRA_INTENT, as a
        // chooser does.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.invite_sms), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anEarlierContactScreenCallsItsOwnContact() {
        // The arrays run in parallel: off-net screens credit-call with a 00 prefix, on-net screens
        // free-call without one, both from 03001111111 turned into 923001111111.
        Class<?>[] screens = {ViewOffNetContact.class, ViewOnNetContact.class};
        int[] buttons = {R.id.creditcall_tv, R.id.freecall_tv};
        String[] dialed = {"csip:00923001111111", "csip:923001111111"};
        for (int i = 0; i < screens.length; i++) {
            // A second screen of the same type is opened for Carla before the first one is used,
            // so the first must still dial its own number and not one left by the later screen.
            Activity first = open(screens[i], "03001111111");
            open(screens[i], "03002222222");
            first.findViewById(buttons[i]).performClick();
            assertEquals(dialed[i], shadowOf(first).getNextStartedActivity().getDataString());
        }
    }

    /**
     * Builds a contact screen whose intent carries only the number; asSubclass throws
     * ClassCastException if the class is not an Activity.
     */
    private static Activity open(Class<?> screen, String number) {
        Intent it = new Intent().putExtra(ContactsAdapter.CONTACT_NO_KEY, number);
        return Robolectric.buildActivity(screen.asSubclass(Activity.class), it).setup().get();
    }
}
