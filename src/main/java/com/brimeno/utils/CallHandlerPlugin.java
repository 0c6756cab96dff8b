package com.brimeno.utils;

import android.app.PendingIntent;

/**
 * An external call handler: the intent that places the call through it, and the number whose next
 * outgoing GSM call the SIP service must leave alone.
 */
public class CallHandlerPlugin {
	private final PendingIntent intent;
	private final String nextExcludeTelNumber;

	public CallHandlerPlugin(PendingIntent intent, String nextExcludeTelNumber) {
		this.intent = intent;
		this.nextExcludeTelNumber = nextExcludeTelNumber;
	}

	public PendingIntent getIntent() {
		return intent;
	}

	public String getNextExcludeTelNumber() {
		return nextExcludeTelNumber;
	}
}
