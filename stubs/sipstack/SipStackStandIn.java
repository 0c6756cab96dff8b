/*
 * Stand-in for the native SIP stack (the app's SipServiceOtt drives it). It registers accounts, places
 * calls and sends messages by recording them in memory (and logging each line), for the tests to
 * read. Nothing goes on the network.
 */
package sipstack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SipStackStandIn {

	/** A call or message the stack sent: account, target URI, and the text (null for a call). */
	public static final class Sent {
		public final long accountId;
		public final String uri;
		public final String text;

		Sent(long accountId, String uri, String text) {
			this.accountId = accountId;
			this.uri = uri;
			this.text = text;
		}
	}

	private static final Map<Long, String> registered = new HashMap<>();
	private static final List<Sent> calls = new ArrayList<>();
	private static final List<Sent> messages = new ArrayList<>();

	private SipStackStandIn() {
	}

	/** Registers accId as accUri at regUri; refused (false) when a credential or the registrar is missing. */
	public static synchronized boolean register(long accId, String accUri, String regUri, String user, String password) {
		boolean ok = !isEmpty(regUri) && !isEmpty(user) && !isEmpty(password);
		if (ok) {
			registered.put(accId, accUri);
		} else {
			registered.remove(accId);
		}
		log("REGISTER acc=" + accId + " " + accUri + " via " + regUri + (ok ? " -> 200 OK" : " -> 401 refused"));
		return ok;
	}

	public static synchronized void unregister(long accId) {
		if (registered.remove(accId) != null) {
			log("UNREGISTER acc=" + accId);
		}
	}

	public static synchronized boolean isRegistered(long accId) {
		return registered.containsKey(accId);
	}

	/** Places a call from a registered account; returns the call id, or -1 when the account is not registered. */
	public static synchronized int makeCall(long accId, String uri) {
		if (!registered.containsKey(accId)) {
			log("INVITE acc=" + accId + " " + uri + " -> refused, account not registered");
			return -1;
		}
		calls.add(new Sent(accId, uri, null));
		log("INVITE acc=" + accId + " " + uri + " -> call " + calls.size());
		return calls.size();
	}

	/** Sends a MESSAGE from a registered account; false when the account is not registered. */
	public static synchronized boolean sendMessage(long accId, String uri, String text) {
		if (!registered.containsKey(accId)) {
			log("MESSAGE acc=" + accId + " " + uri + " -> refused, account not registered");
			return false;
		}
		messages.add(new Sent(accId, uri, text));
		log("MESSAGE acc=" + accId + " " + uri + " \"" + text + "\"");
		return true;
	}

	public static synchronized List<Sent> getCalls() {
		return new ArrayList<>(calls);
	}

	public static synchronized List<Sent> getMessages() {
		return new ArrayList<>(messages);
	}

	/** Forgets every registration, call and message (a fresh stack). */
	public static synchronized void reset() {
		registered.clear();
		calls.clear();
		messages.clear();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static void log(String line) {
		System.out.println("[sip-stack] " + line);
	}
}
