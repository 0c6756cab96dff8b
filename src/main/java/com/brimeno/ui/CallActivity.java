/*
 * onCreate takes the callee and the account from the intent, shows a toast and finishes when
 * either is missing, and otherwise binds to SipServiceOtt. The connection callback places the call
 * and shows the same toast when makeCall throws or returns a negative id. It then unbinds and
 * finishes. The two fields carry the values from onCreate to that callback.
 */
package com.brimeno.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.brimeno.api.ISipService;
import com.brimeno.api.SipProfile;
import com.brimeno.service.SipServiceOtt;
import com.brimeno.utils.Log;
import com.wt.hiapp.R;

import java.util.List;

/**
 * Takes ACTION_CALL on csip: and sip: URIs and places the call through SipServiceOtt, from the
 * account of the "acc_id" extra or else the active account, then finishes.
 */
public class CallActivity extends Activity {
	private String callee;
	private long accountId;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ISipService service = ISipService.Stub.asInterface(binder);
			int callId = -1;
			try {
				if (service != null) {
					// accountId is narrowed to int because the binder interface takes an int
					// account id.
					callId = service.makeCall(callee, (int) accountId);
				}
			} catch (RemoteException e) {
				Log.e("CallActivity", "Cannot place the call", e);
			}
			if (callId < 0) {
				Toast.makeText(CallActivity.this, R.string.sip_call_failed, Toast.LENGTH_SHORT).show();
			}
			// Unbinding here drops the binding right after the single call attempt.
			unbindService(this);
			finish();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		// For csip:123 or sip:alice@host the scheme-specific part is "123" or "alice@host". A
		// missing URI leaves callee null, which the check below rejects.
		callee = uri == null ? null : uri.getSchemeSpecificPart();
		accountId = getIntent().getLongExtra("acc_id", SipProfile.INVALID_ID);
		if (accountId == SipProfile.INVALID_ID) {
			List<SipProfile> accounts = SipServiceOtt.getActiveAccounts(this);
			if (!accounts.isEmpty()) {
				accountId = accounts.get(0).id;
			}
		}
		if (TextUtils.isEmpty(callee) || accountId == SipProfile.INVALID_ID) {
			Toast.makeText(this, R.string.sip_call_failed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		bindService(new Intent(this, SipServiceOtt.class), connection, BIND_AUTO_CREATE);
	}
}
