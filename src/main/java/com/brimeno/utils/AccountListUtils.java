package com.brimeno.utils;

import android.content.Context;

import com.brimeno.service.SipServiceOtt;

public final class AccountListUtils {

	private AccountListUtils() {
	}

	public static final class AccountStatusDisplay {
		/** True when the account is registered and can place calls. */
		public boolean availableForCalls;
	}

	/** The status of the account, from its registration state on the SIP stack. */
	public static AccountStatusDisplay getAccountDisplay(Context context, long accountId) {
		AccountStatusDisplay display = new AccountStatusDisplay();
		display.availableForCalls = SipServiceOtt.getAccount(context, accountId) != null
				&& SipServiceOtt.isRegistered(accountId);
		return display;
	}
}
