package com.brimeno.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface of the SIP service (SipServiceOtt). The service runs in the app's process, so the
 * binder is always local and Stub.asInterface hands back the service's own object.
 */
public interface ISipService extends IInterface {

	/** Sends one SIP MESSAGE with this text to callee from the account accountId. */
	void sendMessage(String msg, String callee, int accountId) throws RemoteException;

	/** Leaves the next outgoing GSM call to number alone. */
	void ignoreNextOutgoingCallFor(String number) throws RemoteException;

	/** Places a call to callee from accountId; returns the call id, or -1 when it cannot be placed. */
	int makeCall(String callee, int accountId) throws RemoteException;

	abstract class Stub extends Binder implements ISipService {
		private static final String DESCRIPTOR = "com.brimeno.api.ISipService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISipService asInterface(IBinder obj) {
			return obj == null ? null : (ISipService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
