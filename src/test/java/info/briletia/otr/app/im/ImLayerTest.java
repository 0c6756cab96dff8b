/*
 * Tests the IM layer against a live prosody server: the Imps content provider, provider settings,
 * account rows, in-band registration and sign-in. The first test repeats MakeAccount's order of
 * steps: the database helper, then the provider and account rows, then settings pointed at
 * prosody, then registration over a new XmppConnection, then sign-in through SignInHelper, polling
 * signedIn until authentication. The other tests check how settings persist and how the avatar and
 * block-list helpers keep one row per number.
 */
package info.briletia.otr.app.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.brimeno.Fixtures;
import com.brimeno.api.SipConfigManager;

import info.briletia.otr.app.im.app.ImApp;
import info.briletia.otr.app.im.app.ImPluginHelper;
import info.briletia.otr.app.im.app.SignInHelper;
import info.briletia.otr.app.im.plugin.xmpp.XmppConnection;
import info.briletia.otr.app.im.provider.ottapp.Imps;
import info.briletia.otr.app.im.provider.ottapp.ImpsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The IM layer: Imps database, account registration and sign-in against prosody (127.0.0.1:5222). */
@RunWith(RobolectricTestRunner.class)
public class ImLayerTest {

    private final ImApp app = (ImApp) RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    @Before
    public void registerProvider() {
        // Registers ImpsProvider before each test, because ImApp and the helpers read and write
        // through the content resolver.
        Robolectric.setupContentProvider(ImpsProvider.class, Imps.AUTHORITY);
    }

    /** MakeAccount's sequence: provider, account, settings, in-band registration, then sign-in. */
    @Test
    public void registersAndSignsInAgainstProsody() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        String user = "im" + System.currentTimeMillis();
        new ImpsProvider().initDBHelper_new("", screen, false);
        ImPluginHelper helper = ImPluginHelper.getInstance(screen);
        // On a fresh database there is no provider 1 until createAdditionalProvider makes it.
        assertNull(app.getProvider(1L));
        long providerId = helper.createAdditionalProvider("Hi App");
        assertEquals(1, providerId);
        assertNotNull(app.getProvider(1L));
        helper.setRegisteredProviderId(screen, providerId);
        assertEquals(1, SipConfigManager.getPreferenceLongValue(app, "provider_id_xmpp", -1));
        long accountId = ImApp.insertOrUpdateAccount(cr, providerId, user, "secret12");
        // Inserting the same user again returns the same account id instead of adding a row.
        assertEquals(accountId, ImApp.insertOrUpdateAccount(cr, providerId, user, "secret12"));
        helper.setRegisteredAccountId(screen, accountId);

        Imps.ProviderSettings.QueryMap settings = Fixtures.settings(providerId);
        // Setters write through to the database, but the getters keep the values read earlier
        // until requery; the test below shows this.
        settings.setOtrMode("disabled");
        Fixtures.prosody(settings);
        settings.requery();
        ContentValues keep = new ContentValues();
        keep.put("keep_signed_in", 1);
        // Exactly one account row should change, the one just inserted.
        assertEquals(1, cr.update(ContentUris.withAppendedId(Imps.Account.CONTENT_URI, accountId), keep, null, null));

        XmppConnection connection = new XmppConnection(screen);
        connection.initUser(providerId, accountId);
        connection.registerAccount(settings, user, "secret12");
        try {
            // The second registration of the same user must fail, with 409 in its message.
            connection.registerAccount(settings, user, "secret12");
            fail("registered twice");
        } catch (Exception e) { // the screens take this as success
            assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().contains("409"));
        }
        settings.close();

        // Sign-in runs asynchronously, so the test polls signedIn until the connection is
        // authenticated.
        new SignInHelper(screen).activateAccount(providerId, accountId);
        Fixtures.waitFor(() -> signedIn(providerId));
        XmppConnection signedIn = (XmppConnection) app.getConnection(providerId);
        assertEquals(user + "@messaging.example", signedIn.getXmppConnection().getUser().asBareJid().toString());
        // Disconnects so the signed-in session does not stay open after the test.
        signedIn.getXmppConnection().disconnect();
    }

    /**
     * True only once the provider's connection exists, holds an XMPP connection and has
     * authenticated.
     */
    private boolean signedIn(long providerId) {
        XmppConnection c = (XmppConnection) app.getConnection(providerId);
        return c != null && c.getXmppConnection() != null && c.getXmppConnection().isAuthenticated();
    }

    @Test
    public void providerSettingsPersistAndReloadOnRequery() {
        Imps.ProviderSettings.QueryMap settings = Fixtures.settings(5);
        settings.setDomain("hiappserver");
        settings.setPort(5223);
        settings.setRequireTls(true);
        assertNull(settings.getDomain()); // read from the cursor until requery
        settings.requery();
        assertEquals("hiappserver", settings.getDomain());
        assertEquals(5223, settings.getPort());
        assertTrue(settings.getRequireTls());
        // TLS certificate checking stays false, since nothing set it.
        assertFalse(settings.getTlsCertVerify());
        // Written after requery and before close; reopening provider 5 below still reads it, so
        // setters persist at once.
        settings.setDomain("messaging.example");
        settings.close();

        Imps.ProviderSettings.QueryMap again = Fixtures.settings(5);
        assertEquals("messaging.example", again.getDomain());
        again.close();
        // Provider 6 has its own settings and sees none of provider 5's values.
        Imps.ProviderSettings.QueryMap other = Fixtures.settings(6);
        assertNull(other.getDomain());
        other.close();
    }

    /** Profile pictures and blocks as ViewOnNetContact and ProfilePictureSetUtils write and query them. */
    @Test
    public void avatarAndBlockedListHelpers() {
        String n = "923001234567";
        Imps.insertOrUpdateAvatarData(cr, n, 1, 0, 1, new byte[] { 1 }, null);
        // A second write for the same number replaces the first row: the queries find one row
        // holding { 2 }.
        Imps.insertOrUpdateAvatarData(cr, n, 1, 0, 1, new byte[] { 2 }, null);
        Cursor c = cr.query(Imps.Avatars.CONTENT_URI, null, "contact LIKE '%" + n + "%' and haspp=1 and isdownloadedpp=0",
                null, null);
        assertEquals(1, c.getCount()); // the full picture is still to fetch
        c.close();
        // Records the downloaded picture's path and sets both downloaded flags, as the asserts
        // below read back.
        Imps.UpdateProfilePictureData(cr, n, 1, 1, "/sdcard/P_" + n + ".jpg");
        c = cr.query(Imps.Avatars.CONTENT_URI, null, "contact LIKE ? and haspp=1", new String[] { "%" + n + "%" }, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals(1, c.getInt(c.getColumnIndex("isdownloadedpp")));
        assertEquals(1, c.getInt(c.getColumnIndex("isdownloadedtt")));
        assertArrayEquals(new byte[] { 2 }, c.getBlob(c.getColumnIndex("data")));
        assertEquals("/sdcard/P_" + n + ".jpg", c.getString(c.getColumnIndex("data_pp")));
        c.close();

        Imps.BlockedList.addToBlockList(cr, n);
        // Blocking the same number twice still leaves one row.
        Imps.BlockedList.addToBlockList(cr, n);
        c = cr.query(Imps.BlockedList.CONTENT_URI, null, "username LIKE '%" + n + "%'", null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertNotNull(c.getString(c.getColumnIndex("nickname"))); // the screen offers "Unblock"
        c.close();
        // Unblocking removes the row, so the query finds none.
        Imps.BlockedList.deleteFromBlockList(cr, n);
        c = cr.query(Imps.BlockedList.CONTENT_URI, null, "username LIKE '%" + n + "%'", null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
