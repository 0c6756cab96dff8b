package com.brimeno.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.IBinder;
import android.text.TextUtils;

import com.brimeno.api.ISipService;
import com.brimeno.api.SipProfile;
import com.brimeno.utils.Log;

import java.util.ArrayList;
import java.util.List;

import sipstack.SipStackStandIn;

/**
 * The app's SIP service. It keeps the SIP accounts in a small SQLite table, registers each active
 * account on the SIP stack, and places calls and sends SIP messages through it.
 */
public class SipServiceOtt extends Service {
	private static final String THIS_FILE = "SipServiceOtt";
	private static final String TABLE = "sip_accounts";
	private static final String[] COLUMNS = { "_id", "display_name", "acc_id", "reg_uri", "realm", "scheme",
			"username", "data", "datatype", "transport", "use_srtp", "rtp_port", "proxies" };

	/** The number whose next outgoing GSM call the app leaves to the phone. */
	private String ignoreNextOutgoingCall;

	private static class AccountsDb extends SQLiteOpenHelper {
		AccountsDb(Context ctx) {
			super(ctx, "sip_accounts.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, active INTEGER DEFAULT 1,"
					+ " display_name TEXT, acc_id TEXT, reg_uri TEXT, realm TEXT, scheme TEXT, username TEXT, data TEXT,"
					+ " datatype INTEGER, transport INTEGER, use_srtp INTEGER, rtp_port INTEGER, proxies TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** Inserts the account (or updates it when it has an id) as an active account; returns its id. */
	public static long saveAccount(Context ctx, SipProfile acc) {
		ContentValues v = new ContentValues();
		v.put("display_name", acc.display_name);
		v.put("acc_id", acc.acc_id);
		v.put("reg_uri", acc.reg_uri);
		v.put("realm", acc.realm);
		v.put("scheme", acc.scheme);
		v.put("username", acc.username);
		v.put("data", acc.data);
		v.put("datatype", acc.datatype);
		v.put("transport", acc.transport);
		v.put("use_srtp", acc.use_srtp);
		v.put("rtp_port", acc.rtp_port);
		v.put("proxies", acc.proxies == null ? null : TextUtils.join("\n", acc.proxies));
		AccountsDb helper = new AccountsDb(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		if (acc.id == SipProfile.INVALID_ID) {
			acc.id = db.insert(TABLE, null, v);
		} else {
			db.update(TABLE, v, "_id=?", new String[] { String.valueOf(acc.id) });
		}
		helper.close();
		return acc.id;
	}

	/** The active accounts, oldest first. */
	public static List<SipProfile> getActiveAccounts(Context ctx) {
		return query(ctx, "active=1", null);
	}

	/** The active account with this id, or null. */
	public static SipProfile getAccount(Context ctx, long id) {
		List<SipProfile> l = query(ctx, "active=1 AND _id=?", new String[] { String.valueOf(id) });
		return l.isEmpty() ? null : l.get(0);
	}

	private static List<SipProfile> query(Context ctx, String where, String[] args) {
		List<SipProfile> result = new ArrayList<>();
		AccountsDb helper = new AccountsDb(ctx);
		Cursor c = helper.getReadableDatabase().query(TABLE, COLUMNS, where, args, null, null, "_id");
		while (c.moveToNext()) {
			SipProfile a = new SipProfile();
			a.id = c.getLong(0);
			a.display_name = c.getString(1);
			a.acc_id = c.getString(2);
			a.reg_uri = c.getString(3);
			a.realm = c.getString(4);
			a.scheme = c.getString(5);
			a.username = c.getString(6);
			a.data = c.getString(7);
			a.datatype = c.getInt(8);
			a.transport = c.getInt(9);
			a.use_srtp = c.getInt(10);
			a.rtp_port = c.getInt(11);
			a.proxies = c.isNull(12) ? null : c.getString(12).split("\n");
			result.add(a);
		}
		c.close();
		helper.close();
		return result;
	}

	/** Whether the account is registered on the SIP stack. */
	public static boolean isRegistered(long accountId) {
		return SipStackStandIn.isRegistered(accountId);
	}

	/** The SIP URI for a number or address, on the account's domain when it names none. */
	public static String toSipUri(String callee, SipProfile acc) {
		String c = callee.startsWith("sip:") ? callee.substring(4) : callee;
		if (!c.contains("@")) {
			String id = acc.acc_id;
			c += "@" + id.substring(id.indexOf('@') + 1, id.indexOf('>'));
		}
		return "sip:" + c;
	}

	private void registerAccounts() {
		for (SipProfile a : getActiveAccounts(this)) {
			boolean ok = SipStackStandIn.register(a.id, a.acc_id.trim(), a.reg_uri, a.username, a.data);
			Log.d(THIS_FILE, "Account " + a.id + (ok ? " registered" : " not registered"));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerAccounts();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started after an account was saved: (re)register the accounts.
		registerAccounts();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		for (SipProfile a : getActiveAccounts(this)) {
			SipStackStandIn.unregister(a.id);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public void sendMessage(String msg, String callee, int accountId) {
			SipProfile acc = getAccount(SipServiceOtt.this, accountId);
			if (acc != null) {
				SipStackStandIn.sendMessage(accountId, toSipUri(callee, acc), msg);
			}
		}

		@Override
		public void ignoreNextOutgoingCallFor(String number) {
			ignoreNextOutgoingCall = number;
		}

		@Override
		public int makeCall(String callee, int accountId) {
			SipProfile acc = getAccount(SipServiceOtt.this, accountId);
			return acc == null ? -1 : SipStackStandIn.makeCall(accountId, toSipUri(callee, acc));
		}
	};
}
