package com.brimeno.ui.contacts;

import static com.brimeno.Fixtures.addContact;
import static com.brimeno.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.Fixtures;
import com.brimeno.api.SipConfigManager;
import com.brimeno.ui.SipHome;
import com.brimeno.ui.SyncContactsWithServer;
import com.brimeno.ui.calllog.MoreOptionFragement;
import com.brimeno.ui.messages.MessageActivity;
import com.brimeno.utils.ViewStateVariables;
import com.wt.hiapp.R;

import info.briletia.otr.app.im.provider.ottapp.Imps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

/** Contact sync and the on-net contact screen against the HTTPS stand-in on 127.0.0.1:8443. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
    /**
     * The tests expect a contact stored as "0333 5550002" to come back as FRIEND, for example in
     * the message extra and in the free-call URI.
     */
    private static final String ME = "923335550001", FRIEND = "923335550002";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Fixtures.contacts("Sam Stranger", "0333-5550003");
        Fixtures.user(ME);
        // Each pair is written as a string preference, so the token is held as the text left after
        // register strips its result tags.
        for (String[] kv : new String[][] {{"customer_id", "1"}, {"country_code_xmpp", "92"}, {"token", register(ME)}}) {
            SipConfigManager.setPreferenceStringValue(app, kv[0], kv[1]);
        }
        // The picture is 200 px wide so that the width check on the contact screen can tell it
        // apart from the 96 px thumbnail.
        BufferedImage picture = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", jpeg);
        // Registering FRIEND here gives the upload a token of its own, which ties the picture to
        // FRIEND rather than to ME.
        call("FileHandlingService_V1/UploadDownloadFileServices", register(FRIEND), jpeg.toByteArray());
    }

    /** Registers the number with the stand-in as the app does (code by SMS, then verify) and returns its token. */
    public static String register(String number) throws Exception {
        // An empty body, not null, makes call send a POST with no content instead of a GET.
        call("Authentication/AuthenticationService?type=rc&m=" + number, null, new byte[0]);
        // The verification code is read back as plain text from the sms endpoint and passed on
        // unchanged as the co parameter.
        String code = call("sms?to=" + number, null, null);
        return call("Authentication/AuthenticationService?type=vcsc&m=" + number + "&co=" + code, null, new byte[0])
                .replaceAll("</?result>", "");
    }

    /** A GET (body null) or POST to the stand-in; returns the answer's text. */
    public static String call(String path, String token, byte[] body) throws Exception {
        // HttpURLConnection sends a GET by default; the setDoOutput call below switches it to
        // POST.
        HttpURLConnection con = (HttpURLConnection) new URL("https://127.0.0.1:8443/" + path).openConnection();
        if (token != null) con.setRequestProperty("token", token);
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
        }
        // The \A delimiter makes the whole response one token. An empty response leaves hasNext
        // false and returns "", and an HTTP error status makes getInputStream throw.
        try (Scanner in = new Scanner(con.getInputStream()).useDelimiter("\\A")) {
            return in.hasNext() ? in.next().trim() : "";
        }
    }

    /**
     * Callers close the returned cursor with try-with-resources.
     */
    private Cursor avatar() {
        return app.getContentResolver().query(Imps.Avatars.CONTENT_URI, null, "contact = ?", new String[] {FRIEND}, null);
    }

    @Test
    public void addingAContactSyncsAndFillsTheOnNetTab() throws Exception {
        // The sub-tab is chosen before the activity is built, so the fragment opens on the on-net
        // list.
        SipConfigManager.setPreferenceIntegerValue(app, ViewStateVariables.CONTACTS_SUB_TAB, ViewStateVariables.TAB_ONNET_CONTACTS);
        ActivityController<Fixtures.ContactsHost> controller = Robolectric.buildActivity(Fixtures.ContactsHost.class).setup();
        final ListView list = controller.get().fragment.getListView();
        // The adapter is attached asynchronously. The list starts empty because the one seeded
        // contact, Sam Stranger, was never registered.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());

        controller.get().findViewById(R.id.ibAddContacts).performClick();
        // No contacts app runs, so the test only checks the insert-or-edit intent and then adds
        // the contact itself through Fixtures.
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, shadowOf(controller.get()).getNextStartedActivity().getAction());
        addContact("Fatima Friend", "0333 5550002");
        // The test relies on pause and resume to make the screen sync and reload its list.
        controller.pause().resume();

        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Fatima Friend", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());
        // The on-net list keeps the number quoted and as typed, space included.
        assertTrue(SipConfigManager.getPreferenceStringValue(app, "onnet_contact_number_list", "").contains("'0333 5550002'"));
        // The sync must also download FRIEND's avatar, so the test waits until a row with non-null
        // data exists.
        waitFor(() -> {
            try (Cursor c = avatar()) {
                return c.moveToFirst() && c.getBlob(c.getColumnIndex("data")) != null;
            }
        });
    }

    @Test
    public void onNetContactShowsPictureCallsAndBlocksAndUnblocks() throws Exception {
        addContact("Fatima Friend", "0333 5550002");
        // The sync is started directly here, and the test waits for the avatar row before opening
        // the screen.
        new SyncContactsWithServer(app).SyncContactsWithServerSip(true, app);
        waitFor(() -> {
            try (Cursor c = avatar()) {
                return c.moveToFirst();
            }
        });
        Intent intent = new Intent(app, ViewOnNetContact.class).putExtra(ContactsAdapter.CONTACT_NAME_KEY, "Fatima Friend")
                .putExtra(ContactsAdapter.CONTACT_NO_KEY, "0333 5550002").putExtra(ContactsAdapter.CONTACT_TYPE_KEY, 2);
        // The full picture (200 px; the thumbnail has 96) is downloaded and shown. Its task's result is shown before the
        // thumbnail's task runs, which marks the picture as not downloaded again.
        List<Runnable> tasks = new ArrayList<>();
        // Runnables are collected instead of executed, so each task finishes before the next one
        // starts.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        final ViewOnNetContact screen = Robolectric.buildActivity(ViewOnNetContact.class, intent).setup().get();
        for (Runnable task : tasks) {
            task.run();
            // Idling the main looper after each task delivers that task's result before the next
            // task runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(200, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.ivContactPhoto)).getDrawable()).getBitmap().getWidth());
        // Both chat entries must open MessageActivity, with FRIEND as the from extra.
        for (int chat : new int[] {R.id.img_buzz_text, R.id.freechat_tv}) {
            screen.findViewById(chat).performClick();
            Intent open = shadowOf(screen).getNextStartedActivity();
            assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(FRIEND, open.getStringExtra("from"));
        }

        // The free call dials FRIEND in international form, while the off-net call dials the
        // stored number with its space removed.
        screen.findViewById(R.id.freecall_tv).performClick();
        assertEquals("csip:" + FRIEND, shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.img_buzz_offnet_call).performClick();
        assertEquals("csip:03335550002", shadowOf(screen).getNextStartedActivity().getDataString());

        // Confirming the block closes the screen, and the server's record for ME then lists FRIEND
        // as blocked.
        screen.findViewById(R.id.txt_block_contact).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        assertTrue(call("user?m=" + ME, null, null).contains("blocked=[" + FRIEND + "]"));

        // A fresh screen for the same intent reads the block state and offers to unblock. After
        // unblocking, this screen stays open and its label changes back.
        final ViewOnNetContact again = Robolectric.buildActivity(ViewOnNetContact.class, intent).setup().get();
        final TextView block = (TextView) again.findViewById(R.id.txt_block_contact);
        assertEquals("Unblock Contact", block.getText().toString());
        block.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Block Contact".equals(block.getText().toString()));
        assertTrue(call("user?m=" + ME, null, null).contains("blocked=[]"));
        // A third click only opens the confirmation dialog, and its title shows the screen is
        // ready to block again.
        block.performClick();
        assertEquals("Block Contact", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void blockAndUnblockWithTheServerUnreachableSayItFailed() throws Exception {
        // The intent carries only the number, which is enough to reach the block action.
        Intent intent = new Intent(app, ViewOnNetContact.class).putExtra(ContactsAdapter.CONTACT_NO_KEY, "0333 5550002");
        // Port 8443 is taken down for the whole loop; the finally block brings it back up.
        Fixtures.down(8443);
        try {
            for (int i = 0; i < 2; i++) { // block, then unblock
                ViewOnNetContact screen = Robolectric.buildActivity(ViewOnNetContact.class, intent).setup().get();
                screen.findViewById(R.id.txt_block_contact).performClick();
                // Toasts are cleared after the dialog opens and before it is confirmed, so only a
                // toast caused by the confirmation can satisfy the wait.
                ShadowToast.reset();
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                waitFor(() -> "server error try again".equalsIgnoreCase(String.valueOf(ShadowToast.getTextOfLatestToast())));
                // Marking FRIEND blocked locally makes the second screen offer unblock, so the
                // second pass tests the failed unblock.
                Imps.BlockedList.addToBlockList(app.getContentResolver(), FRIEND);
            }
        } finally {
            Fixtures.up();
        }
    }

    @Test
    public void noContactsAreSentWithoutACustomerId() {
        // "-1" as read back from storage, not the literal
        SipConfigManager.setPreferenceStringValue(app, "customer_id", String.valueOf(-1));
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // With customer_id at -1 the sync must schedule no AsyncTask at all, which is why the
        // collected list must stay empty.
        new SyncContactsWithServer(app).SyncContactsWithServerSip(true, app);
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertTrue(tasks.isEmpty());
    }

    /** Whether the view can be brought wholly on screen, scrolling where its layout lets it. */
    private static boolean reachable(View view) {
        // Passing true for immediate makes any scrolling parent move at once, so the visible
        // rectangle can be measured straight away.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Rect shown = new Rect();
        // A view of zero height never counts as reachable, and a view that is only partly on
        // screen fails the height comparison.
        return view.getHeight() > 0 && view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight();
    }

    @Test
    public void everyMoreTabRowIsReachableOnTheDefaultScreenAndEachSyncRowSyncs() throws Exception {
        addContact("Fatima Friend", "0333 5550002");
        SipConfigManager.setPreferenceBooleanValue(app, "has_already_made_account", true);
        SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
        ((ViewPager) home.findViewById(R.id.core_home_pager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        View more = null;
        // The loop keeps the view of the last MoreOptionFragement it finds; more stays null if
        // there is none.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            more = f instanceof MoreOptionFragement ? f.getView() : more;
        }
        ListView actions = (ListView) more.findViewById(android.R.id.list);
        assertEquals(4, actions.getChildCount());
        for (View row : new View[] {more.findViewById(R.id.ll_editprofile), more.findViewById(R.id.ll_about),
                actions.getChildAt(0), actions.getChildAt(3)}) {
            assertTrue(reachable(row));
        }

        // List row 1 and the two other contact-sync controls must each start a sync on their own.
        for (View sync : new View[] {actions.getChildAt(1), more.findViewById(R.id.ll_contactsync),
                more.findViewById(R.id.imgBtn_contact_Sync)}) {
            // Clearing the on-net list before each click means only that click's sync can add the
            // number back.
            SipConfigManager.setPreferenceStringValue(app, "onnet_contact_number_list", "");
            ShadowToast.reset();
            sync.performClick();
            // The first toast appears at once when clicked; the friend-count toast comes only
            // after the sync finishes.
            assertEquals("Refreshing ...", ShadowToast.getTextOfLatestToast());
            waitFor(() -> "You have 1 Friends on Buzz".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(SipConfigManager.getPreferenceStringValue(app, "onnet_contact_number_list", "").contains("'0333 5550002'"));
        }
    }
}
