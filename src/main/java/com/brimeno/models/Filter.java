package com.brimeno.models;

import android.content.Context;

/**
 * Dial-plan rewriting of the numbers dialled from an account. The accounts the app's wizards make
 * carry no rewrite rules, and -1 (no account chosen) has none either, so numbers pass unchanged.
 */
public class Filter {

	public static String rewritePhoneNumber(Context ctx, long accountId, String number) {
		return number;
	}
}
