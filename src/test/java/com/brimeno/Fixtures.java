package com.brimeno;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.brimeno.api.SipConfigManager;
import com.brimeno.api.SipManager;
import com.brimeno.ui.SipHome;
import com.brimeno.ui.contacts.ContactsListFragment;
import com.brimeno.utils.ServerConfigrations;

import device.ContactsProviderStandIn;
import info.briletia.otr.app.im.provider.ottapp.Imps;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Setup and waiting that several tests share. */
public final class Fixtures {

    private Fixtures() {
    }

    /** Hosts the contacts tab as the home pager does. */
    public static class ContactsHost extends AppCompatActivity {
        public ContactsListFragment fragment = new ContactsListFragment();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        }
    }

    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    /** Connections to that port fail as if nothing listened there, until up(). */
    public static void down(int port) {
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPort() != port ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1)));
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    public static void up() {
        ProxySelector.setDefault(DIRECT);
    }

    /** Runs the main looper until the condition holds (for at most 20 s), then asserts it. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Stores number as the user's own number and user name, as registration does. */
    public static void user(String number) {
        SipConfigManager.setPreferenceStringValue(RuntimeEnvironment.getApplication(), "phone_number_account", number);
        SipConfigManager.setPreferenceStringValue(RuntimeEnvironment.getApplication(), "username", number);
    }

    /** Registers the phone's contacts stand-in and adds the contacts given as name, number, name, number, ... */
    public static void contacts(String... namesAndNumbers) {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            addContact(namesAndNumbers[i], namesAndNumbers[i + 1]);
        }
    }

    public static void addContact(String name, String number) {
        ContentValues cv = new ContentValues();
        cv.put(Phone.DISPLAY_NAME, name);
        cv.put(Phone.NUMBER, number);
        RuntimeEnvironment.getApplication().getContentResolver().insert(SipManager.PHONE_URI, cv);
    }

    /** The list of SipHome's conversations tab. */
    public static ListView conversations(SipHome home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof SipHome.ConversationsListFragment) {
                return ((ListFragment) f).getListView();
            }
        }
        return null;
    }

    /** The provider's settings as the app reads them. */
    public static Imps.ProviderSettings.QueryMap settings(long providerId) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor c = cr.query(Imps.ProviderSettings.CONTENT_URI, new String[] { "name", "value" }, "provider=?",
                new String[] { Long.toString(providerId) }, null);
        return new Imps.ProviderSettings.QueryMap(c, cr, providerId, false, null);
    }

    /** Points the settings at prosody (127.0.0.1:5222, messaging.example) with TLS and certificate checks. */
    public static void prosody(Imps.ProviderSettings.QueryMap settings) {
        settings.setServer(ServerConfigrations.MAIN_SERVER);
        settings.setDomain("messaging.example");
        settings.setPort(0);
        settings.setRequireTls(true);
        settings.setTlsCertVerify(true);
        settings.setAllowPlainAuth(false);
    }
}
