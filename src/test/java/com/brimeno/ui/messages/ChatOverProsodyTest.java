/*
 * Registers fresh accounts on a local XMPP server and checks one-to-one chat, group rooms and
 * broadcast rooms end to end, on the server (joined rooms, room subjects) and in the rows of the
 * Imps provider. setUp registers the provider and sets up provider 1 for the server. user
 * registers each account and adds it as a named contact, and the "92300" account becomes the app's
 * own. phone signs the other accounts in on connections of their own, recorded in others so that
 * tearDown disconnects them along with the app's connection 1. Delivery is asynchronous, so the
 * tests poll provider rows through column, members and received inside waitFor.
 */
package com.brimeno.ui.messages;

import static com.brimeno.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.Fixtures;
import com.brimeno.api.SipConfigManager;
import com.brimeno.ui.SipHome;
import com.wt.hiapp.R;

import info.briletia.otr.app.im.app.ImApp;
import info.briletia.otr.app.im.app.ImPluginHelper;
import info.briletia.otr.app.im.plugin.xmpp.XmppConnection;
import info.briletia.otr.app.im.provider.ottapp.Imps;
import info.briletia.otr.app.im.provider.ottapp.ImpsProvider;

import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chats between accounts registered on prosody (127.0.0.1:5222, stubs/start.sh). The app signs in as account 1; the
 * other users are XmppConnections of their own. All share the one Imps database of this process, each conversation
 * under its own remote.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatOverProsodyTest {
    /**
     * One password serves every account this class registers and signs in.
     */
    private static final String PASSWORD = "secret12";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    /**
     * The last seven digits of the clock, zero padded: if the millisecond count modulo 10000000 is
     * 42, run is "0000042", and prefix "92300" gives user 923000000042. Each run thus registers
     * new accounts.
     */
    private final String run = String.format("%07d", System.currentTimeMillis() % 10000000);
    /**
     * Filled by phone and emptied of connections by tearDown, even when a test fails midway.
     */
    private final List<XmppConnection> others = new ArrayList<XmppConnection>();

    @Before
    public void setUp() {
        Fixtures.contacts();
        Robolectric.setupContentProvider(ImpsProvider.class, Imps.AUTHORITY);
        // Later calls hard-code provider 1, so the newly created provider must get id 1.
        assertEquals(1, ImPluginHelper.getInstance(app).createAdditionalProvider("Hi App"));
        // The settings map of provider 1 is pointed at the server, then closed to release it.
        Imps.ProviderSettings.QueryMap settings = Fixtures.settings(1);
        Fixtures.prosody(settings);
        settings.close();
    }

    @After
    public void tearDown() {
        // Disconnects every extra phone opened during the test.
        for (XmppConnection other : others) {
            other.getXmppConnection().disconnect();
        }
        // The application is an ImApp. Connection 1 exists only once the app has signed in, hence
        // the null check.
        ImApp im = (ImApp) app;
        if (im.getConnection(1) != null) {
            ((XmppConnection) im.getConnection(1)).getXmppConnection().disconnect();
        }
    }

    /** Registers a user named by prefix and this run, as the registration screens do; the first is the app's. */
    private String user(String prefix, String name) throws Exception {
        // Registers the account on the server with provider 1's settings, then stores the display
        // name under the username, so lists show "Me" or "Bob".
        String user = prefix + run;
        Imps.ProviderSettings.QueryMap settings = Fixtures.settings(1);
        new XmppConnection(app).registerAccount(settings, user, PASSWORD);
        settings.close();
        Fixtures.addContact(name, user);
        // Only the "92300" account also becomes account 1's credentials and the app's user; each
        // test registers it first.
        if (prefix.equals("92300")) {
            ImApp.insertOrUpdateAccount(cr, 1, user, PASSWORD);
            Fixtures.user(user);
        }
        return user;
    }

    /** Signs user in on a connection of its own (another phone). */
    private XmppConnection phone(String user) throws Exception {
        // An account row for provider 1 is inserted first, because initUser needs that row's id,
        // which is read from the last path segment of the returned URI.
        ContentValues account = new ContentValues();
        account.put(Imps.Account.PROVIDER, 1);
        account.put(Imps.Account.USERNAME, user);
        account.put(Imps.Account.PASSWORD, PASSWORD);
        XmppConnection conn = new XmppConnection(app);
        conn.initUser(1, Long.parseLong(cr.insert(Imps.Account.CONTENT_URI, account).getLastPathSegment()));
        conn.login();
        // Recorded before returning so that tearDown disconnects it.
        others.add(conn);
        return conn;
    }

    /**
     * Returns the given column of the first contact row for that username, or null when no such
     * row exists yet; the cursor is closed in every case.
     */
    private String column(String username, String column) {
        Cursor c = cr.query(Imps.Contacts.CONTENT_URI, new String[] { column }, Imps.Contacts.USERNAME + "=?",
                new String[] { username }, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Opens the chat screen on the arguments MessageFragment builds for that remote, with the
     * remote passed for both parameters.
     */
    private MessageActivity chatWith(String remote) {
        return Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtras(MessageFragment.getArguments(remote, remote)))
                .setup().get();
    }

    /**
     * Types the text into the chat input and presses send, as a user would.
     */
    private static void send(MessageActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_text_input)).setText(text);
        chat.findViewById(R.id.message_send_button).performClick();
    }

    /**
     * Builds a fresh view for the position, so each call reflects the adapter's current data.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * True only for Spanned text that holds exactly one ImageSpan; the message below contains one
     * token expected to render as an image.
     */
    private static boolean hasSticker(CharSequence text) {
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length == 1;
    }

    @Test
    public void messageReachesTheOtherAccountAndShowsInItsConversationsReadAndCopyable() throws Exception {
        // me is registered first, so it becomes the app's account before bob.
        final String me = user("92300", "Me"), bob = user("92301", "Bob Friend");
        phone(bob);
        final MessageActivity chat = chatWith(bob);
        send(chat, "hello :-AN");
        // All accounts share one database, so the contact row for me gaining this unread message
        // shows that bob's side received it.
        waitFor(() -> "hello :-AN".equals(column(me, Imps.Contacts.LAST_UNREAD_MESSAGE)));
        final ListView sent = (ListView) chat.findViewById(R.id.message_list);
        // The sender's own list shows the message once, rendered with the image and labelled as
        // from "You".
        waitFor(() -> sent.getAdapter().getCount() == 1);
        assertTrue(hasSticker(((TextView) row(sent, 0).findViewById(android.R.id.text1)).getText()));
        assertTrue(((TextView) row(sent, 0).findViewById(android.R.id.text2)).getText().toString().startsWith("You"));

        // Bob's conversations list (the home screen's tab) shows the unread message from me
        SipConfigManager.setPreferenceBooleanValue(app, "has_already_made_account", true);
        // SipHome is built after the preference is set; its conversations list is expected to hold
        // two conversations, one for each remote in the shared database.
        final ListView list = Fixtures.conversations(Robolectric.buildActivity(SipHome.class).setup().get());
        waitFor(() -> list.getAdapter().getCount() == 2);
        View fromMe = null;
        for (int i = 0; i < 2; i++) {
            if (((TextView) row(list, i).findViewById(R.id.from)).getText().toString().equals("Me")) {
                fromMe = row(list, i);
            }
        }
        assertTrue(hasSticker(((TextView) fromMe.findViewById(R.id.subject)).getText()));

        // Bob opens it: it is marked read, and a message's text can be copied
        MessageActivity opened = chatWith(me);
        // Opening the conversation with me loads the one message and clears that contact's unread
        // text to "".
        final ListView received = (ListView) opened.findViewById(R.id.message_list);
        waitFor(() -> received.getAdapter().getCount() == 1);
        assertEquals("", column(me, Imps.Contacts.LAST_UNREAD_MESSAGE));
        // The fragment's context item handler gets a menu item whose info points at position 0,
        // the received message.
        opened.getSupportFragmentManager().findFragmentById(R.id.message_fragment_container).onContextItemSelected(
                new RoboMenuItem(app) {
                    @Override
                    public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                        return new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0);
                    }
                });
        // The clipboard gets the raw text, not the rendered image.
        assertEquals("hello :-AN", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Asks that connection's Smack multi-user chat manager whether the room's bare JID is among
     * its joined rooms.
     */
    private static boolean joined(XmppConnection phone, String room) throws Exception {
        return MultiUserChatManager.getInstanceFor(phone.getXmppConnection()).getJoinedRooms()
                .contains(JidCreate.entityBareFrom(room));
    }

    /**
     * Member usernames of the room, sorted by username. Every name ends in the same run suffix, so
     * the prefixes fix the order: 92300, 92301, 92302, 92303 gives me, bob, carla, dan.
     */
    private List<String> members(String room) {
        List<String> members = new ArrayList<String>();
        Cursor c = cr.query(Imps.GroupMembers.CONTENT_URI, new String[] { Imps.GroupMembers.USERNAME },
                Imps.GroupMembers.GROUP_ID + "=?", new String[] { room }, Imps.GroupMembers.USERNAME);
        while (c.moveToNext()) {
            members.add(c.getString(0));
        }
        c.close();
        return members;
    }

    /** Checks the row of the named contact in a GroupChatListAdapter list. */
    private static void check(ListView list, String name) {
        // Clicks the checkbox of every row whose name matches; a name with no row clicks nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TextView) row(list, i).findViewById(R.id.name)).getText().toString().equals(name)) {
                row(list, i).findViewById(R.id.cbBroadcastRecepientSelect).performClick();
            }
        }
    }

    /**
     * The room JID is the ARG_FROM argument of the chat's message fragment.
     */
    private static String room(MessageActivity chat) {
        return chat.getSupportFragmentManager().findFragmentById(R.id.message_fragment_container).getArguments()
                .getString(MessageFragment.ARG_FROM);
    }

    /**
     * Clicks an options menu item and returns the activity it started, after checking that the
     * intent names this room under "GroupName".
     */
    private static Intent menu(MessageActivity chat, int item) {
        shadowOf(chat).clickMenuItem(item);
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(room(chat), started.getStringExtra("GroupName"));
        return started;
    }

    @Test
    public void groupCreatedWithTwoMembersGetsOneAddedOneRemovedAndANewSubject() throws Exception {
        // Four accounts: the app's own, two initial members and one added later.
        final String me = user("92300", "Me"), bob = user("92301", "Bob"), carla = user("92302", "Carla"),
                dan = user("92303", "Dan");
        // Only on-net numbers are offered by the group screens, so the three other users are
        // listed here.
        SipConfigManager.setPreferenceStringValue(app, "onnet_contact_number_list",
                "'" + bob + "','" + carla + "','" + dan + "'");
        final XmppConnection bobPhone = phone(bob), carlaPhone = phone(carla), danPhone = phone(dan);

        GroupChat_menu create = Robolectric.buildActivity(GroupChat_menu.class).setup().get();
        ((EditText) create.findViewById(R.id.et_groupname)).setText("Trip");
        // Bob and Carla are checked among the friends offered before the group is created.
        ListView friends = (ListView) create.findViewById(R.id.lvContacts);
        check(friends, "Bob");
        check(friends, "Carla");
        create.findViewById(R.id.tv_next).performClick();
        // The chat opens on the intent that the create screen started on next.
        final MessageActivity chat = Robolectric.buildActivity(MessageActivity.class,
                shadowOf(create).getNextStartedActivity()).setup().get();
        final String room = room(chat);
        // The room name ends with an underscore and the creator's username before the conference
        // domain.
        assertTrue(room.endsWith("_" + me + "@conference.chatserver.example"));
        assertEquals("Trip", chat.getTitle().toString());
        // The invitation reaches only the checked members; Dan's phone is expected not to join.
        waitFor(() -> joined(bobPhone, room) && joined(carlaPhone, room));
        assertFalse(joined(danPhone, room));
        // The group name is stored as the room's subject, once the server reply has arrived.
        waitFor(() -> "Trip".equals(GroupChatDeleteMember.getGroupSubject(room, app)));

        GroupChatAddParticipant add = Robolectric.buildActivity(GroupChatAddParticipant.class,
                menu(chat, R.id.message_menu_add_participant)).setup().get();
        check((ListView) add.findViewById(R.id.lvContacts), "Dan");
        add.findViewById(R.id.tv_next).performClick();
        waitFor(() -> joined(danPhone, room));

        // The delete screen is built from the room intent that the menu started.
        GroupChatDeleteMember delete = Robolectric.buildActivity(GroupChatDeleteMember.class,
                menu(chat, R.id.message_menu_delete_member)).setup().get();
        ListView memberList = (ListView) delete.findViewById(R.id.delete_member_list);
        assertEquals("[" + me + ", " + bob + ", " + carla + ", " + dan + "]", members(room).toString());
        // Row 2 is Carla under the username order that members shows.
        row(memberList, 2).findViewById(R.id.cbBroadcastRecepientSelect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removing Carla needs the server, so this waits for her phone to leave and for the list
        // to drop to three rows.
        waitFor(() -> !joined(carlaPhone, room) && memberList.getAdapter().getCount() == 3);
        assertEquals("[" + me + ", " + bob + ", " + dan + "]", members(room).toString());

        GroupChatChangeSubject subject = Robolectric.buildActivity(GroupChatChangeSubject.class,
                menu(chat, R.id.message_menu_change_subject)).setup().get();
        ((EditText) subject.findViewById(R.id.etxt_group_subject)).setText("Holiday");
        // The new subject is stored locally before the click returns and reaches Bob's copy of the
        // room later.
        subject.findViewById(R.id.btn_ok).performClick();
        assertEquals("Holiday", GroupChatDeleteMember.getGroupSubject(room, app));
        waitFor(() -> "Holiday".equals(MultiUserChatManager.getInstanceFor(bobPhone.getXmppConnection())
                .getMultiUserChat(JidCreate.entityBareFrom(room)).getSubject()));

        send(chat, "hi all");
        // Bob and Dan remain members, so two stored copies of the message are expected from me.
        waitFor(() -> received(room, me) == 2);
    }

    @Test
    public void broadcastRoomIsCreatedForTheCheckedUsersAndReachesThem() throws Exception {
        final String me = user("92300", "Me"), bob = user("92301", "Bob");
        final XmppConnection bobPhone = phone(bob);
        // The static checked lists are seeded with Bob before the screen is built; its send button
        // uses them.
        BroadcastMessageSelectionSearchAdapter.checkedNumbers = new ArrayList<String>(Arrays.asList(bob));
        BroadcastMessageSelectionSearchAdapter.checkedNames = new ArrayList<String>(Arrays.asList("Bob"));
        Broadcast_menu broadcast = Robolectric.buildActivity(Broadcast_menu.class).setup().get();
        broadcast.findViewById(R.id.send_button_actionbar).performClick();
        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class,
                shadowOf(broadcast).getNextStartedActivity()).setup().get();
        final String room = room(chat);
        // Broadcast rooms are named "g-" plus digits on the messaging conference domain.
        assertTrue(room.matches("g-\\d+@conference\\.messaging\\.example"));
        waitFor(() -> joined(bobPhone, room));
        send(chat, "to all");
        waitFor(() -> received(room, me) == 1);
    }

    /** How many messages from nickname the members' phones stored in the room's conversation. */
    private int received(String room, String nickname) {
        // The room's conversation thread id is the _ID of its contact row; before that row exists
        // the count is 0, so waitFor keeps polling.
        String thread = column(room, Imps._ID);
        if (thread == null) {
            return 0;
        }
        Cursor c = cr.query(Imps.Messages.getContentUriByThreadId(Long.parseLong(thread)), null,
                Imps.Messages.NICKNAME + "=?", new String[] { nickname }, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
