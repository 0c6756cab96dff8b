/*
 * Checks SipHome's start-up routing and its three tabs. When has_already_made_account is set, the
 * user gets the tabs; with no saved SIP account SipHome also opens BasePrefsWizard, and with one
 * it starts SipServiceOtt instead. Without that flag SipHome asks MakeAccount for a result.
 * Cancelling there finishes SipHome unless has_already_made_attempt is set, in which case SipHome
 * stays open and shows the tabs on a later resume once the account flag is on. Conversation rows
 * go straight into the IM provider, and the drawer header is redrawn through a static handler.
 */
package com.brimeno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.Fixtures;
import com.brimeno.api.SipConfigManager;
import com.brimeno.api.SipProfile;
import com.brimeno.service.SipServiceOtt;
import com.brimeno.theme.ooredoo.CustomTabView;
import com.brimeno.ui.calllog.MoreOptionFragement;
import com.brimeno.ui.contacts.ContactsListFragment;
import com.brimeno.ui.messages.MessageActivity;
import com.brimeno.ui.messages.MessageFragment;
import com.brimeno.ui.prefs.MakeAccount;
import com.brimeno.wizards.BasePrefsWizard;
import com.wt.hiapp.R;

import info.briletia.otr.app.im.provider.ottapp.Imps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** The main screen: tabs for a registered user, MakeAccount first for anyone else, the drawer header. */
@RunWith(RobolectricTestRunner.class)
public class SipHomeTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Returns a home for a registered user with no SIP account, after checking that the wizard was
     * opened.
     */
    private SipHome startRegistered() {
        // No contacts.
        Fixtures.contacts();
        Fixtures.user("923001234567");
        SipConfigManager.setPreferenceBooleanValue(app, "has_already_made_account", true);
        SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
        // Idle runs the posts that start the wizard.
        shadowOf(Looper.getMainLooper()).idle();
        // with no SIP account yet, the account wizard opens
        assertEquals(BasePrefsWizard.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        return home;
    }

    @Test
    public void registeredUserSeesContactsConversationsAndMoreTabs() {
        SipHome home = startRegistered();
        TabLayout tabs = (TabLayout) home.findViewById(R.id.core_home_tabs);
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            // Each tab uses CustomTabView.
            assertTrue(tabs.getTabAt(i).getCustomView() instanceof CustomTabView);
        }
        List<Class<?>> shown = new ArrayList<>();
        // Fragments for all three tabs are attached at once, not only the selected one.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            shown.add(f.getClass());
        }
        assertTrue(shown.contains(ContactsListFragment.class));
        assertTrue(shown.contains(SipHome.ConversationsListFragment.class));
        assertTrue(shown.contains(MoreOptionFragement.class));

        // with an account, SipServiceOtt starts (and registers it) instead
        SipServiceOtt.saveAccount(app, new SipProfile());
        SipHome again = Robolectric.buildActivity(SipHome.class).setup().get();
        // No wizard this time.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(SipServiceOtt.class.getName(), shadowOf(again).getNextStartedService().getComponent().getClassName());
    }

    /** A conversation row as the IM layer stores it. */
    private void chat(String user, String unread) {
        ContentValues chat = new ContentValues();
        chat.put(Imps.Contacts.USERNAME, user);
        // The list needs a user name, a last-message time and the unread text it shows.
        chat.put(Imps.Contacts.LAST_MESSAGE_DATE, System.currentTimeMillis());
        chat.put(Imps.Contacts.LAST_UNREAD_MESSAGE, unread);
        app.getContentResolver().insert(Imps.Contacts.CONTENT_URI, chat);
    }

    @Test
    public void conversationsTabListsChatsAndOpensOne() throws Exception {
        chat("923001112222", "Hello");
        SipHome home = startRegistered();
        ListView list = Fixtures.conversations(home);
        // The conversation list fills asynchronously.
        Fixtures.waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        // The opened conversation is keyed by the user name.
        assertEquals("923001112222", open.getStringExtra(MessageFragment.ARG_FROM));
    }

    @Test
    public void readChatWithoutMessagesIsBoundWithoutAskingForAnotherBind() throws Exception {
        // An empty unread text marks a read chat with no messages.
        chat("923001919191", "");
        ListView list = Fixtures.conversations(startRegistered());
        Fixtures.waitFor(() -> list.getAdapter().getCount() == 1);
        final int[] changes = { 0 };
        // Counts onChanged calls; a notification raised inside getView would ask the list to bind
        // its rows again.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        list.getAdapter().getView(0, null, list);
        assertEquals(0, changes[0]);
    }

    @Test
    public void drawerHeaderIsRedrawnOnProfileSet() {
        SipHome home = startRegistered();
        // The header reads the virtual number from preferences when it is redrawn.
        SipConfigManager.setPreferenceStringValue(app, "virtual_number", "12025550123");
        // drawerHandler is static, so the test reaches it without holding the activity.
        SipHome.drawerHandler.sendEmptyMessage(SipHome.DRAWER_PROFILE_SET);
        // The handler's work runs only when the main looper does.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12025550123", ((TextView) home.findViewById(R.id.core_drawer_number)).getText().toString());
    }

    @Test
    public void unregisteredUserIsSentToMakeAccountAndLeavesOnlyWhenGivingUp() {
        SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MakeAccount.class.getName(), request.intent.getComponent().getClassName());
        // No tabs while waiting for MakeAccount.
        assertEquals(0, ((TabLayout) home.findViewById(R.id.core_home_tabs)).getTabCount());
        // A cancelled MakeAccount means the user gave up, so SipHome closes.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());

        // no SMS came: MakeAccount went on to VerifySmsCode, whose success shows the tabs
        Fixtures.contacts();
        ActivityController<SipHome> waiting = Robolectric.buildActivity(SipHome.class).setup();
        request = shadowOf(waiting.get()).getNextStartedActivityForResult();
        // Set after the request and before the result, so the cancellation that follows no longer
        // closes SipHome.
        SipConfigManager.setPreferenceBooleanValue(app, "has_already_made_attempt", true);
        waiting.pause();
        shadowOf(waiting.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(waiting.get().isFinishing());
        // Set while paused; the resume then builds the tabs.
        SipConfigManager.setPreferenceBooleanValue(app, "has_already_made_account", true);
        waiting.resume();
        assertEquals(3, ((TabLayout) waiting.get().findViewById(R.id.core_home_tabs)).getTabCount());
    }
}
