package com.brimeno.ui.prefs;

import static com.brimeno.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimeno.Fixtures;
import com.brimeno.api.SipConfigManager;
import com.brimeno.ui.contacts.ContactSyncTest;
import com.wt.hiapp.R;

import info.briletia.otr.app.im.IImConnection;
import info.briletia.otr.app.im.app.ImApp;
import info.briletia.otr.app.im.plugin.xmpp.XmppConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Random;

/** Registration by SMS code against the HTTPS stand-in and prosody: MakeAccount, its checks, VerifySmsCode. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Shared by every helper here for preferences, broadcasts and connection lookup.
     */
    private final ImApp app = (ImApp) RuntimeEnvironment.getApplication();
    // a new number each run, so that prosody has no account for it yet
    private final String local = "3" + (100000000 + new Random().nextInt(900000000));

    @Before
    public void onAPakistaniNetwork() {
        // Sets the network operator before each test so MakeAccount's country detection picks the
        // country whose code the tests expect to see as 92.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("41001");
    }

    @After
    public void serversUp() {
        // Brings back any server that a test took down with Fixtures.down (5222 or 8443), so later
        // tests start with both running.
        Fixtures.up();
    }

    /** Types the number, confirms the dialog and waits until the stand-in has sent the code; returns the code. */
    private String requestCode(MakeAccount screen) throws Exception {
        ((EditText) screen.findViewById(R.id.etNumberRegistration)).setText(local);
        screen.findViewById(R.id.btn_register).performClick();
        // Confirms the number in the dialog that the register button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()
                && "Please Wait".equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())));
        return ContactSyncTest.call("sms?to=92" + local, null, null);
    }

    private MakeAccount makeAccount() {
        MakeAccount screen = Robolectric.buildActivity(MakeAccount.class).setup().get();
        // Runs work posted to the main looper during setup, such as filling in the country views,
        // before the tests read them.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** An SMS-DELIVER PDU (no SMSC, international sender, GSM 7-bit text). */
    private static byte[] pdu(String from, String text) {
        // Field order: SMSC length, first octet, sender address, protocol id, coding scheme,
        // timestamp, user-data length, packed text.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        o.write(4);
        // The address length counts digits, not bytes, so "8282" writes 4.
        o.write(from.length());
        o.write(0x91);
        for (int i = 0; i < from.length(); i += 2) {
            // Digits go in swapped pairs with 0xF padding an odd count: "8282" gives 0x28, 0x28,
            // and a lone last digit 3 gives 0xF3.
            o.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | from.charAt(i) - '0');
        }
        // Protocol id and coding scheme, both zero; the zero scheme is the GSM 7-bit one the
        // packing below assumes.
        o.write(0);
        o.write(0);
        // A fixed seven-byte timestamp; the tests never read it.
        o.write(new byte[] { 0x52, 0x21, 0x61, 0x71, 0x13, 0, 0 }, 0, 7);
        // The length is in characters (septets), not in the packed bytes that follow.
        o.write(text.length());
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            // Each character adds 7 bits above the bits still pending; full bytes are written low
            // byte first. For "AB": 0x41 waits at 7 bits, then 0x42<<7 makes 0x2141 at 14 bits,
            // writing 0x41 and leaving 0x21 over 6 bits.
            acc |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>= 8) {
                o.write(acc & 0xFF);
            }
        }
        if (bits > 0) {
            // Flushes the last partial byte, which is below 256 because fewer than 8 bits remain.
            o.write(acc);
        }
        return o.toByteArray();
    }

    /** The account is on prosody when the app signs in with the stored password. */
    private void assertRegisteredAndSignedIn(Activity screen) throws Exception {
        waitFor(() -> "Registration and Verification Complete.\nThank you for your patience.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertEquals("92" + local, SipConfigManager.getPreferenceStringValue(app, "username"));
        // The generated password is expected to be 8 characters long.
        assertEquals(8, SipConfigManager.getPreferenceStringValue(app, "password").length());
        assertNotNull(SipConfigManager.getPreferenceStringValue(app, "token"));
        assertTrue(SipConfigManager.getPreferenceBooleanValue(app, "has_already_made_account", false));
        // Sign-in is asynchronous, so this polls until the connection for provider id 1 exists and
        // is authenticated.
        waitFor(() -> {
            IImConnection conn = app.getConnection(1);
            return conn != null && ((XmppConnection) conn).getXmppConnection() != null
                    && ((XmppConnection) conn).getXmppConnection().isAuthenticated();
        });
    }

    @Test
    public void registersWithTheCodeTheSmsBrings() throws Exception {
        MakeAccount screen = makeAccount();
        // The country detected from the operator set in onAPakistaniNetwork shows as 92 with a
        // flag bitmap.
        assertEquals("92", ((TextView) screen.findViewById(R.id.tvCountryCode)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.flagview)).getDrawable()).getBitmap());
        String code = requestCode(screen);
        // The code arrives as an incoming SMS from 8282, so the user never types it.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu("8282", "Buzz verify code: " + code) }));
        assertRegisteredAndSignedIn(screen);
    }

    /** Prosody could not create the account: the user is told, and it is not recorded as made. */
    private void assertXmppAccountNotMade() throws Exception {
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Registration failed."));
        assertFalse(SipConfigManager.getPreferenceBooleanValue(app, "has_already_made_xmpp_account", false));
    }

    @Test
    public void accountThatProsodyCouldNotCreateIsNotRecordedAsMade() throws Exception {
        String code = requestCode(makeAccount());
        // Takes prosody's port down after the code is issued, so the code check can pass while
        // creating the XMPP account fails.
        Fixtures.down(5222);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu("8282", "Buzz verify code: " + code) }));
        assertXmppAccountNotMade();

        // Clears the first failure's toast so the second assertion cannot pass on it.
        ShadowToast.reset();
        code = requestCode(makeAccount());
        // With 5222 still down, the same failure is expected when the code is typed into
        // VerifySmsCode.
        VerifySmsCode screen = Robolectric.buildActivity(VerifySmsCode.class).setup().get();
        ((EditText) screen.findViewById(R.id.etNumberSmsCode)).setText(code);
        screen.findViewById(R.id.btn_register_smsCode).performClick();
        assertXmppAccountNotMade();
    }

    @Test
    public void tokenThatDoesNotDecryptFailsWithAMessage() {
        // "AAAA" as the token does not decrypt; each screen reports that with its own message and
        // records no account.
        makeAccount().FinishedRequest("verifyCode", "<result>AAAA</result>");
        assertEquals("Something went wrong\nTry again!", ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(VerifySmsCode.class).setup().get().FinishedRequest("verifyCode", "<result>AAAA</result>");
        assertEquals("Server is temporary unavailable", ShadowToast.getTextOfLatestToast());
        assertFalse(SipConfigManager.getPreferenceBooleanValue(app, "has_already_made_account", false));
    }

    private static String toastFor(MakeAccount screen, String number) {
        ((EditText) screen.findViewById(R.id.etNumberRegistration)).setText(number);
        screen.findViewById(R.id.btn_register).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void numberChecks() {
        MakeAccount screen = makeAccount();
        // A letter in the number is rejected and the field is cleared.
        assertEquals("You can not add characters. Please re-enter", toastFor(screen, "30a1234567"));
        assertEquals("", ((EditText) screen.findViewById(R.id.etNumberRegistration)).getText().toString());
        // Three digits are too short and twelve too long, while the ten-digit number below passes
        // the length checks.
        assertEquals("Number entered is too short. Please re-enter", toastFor(screen, "301"));
        assertEquals("Number entered is too long. Please re-enter", toastFor(screen, "300123456789"));
        ((Spinner) screen.findViewById(R.id.spCountryCode)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("XX", ((TextView) screen.findViewById(R.id.tvCountryCode)).getText().toString());
        assertEquals("Select your country", toastFor(screen, "3001234567"));
    }

    @Test
    public void lastCountryCanBeChosen() {
        Spinner countries = (Spinner) makeAccount().findViewById(R.id.spCountryCode);
        // Checks that the country list runs through to its last entry.
        assertEquals("Zimbabwe", countries.getItemAtPosition(countries.getCount() - 1));
    }

    @Test
    public void storedNumberIsShownWithoutItsCountryCode() {
        // A stored 923009212345 is shown with the leading 92 stripped.
        Fixtures.user("923009212345");
        assertEquals("3009212345", ((EditText) makeAccount().findViewById(R.id.etNumberRegistration)).getText().toString());
    }

    @Test
    public void withoutTheSmsTheCodeIsTypedInVerifySmsCode() throws Exception {
        MakeAccount makeAccount = makeAccount();
        String code = requestCode(makeAccount);
        // Runs the timeout task directly instead of waiting for the timer that would open
        // VerifySmsCode.
        makeAccount.new RegistrationTimeout().run(); // what the 30-second timer runs
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(makeAccount).getNextStartedActivity();
        assertEquals(VerifySmsCode.class.getName(), next.getComponent().getClassName());

        VerifySmsCode screen = Robolectric.buildActivity(VerifySmsCode.class, next).setup().get();
        EditText field = (EditText) screen.findViewById(R.id.etNumberSmsCode);
        screen.findViewById(R.id.btn_register_smsCode).performClick();
        assertEquals("Please enter verification code", ShadowToast.getTextOfLatestToast());
        field.setText(code);
        Fixtures.down(8443);
        screen.findViewById(R.id.btn_register_smsCode).performClick();
        waitFor(() -> "Something went wrong \nApplication is facing issues in connecting with server.".equals(ShadowToast.getTextOfLatestToast()));
        serversUp();
        // A code that is surely wrong: one more, wrapped to four digits, so "0417" becomes "0418"
        // and "9999" becomes "0000".
        field.setText(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        screen.findViewById(R.id.btn_register_smsCode).performClick();
        waitFor(() -> "Invalid verification code".equals(ShadowToast.getTextOfLatestToast()));
        field.setText(code);
        screen.findViewById(R.id.btn_register_smsCode).performClick();
        assertRegisteredAndSignedIn(screen);

        // A VerifySmsCode opened without extras goes back to MakeAccount on back press.
        VerifySmsCode again = Robolectric.buildActivity(VerifySmsCode.class).setup().get();
        again.onBackPressed();
        assertEquals(MakeAccount.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
