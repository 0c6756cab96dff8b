/*
 * Drives the group chat screens and the two selection adapters on the local provider alone. setUp
 * registers the Imps provider, the app user and three phone contacts, and each test chooses the
 * friends the screens offer through onNet. The selection adapters keep checked numbers and names
 * in static lists, and the menu list adapter reads the same lists. Several tests therefore reset
 * or seed those lists first. Group members, subjects and delete status are written straight into
 * the provider, and MessageActivity's static groupHandler is replaced so the delete request can be
 * captured.
 */
package com.brimeno.ui.messages;

import static com.brimeno.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.Fixtures;
import com.brimeno.api.SipConfigManager;
import com.brimeno.ui.PickupSipUri;
import com.wt.hiapp.R;

import info.briletia.otr.app.im.provider.ottapp.Imps;
import info.briletia.otr.app.im.provider.ottapp.ImpsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The group chat screens and adapters, and the chat screen's recipient pick, without a server. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatScreensTest {
    /**
     * The application whose content resolver and preferences the tests read and write.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ImpsProvider.class, Imps.AUTHORITY);
        Fixtures.user("923001234567");
        // Three phone contacts, passed as name and number pairs; onNet decides which of them count
        // as friends.
        Fixtures.contacts("Bilal Friend", "03001111111", "Carla Friend", "03002222222", "Dan Other", "03003333333");
    }

    /**
     * Writes the quoted, comma-separated on-net numbers that the group screens build their friend
     * lists from.
     */
    private void onNet(String list) {
        SipConfigManager.setPreferenceStringValue(app, "onnet_contact_number_list", list);
    }

    /**
     * Reads a TextView's text inside a row or a whole window by view id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void groupNameCounterCountsDownAndTurnsRedAndASingleFriendIsListed() {
        onNet("'03001111111'");
        GroupChat_menu menu = Robolectric.buildActivity(GroupChat_menu.class).setup().get();
        // Only Bilal is on the on-net list, so the friends list has a single row.
        assertEquals(1, ((ListView) menu.findViewById(R.id.lvContacts)).getAdapter().getCount());
        EditText name = (EditText) menu.findViewById(R.id.et_groupname);
        TextView count = (TextView) menu.findViewById(R.id.tv_groupcount);
        name.setText("Friends");
        // The counter shows 25 minus the name length: "Friends" has 7 characters, leaving 18,
        // shown in black.
        assertEquals("18", count.getText().toString());
        assertEquals(Color.BLACK, count.getCurrentTextColor());
        name.setText("abcdefghijklmnopqrstuvw");
        // 23 characters leave 2, and the counter turns red.
        assertEquals("2", count.getText().toString());
        assertEquals(Color.RED, count.getCurrentTextColor());
    }

    @Test
    public void participantFilterMatchesNamesAndDoneReturnsTheChecked() throws Exception {
        onNet("'03001111111','03002222222','03003333333'");
        GroupChatMessageActivity picker = Robolectric.buildActivity(GroupChatMessageActivity.class).setup().get();
        final ListView list = (ListView) picker.findViewById(R.id.lvContacts);
        waitFor(() -> list.getAdapter().getCount() == 3);
        ((EditText) picker.findViewById(R.id.sendto)).setText("FRIEND");
        // The filter ignores case: "FRIEND" keeps Bilal Friend and Carla Friend, with Carla in row
        // 1.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Carla Friend", text(list.getAdapter().getView(1, null, list), R.id.name));
        list.getAdapter().getView(1, null, list).findViewById(R.id.cbBroadcastRecepientSelect).performClick();
        ((EditText) picker.findViewById(R.id.sendto)).setText("dan");
        // Filtering to Dan hides Carla, yet her check is kept for the result.
        waitFor(() -> list.getAdapter().getCount() == 1);

        // Done returns RESULT_OK with only the checked contacts under "checked_list_items"; Dan,
        // the one row shown, is not among them.
        picker.findViewById(R.id.done_button).performClick();
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ArrayList<GroupChat> checked = shadow.getResultIntent().getParcelableArrayListExtra("checked_list_items");
        assertEquals(1, checked.size());
        assertEquals("Carla Friend/03002222222", checked.get(0).getName() + "/" + checked.get(0).getNumber());
    }

    @Test
    public void newGroupAndAddParticipantOpenThePickerAndListWhatItReturns() throws Exception {
        onNet("'03001111111','03002222222'");
        // Both screens share the same pick flow and must give the same result.
        for (Class<? extends Activity> type : Arrays.asList(GroupChat_menu.class, GroupChatAddParticipant.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            screen.findViewById(R.id.select_contact).performClick();
            // The picker is started for a result with request code 1 and then built from that
            // exact intent.
            ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(1, pick.requestCode);
            GroupChatMessageActivity picker = Robolectric.buildActivity(GroupChatMessageActivity.class, pick.intent)
                    .setup().get();
            final ListView list = (ListView) picker.findViewById(R.id.lvContacts);
            waitFor(() -> list.getAdapter().getCount() == 2);
            // Row 1 is Carla, who sorts after Bilal.
            list.getAdapter().getView(1, null, list).findViewById(R.id.cbBroadcastRecepientSelect).performClick();
            picker.findViewById(R.id.done_button).performClick();
            // The picker's result code and intent are delivered back to the screen as its activity
            // result.
            shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(),
                    shadowOf(picker).getResultIntent());
            // The returned pick shows as a single row in the screen's chosen-members list.
            ListView chosen = (ListView) screen.findViewById(R.id.lvBroadcastMenu);
            assertEquals(1, chosen.getAdapter().getCount());
            assertEquals("Carla Friend", text(chosen.getAdapter().getView(0, null, chosen), R.id.name));
        }
    }

    @Test
    public void numbersListsHoldTheOnlyOnNetFriend() {
        onNet("'03001111111'");
        List<String> only = Arrays.asList("03001111111");
        // Each of the three screens derives the same one-number list from the preference.
        assertEquals(only, Robolectric.buildActivity(GroupChat_menu.class).setup().get().getOnNetNumbersList());
        assertEquals(only, Robolectric.buildActivity(GroupChatAddParticipant.class).setup().get().getOnNetNumbersList());
        assertEquals(only, Robolectric.buildActivity(GroupChatMessageActivity.class).setup().get().getOnNetNumbersList());
    }

    @Test
    public void searchRowRecycledForAnotherNumberOfTheSameNameKeepsTheCheckedOne() {
        // Two contacts share a name but have different numbers, so one search returns two rows
        // with the same name.
        Fixtures.addContact("Gina Nineteen", "03001919191");
        Fixtures.addContact("Gina Nineteen", "03001919192");
        // The static lists of both adapters start empty, so leftovers from other tests do not
        // count.
        GroupChatSelectionSearchAdapter.checkedNumbers = new ArrayList<String>();
        GroupChatSelectionSearchAdapter.checkedNames = new ArrayList<String>();
        BroadcastMessageSelectionSearchAdapter.checkedNumbers = new ArrayList<String>();
        BroadcastMessageSelectionSearchAdapter.checkedNames = new ArrayList<String>();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ListView parent = new ListView(host);
        for (CursorAdapter search : new CursorAdapter[] { new GroupChatSelectionSearchAdapter(host),
                new BroadcastMessageSelectionSearchAdapter(host) }) {
            // The query runs directly, with no filter, so "gina" gives both rows at once.
            search.changeCursor(search.runQueryOnBackgroundThread("gina"));
            View row = search.getView(0, null, parent);
            ((CheckBox) row.findViewById(R.id.cbBroadcastRecepientSelect)).setChecked(true);
            // Reusing the checked row for the other number must not add the name a second time;
            // each list is expected to hold one name.
            search.getView(1, row, parent);
        }
        assertEquals("[Gina Nineteen]", GroupChatSelectionSearchAdapter.checkedNames.toString());
        assertEquals("[Gina Nineteen]", BroadcastMessageSelectionSearchAdapter.checkedNames.toString());
    }

    @Test
    public void menuAdapterRowRecycledForAnotherParticipantShowsAndDeletesThatOne() {
        // The static lists are seeded in parallel, numbers and names at the same index.
        GroupChatSelectionSearchAdapter.checkedNumbers = new ArrayList<String>(Arrays.asList("03001111111", "03002222222"));
        GroupChatSelectionSearchAdapter.checkedNames = new ArrayList<String>(Arrays.asList("Bilal Friend", "Carla Friend"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ListView parent = new ListView(host);
        GroupChatMenuListAdapter<String> chosen = new GroupChatMenuListAdapter<String>(host, 0);
        // Position 0's view is recycled for position 1, so the row must rebind to Carla.
        View row = chosen.getView(1, chosen.getView(0, null, parent), parent);
        assertEquals("Carla Friend", text(row, R.id.name));
        // Delete on the recycled row removes Carla's number and leaves Bilal's.
        row.findViewById(R.id.ibDeleteItemBroadcast).performClick();
        assertEquals("[03001111111]", GroupChatSelectionSearchAdapter.checkedNumbers.toString());
    }

    @Test
    public void selectionSearchAdapterChecksIntoTheListsThatTheMenuAdapterShowsAndEmpties() {
        onNet("'03001111111','03002222222'");
        GroupChatSelectionSearchAdapter.checkedNumbers = new ArrayList<String>();
        GroupChatSelectionSearchAdapter.checkedNames = new ArrayList<String>();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ListView parent = new ListView(host);
        GroupChatSelectionSearchAdapter search = new GroupChatSelectionSearchAdapter(host);
        // Only Carla Friend matches "carla".
        search.changeCursor(search.runQueryOnBackgroundThread("carla"));
        assertEquals(1, search.getCount());
        ((CheckBox) search.getView(0, null, parent).findViewById(R.id.cbBroadcastRecepientSelect)).setChecked(true);
        assertEquals("[03002222222]", GroupChatSelectionSearchAdapter.checkedNumbers.toString());
        assertEquals("[Carla Friend]", GroupChatSelectionSearchAdapter.checkedNames.toString());

        // The menu adapter has no list of its own; its count comes from the static lists the
        // search adapter just filled.
        GroupChatMenuListAdapter<String> chosen = new GroupChatMenuListAdapter<String>(host, 0);
        assertEquals(1, chosen.getCount());
        View row = chosen.getView(0, null, parent);
        assertEquals("Carla Friend", text(row, R.id.name));
        // Deleting the row empties both the adapter and the static list.
        row.findViewById(R.id.ibDeleteItemBroadcast).performClick();
        assertEquals(0, chosen.getCount());
        assertTrue(GroupChatSelectionSearchAdapter.checkedNumbers.isEmpty());
        // A freshly built search row shows unchecked, so its checkbox follows the static list.
        assertFalse(((CheckBox) search.getView(0, null, parent).findViewById(R.id.cbBroadcastRecepientSelect))
                .isChecked());
    }

    @Test
    public void deleteMemberScreenShowsTheGroupAndAsksTheChatToRemoveTheConfirmedMember() throws Exception {
        // The room name ends in the app user's number, so the screen is expected to say "Created
        // by You".
        String room = "1700000000000_923001234567@conference.chatserver.example";
        for (String member : new String[] { "923001234567", "923001111111", "923002222222" }) {
            ContentValues cv = new ContentValues();
            cv.put(Imps.GroupMembers.GROUP_ID, room);
            cv.put(Imps.GroupMembers.USERNAME, member);
            app.getContentResolver().insert(Imps.GroupMembers.CONTENT_URI, cv);
        }
        Imps.GroupSubject.addSubjectInGroup(app.getContentResolver(), room, "Trip");
        final List<Message> sent = new ArrayList<Message>();
        // The handler copies each message because the looper recycles a Message after
        // handleMessage returns.
        MessageActivity.groupHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(Message.obtain(msg));
            }
        };
        GroupChatDeleteMember screen = Robolectric.buildActivity(GroupChatDeleteMember.class,
                new Intent(app, GroupChatDeleteMember.class).putExtra("GroupName", room)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.delete_member_list);
        ListAdapter members = list.getAdapter();
        assertEquals(3, members.getCount());
        // The subject, count and creator are expected only after the main looper has run its
        // pending work.
        View row = members.getView(0, null, list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Trip", text(screen.getWindow().getDecorView(), R.id.delete_member_subject));
        assertEquals("Participants: 3", text(screen.getWindow().getDecorView(), R.id.delete_member_count));
        assertEquals("Created by You", text(screen.getWindow().getDecorView(), R.id.delete_member_created_by));

        // Row 0 is expected to hold 923001111111; its click asks for confirmation in an alert
        // dialog.
        row.findViewById(R.id.cbBroadcastRecepientSelect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming sends one GROUP_MEMBER_DELETE message naming the member and the room, and
        // removes nothing locally.
        assertEquals(1, sent.size());
        assertEquals(MessageActivity.GROUP_MEMBER_DELETE, sent.get(0).what);
        assertEquals("923001111111", sent.get(0).getData().getString("MemberName"));
        assertEquals(room, sent.get(0).getData().getString("GroupName"));
        // A room with no subject row gives null.
        assertNull(GroupChatDeleteMember.getGroupSubject("other@conference.chatserver.example", app));
    }

    @Test
    public void deleteStatusOfAGroupWithoutMembersIsNullAfterAnotherGroupsStatus() {
        ContentValues cv = new ContentValues();
        cv.put(Imps.GroupMembers.GROUP_ID, "g19@conference.chatserver.example");
        cv.put(Imps.GroupMembers.USERNAME, "923001919191");
        // The delete status is stored in a "groupsubject" column of the member row.
        cv.put("groupsubject", "deleted");
        app.getContentResolver().insert(Imps.GroupMembers.CONTENT_URI, cv);
        assertEquals("deleted", GetContactsUtility.GetGroupDeleteStatus(app, "g19@conference.chatserver.example"));
        // Asking about a room with no rows after a successful lookup gives null rather than the
        // earlier result.
        assertNull(GetContactsUtility.GetGroupDeleteStatus(app, "h19@conference.chatserver.example"));
    }

    @Test
    public void chatWithoutRecipientAsksPickupSipUriAndOpensThePickedNumberOrClosesOnCancelOrBack() {
        // A chat opened with no remote starts PickupSipUri for a result.
        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, new Intent(app, MessageActivity.class))
                .setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(PickupSipUri.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intent.EXTRA_PHONE_NUMBER, "sip:03001111111@messaging.example"));
        shadowOf(Looper.getMainLooper()).idle();
        MessageFragment fragment = (MessageFragment) chat.getSupportFragmentManager()
                .findFragmentById(R.id.message_fragment_container);
        assertEquals("923001111111", fragment.getArguments().getString(MessageFragment.ARG_FROM));

        MessageActivity other = Robolectric.buildActivity(MessageActivity.class, new Intent(app, MessageActivity.class))
                .setup().get();
        shadowOf(other).receiveResult(shadowOf(other).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancelled pick closes the chat.
        assertTrue(other.isFinishing());

        MessageActivity third = Robolectric.buildActivity(MessageActivity.class, new Intent(app, MessageActivity.class))
                .setup().get();
        PickupSipUri pickup = Robolectric.buildActivity(PickupSipUri.class,
                shadowOf(third).getNextStartedActivityForResult().intent).setup().get();
        // Pressing back in the picker closes both the picker and the chat that started it.
        pickup.onBackPressed();
        assertTrue(pickup.isFinishing() && third.isFinishing());
    }
}
