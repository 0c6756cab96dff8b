package info.briletia.otr.app.im.app;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import info.briletia.otr.app.im.IImConnection;
import info.briletia.otr.app.im.plugin.xmpp.XmppConnection;
import info.briletia.otr.app.im.provider.ottapp.Imps;

import java.util.HashMap;
import java.util.Map;

/** The application: knows the IM providers and accounts and keeps one IM connection per provider. */
public class ImApp extends Application {

    private final Map<Long, IImConnection> mConnections = new HashMap<Long, IImConnection>();

    /** Signs in, off the UI thread, each account that is kept signed in. */
    @Override
    public void onCreate() {
        super.onCreate();
        Cursor c = getContentResolver().query(Imps.Account.CONTENT_URI,
                new String[] { Imps.Account.PROVIDER, Imps._ID }, Imps.Account.KEEP_SIGNED_IN + "=1", null, null);
        try {
            while (c.moveToNext()) {
                final IImConnection conn = createConnection(c.getLong(0), c.getLong(1));
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            conn.login();
                        } catch (RemoteException e) {
                            Log.e("ImApp", "sign-in failed", e);
                        }
                    }
                }.start();
            }
        } catch (RemoteException e) {
            Log.e("ImApp", "no connection", e);
        } finally {
            c.close();
        }
    }

    /** @return the name of the provider with this id, or null when there is no such provider. */
    public String getProvider(long providerId) {
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(Imps.Provider.CONTENT_URI, providerId),
                new String[] { Imps.Provider.NAME }, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Writes the account of the provider (one per provider): updates its row when there is one, otherwise inserts it.
     * @return the account id, or -1 when the database fails.
     */
    public static long insertOrUpdateAccount(ContentResolver cr, long providerId, String userName, String password) {
        ContentValues values = new ContentValues();
        values.put(Imps.Account.PROVIDER, providerId);
        values.put(Imps.Account.USERNAME, userName);
        values.put(Imps.Account.PASSWORD, password);
        try {
            Cursor c = cr.query(Imps.Account.CONTENT_URI, new String[] { Imps._ID }, Imps.Account.PROVIDER + "=?",
                    new String[] { Long.toString(providerId) }, null);
            try {
                if (c.moveToFirst()) {
                    long id = c.getLong(0);
                    cr.update(ContentUris.withAppendedId(Imps.Account.CONTENT_URI, id), values, null, null);
                    return id;
                }
            } finally {
                c.close();
            }
            return ContentUris.parseId(cr.insert(Imps.Account.CONTENT_URI, values));
        } catch (RuntimeException e) { // no provider (null cursor or uri) or an SQLite failure
            return -1;
        }
    }

    /** @return the connection of the provider's account, or null when none was created. */
    public synchronized IImConnection getConnection(long providerId) {
        return mConnections.get(providerId);
    }

    /** Creates the connection of the account (it signs in on its first use) and keeps it for the provider. */
    public synchronized IImConnection createConnection(long providerId, long accountId) throws RemoteException {
        XmppConnection conn = new XmppConnection(this);
        conn.initUser(providerId, accountId);
        mConnections.put(providerId, conn);
        return conn;
    }
}
