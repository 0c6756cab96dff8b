/*
 * Exercises the SIP side of the app through Robolectric. Account wizards save a SipProfile,
 * SipServiceOtt is bound so that screens can reach it, and calls, broadcast messages and picked
 * SIP URIs are checked at SipStackStandIn, which records what the stack was asked to send. setUp
 * empties that record and the broadcast adapter's static selections, then seeds one user, a
 * password, an on-net number list and three contacts, so each test starts from the same data.
 * Tests that only run the wizard have a saved account but no bound service; registeredAccount adds
 * the bound, running service.
 */
package com.brimeno.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.Fixtures;
import com.brimeno.api.SipCallSession;
import com.brimeno.api.SipConfigManager;
import com.brimeno.api.SipProfile;
import com.brimeno.ui.CallActivity;
import com.brimeno.ui.PickupSipUri;
import com.brimeno.ui.messages.BroadCastMessageActivity;
import com.brimeno.ui.messages.BroadcastMessageSelectionSearchAdapter;
import com.brimeno.ui.messages.Broadcast_menu;
import com.brimeno.utils.CallsUtils;
import com.brimeno.utils.PreferencesWrapper;
import com.brimeno.utils.ServerConfigrations;
import com.brimeno.widgets.AccountChooserButton;
import com.brimeno.widgets.EditSipUri;
import com.brimeno.wizards.BasePrefsWizard;
import com.wt.hiapp.R;

import sipstack.SipStackStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** SIP accounts (wizards), calls, broadcasts and the SIP URI picker, down to the SIP stack stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SipJobsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Host part of every expected account, registrar, proxy, call and message URI below.
	 */
	private final String host = ServerConfigrations.MAIN_SERVER;

	@Before
	public void setUp() {
		// The recorder keeps calls and messages between tests in the same JVM, so it is emptied
		// first; the asserts below index calls and messages from 0.
		SipStackStandIn.reset();
		// These adapter fields are static and outlive a test, so a selection left by one broadcast
		// run would otherwise show up as chosen recipients in the next.
		BroadcastMessageSelectionSearchAdapter.checkedNumbers = null;
		BroadcastMessageSelectionSearchAdapter.checkedNames = null;
		Fixtures.user("923001234567");
		SipConfigManager.setPreferenceStringValue(app, "password", "secret");
		// Quoted, comma-separated numbers: the first and third contacts below are on-net and the
		// international one is not, which decides how dialing rewrites each number.
		SipConfigManager.setPreferenceStringValue(app, "onnet_contact_number_list", "'03001111111','03002222222'");
		// Name and number pairs; the list shows the off-net contact as row 0 and the on-net ones
		// as rows 1 and 2, which dial() and the broadcast test rely on.
		Fixtures.contacts("Bilal Friend", "03001111111", "Ann Stranger", "+44 20 7123 4567", "Carla Friend", "03002222222");
	}

	/** Runs the account wizard of the user's server, types the user name and password and presses save. */
	private BasePrefsWizard runWizard(String serverCountryCode, String user, String password) {
		// The server id decides which server's settings the wizard applies; "92" and "1" are the
		// two used here.
		new PreferencesWrapper(app).setServerId(serverCountryCode);
		BasePrefsWizard wizard = Robolectric.buildActivity(BasePrefsWizard.class).setup().get();
		((EditTextPreference) wizard.findPreference("username")).setText(user);
		((EditTextPreference) wizard.findPreference("password")).setText(password);
		// Save either finishes the wizard and stores the account, or leaves it open with the empty
		// field marked required, as the first test checks.
		wizard.findViewById(R.id.sip_wizard_save).performClick();
		return wizard;
	}

	/** A saved account, registered by a running SipServiceOtt that bindService reaches. */
	private SipProfile registeredAccount() {
		// The account is saved first; the returned profile is read back from SipServiceOtt's
		// store, so it carries the id that calls and messages are checked against.
		runWizard("92", "923001234567", "secret");
		SipServiceOtt service = Robolectric.buildService(SipServiceOtt.class).create().get();
		// Without this, Robolectric's bindService has no binder to hand out; pointing the
		// component at this service lets screens reach it, which the call path needs, as the
		// refused call in the next tests shows.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, SipServiceOtt.class), service.onBind(new Intent()));
		return SipServiceOtt.getActiveAccounts(app).get(0);
	}

	@Test
	public void wizardsBuildTheAccountOfTheUsersServerAndRefuseAnEmptyField() {
		// An empty password is the refused case: the wizard stays open and nothing is stored.
		BasePrefsWizard refused = runWizard("92", "923001234567", "");
		assertFalse(refused.isFinishing());
		assertEquals(app.getString(R.string.sip_wizard_field_required), refused.findPreference("password").getSummary());
		assertTrue(SipServiceOtt.getActiveAccounts(app).isEmpty());

		// The typed fields, not the stored user name and password ("secret"), make the account.
		assertTrue(runWizard("92", " 923007654321 ", "typed pw").isFinishing());
		SipProfile acc = SipServiceOtt.getActiveAccounts(app).get(0);
		// acc_id starts with a space before the angle-bracketed URI, while the spaces typed around
		// the number are gone from the URI and from username.
		assertEquals(" <sip:923007654321@" + host + ">", acc.acc_id);
		// The "92" server registers on port 5566; the "1" server below uses 5555 on the same host.
		assertEquals("sip:" + host + ":5566", acc.reg_uri);
		// Signalling goes through a TLS proxy on the registrar's port.
		assertEquals("sip:" + host + ":5566;transport=tls", acc.proxies[0]);
		// A "*" realm lets the credentials answer a challenge from any realm.
		assertEquals("*", acc.realm);
		assertEquals("923007654321", acc.username);
		// The typed password is kept in the profile's data field.
		assertEquals("typed pw", acc.data);
		// The wizard also writes codec priorities: G.729 at 240 and GSM at 0.
		assertEquals("240", SipConfigManager.getPreferenceStringValue(app, "codec_g729/8000/1_nb"));
		assertEquals("0", SipConfigManager.getPreferenceStringValue(app, "codec_GSM/8000/1_nb"));
		// Saving starts SipServiceOtt so that the new account can register.
		assertEquals(SipServiceOtt.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService().getComponent().getClassName());

		// The US server's wizard edits the same account onto its own registrar.
		runWizard("1", "923007654321", "typed pw");
		List<SipProfile> accounts = SipServiceOtt.getActiveAccounts(app);
		// Still one account after two saves: the second wizard edits the stored account rather
		// than adding another.
		assertEquals(1, accounts.size());
		assertEquals("sip:" + host + ":5555", accounts.get(0).reg_uri);
		// This server's settings leave the RTP port at 0.
		assertEquals(0, accounts.get(0).rtp_port);
		assertEquals("0", SipConfigManager.getPreferenceStringValue(app, "codec_PCMU/8000/1_nb"));
	}

	@Test
	public void contactsTabNamesTheAccountThatTheWizardSavedWhenItShowsAgain() {
		ActivityController<Fixtures.ContactsHost> contacts = Robolectric.buildActivity(Fixtures.ContactsHost.class).setup();
		TextView label = (TextView) ((AccountChooserButton) contacts.get().findViewById(R.id.accountChooserButton1)).getChildAt(0);
		assertEquals(app.getString(R.string.sip_no_account), label.getText().toString());
		// The wizard runs while the contacts screen is paused, and the resume that follows is what
		// brings the saved user name into the label.
		contacts.pause();
		runWizard("92", "923001234567", "secret");
		contacts.resume();
		assertEquals("923001234567", label.getText().toString());
	}

	/** Clicks the dial icon of the contacts list's row; returns the activity it started, or null. */
	private static Intent dial(Fixtures.ContactsHost contacts, int row) {
		ListView rows = contacts.fragment.getListView();
		// A fresh row view is built for the position, and its secondary action icon is the dial
		// button.
		rows.getAdapter().getView(row, null, rows).findViewById(R.id.secondary_action_icon).performClick();
		// Null when the click started nothing, as when no service is bound.
		return shadowOf(contacts).getNextStartedActivity();
	}

	@Test
	public void callFromContactsListReachesTheSipStackOnlyWithARegisteredAccount() throws Exception {
		// The account is saved but SipServiceOtt is never bound here, so the call is refused.
		runWizard("92", "923001234567", "secret");
		Fixtures.ContactsHost contacts = Robolectric.buildActivity(Fixtures.ContactsHost.class).setup().get();
		ListView rows = contacts.fragment.getListView();
		// Contacts load asynchronously; waiting for all three rows keeps the row indexes stable.
		Fixtures.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
		assertNull(dial(contacts, 1));
		// The refusal shows only as this toast; no screen opens.
		assertEquals("Unable to call. Please check connectivity.", ShadowToast.getTextOfLatestToast());

		// Bilal (row 1) is on-net: his number with the country code.
		SipProfile acc = registeredAccount();
		Intent call = dial(contacts, 1);
		// On-net number: the leading 0 gives way to the country code 92, under the csip scheme.
		assertEquals("csip:923001111111", call.getDataString());
		CallActivity callActivity = Robolectric.buildActivity(CallActivity.class, call).setup().get();
		// Running the main looper lets CallActivity hand the call to the stack and finish.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(callActivity.isFinishing());
		List<SipStackStandIn.Sent> calls = SipStackStandIn.getCalls();
		assertEquals(1, calls.size());
		// The stack gets a plain sip URI on the host; the csip scheme is gone.
		assertEquals("sip:923001111111@" + host, calls.get(0).uri);
		assertEquals(acc.id, calls.get(0).accountId);

		// Ann (row 0) is off-net: 00 and her country code. Sent with no account (as ViewOffNetContact's call), it goes
		// out from the active account.
		call = dial(contacts, 0);
		// Off-net number: the plus becomes 00 and the spaces are dropped.
		assertEquals("csip:00442071234567", call.getDataString());
		call.removeExtra("acc_id");
		Robolectric.buildActivity(CallActivity.class, call).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Second recorded call, at index 1.
		assertEquals("sip:00442071234567@" + host, SipStackStandIn.getCalls().get(1).uri);
		assertEquals(acc.id, SipStackStandIn.getCalls().get(1).accountId);
	}

	@Test
	public void broadcastSendsTheTextToEachChosenRecipientAndNothingWhenEmpty() throws Exception {
		SipProfile acc = registeredAccount();
		Broadcast_menu menu = Robolectric.buildActivity(Broadcast_menu.class).setup().get();
		// Idle runs the menu's pending start-up posts before the click.
		shadowOf(Looper.getMainLooper()).idle();
		menu.findViewById(R.id.select_contact).performClick();
		Intent pick = shadowOf(menu).getNextStartedActivity();
		// Built from the intent the menu started, so the picker gets the same extras.
		ActivityController<BroadCastMessageActivity> picker = Robolectric.buildActivity(BroadCastMessageActivity.class, pick).setup();
		final ListView rows = (ListView) picker.get().findViewById(R.id.broadcast_pick_list);
		// Rows load asynchronously; all three must be present before they are ticked.
		Fixtures.waitFor(() -> rows.getAdapter().getCount() == 3);
		// Each checkbox is ticked on a freshly built row view.
		for (int i = 0; i < 3; i++) {
			((CheckBox) rows.getAdapter().getView(i, null, rows).findViewById(R.id.cbBroadcastRecepientSelect)).setChecked(true);
		}
		picker.get().findViewById(R.id.broadcast_pick_done).performClick();
		assertTrue(picker.get().isFinishing());
		// The finished picker is paused, as the system does when it closes.
		picker.pause();

		// The chosen recipients are listed, each removable: drop Bilal.
		ListView chosen = (ListView) menu.findViewById(R.id.lvBroadcastMenu);
		// All three ticked recipients are listed in the menu.
		assertEquals(3, chosen.getAdapter().getCount());
		// Row 1 is the first on-net contact; its delete icon removes it from the list.
		chosen.getAdapter().getView(1, null, chosen).findViewById(R.id.broadcast_item_delete).performClick();
		assertEquals(2, chosen.getAdapter().getCount());

		((EditText) menu.findViewById(R.id.message_body_input)).setText("Hello all");
		menu.findViewById(R.id.Send_broadcast_message).performClick();
		List<SipStackStandIn.Sent> sent = SipStackStandIn.getMessages();
		// One message for each remaining recipient, in list order.
		assertEquals(2, sent.size());
		// The off-net recipient gets the digits of the number with the plus and spaces removed,
		// without the 00 that the call path adds.
		assertEquals("sip:442071234567@" + host, sent.get(0).uri);
		// On-net: country code 92 in place of the leading 0, as with calls.
		assertEquals("sip:923002222222@" + host, sent.get(1).uri);
		assertEquals("Hello all", sent.get(1).text);
		assertEquals(acc.id, sent.get(1).accountId);

		((EditText) menu.findViewById(R.id.message_body_input)).setText("");
		menu.findViewById(R.id.Send_broadcast_message).performClick();
		assertEquals(2, SipStackStandIn.getMessages().size());
	}

	@Test
	public void pickupSipUriGivesCalleeAndAccountOrCancels() {
		// A registered account is needed for the result to carry an account id.
		SipProfile acc = registeredAccount();
		PickupSipUri pickup = Robolectric.buildActivity(PickupSipUri.class).setup().get();
		((EditSipUri) pickup.findViewById(R.id.sip_uri)).getTextField().setText("0300 111 1111");
		pickup.findViewById(R.id.ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pickup).getResultCode());
		Intent result = shadowOf(pickup).getResultIntent();
		// The spaces are stripped, but unlike the call path no country code is added: the number
		// goes onto the host as typed.
		assertEquals("sip:03001111111@" + host, result.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
		// The id extra is the account's id; the default of -1 would show it missing.
		assertEquals(acc.id, result.getLongExtra("id", -1));

		Intent all = new Intent(app, PickupSipUri.class).putExtra(PickupSipUri.KEY_FOR_ALL_CONTACTS, true);
		PickupSipUri empty = Robolectric.buildActivity(PickupSipUri.class, all).setup().get();
		((EditSipUri) empty.findViewById(R.id.sip_uri)).getTextField().onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
		assertTrue(empty.isFinishing());

		PickupSipUri cancelled = Robolectric.buildActivity(PickupSipUri.class).setup().get();
		((EditSipUri) cancelled.findViewById(R.id.sip_uri)).getTextField().setText("0300 111 1111");
		// Cancel returns RESULT_CANCELED even with a number typed.
		cancelled.findViewById(R.id.cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	@Test
	public void callStateNames() {
		// Indexes 0 to 6 are the states in order; 7 is past the last one, and its name is empty.
		String[] names = { "Idle", "Calling", "Incoming", "Ringing", "Connecting", "Connected", "Disconnected", "" };
		SipCallSession call = new SipCallSession();
		for (int state = 0; state < names.length; state++) {
			// One session object is reused; each pass changes only its state.
			call.setCallState(state);
			assertEquals(names[state], CallsUtils.getStringCallState(call, app));
		}
	}
}
