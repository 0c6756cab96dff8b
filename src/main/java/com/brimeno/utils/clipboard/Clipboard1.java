/*
 * Copies text to the system clipboard through the legacy android.text.ClipboardManager, which
 * setContext must fetch before setText is called.
 */
package com.brimeno.utils.clipboard;

import android.content.Context;
import android.text.ClipboardManager;

public class Clipboard1 extends ClipboardWrapper {
	private ClipboardManager clipboardManager;

	@Override
	protected void setContext(Context context) {
		this.clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	public void setText(String label, String text) {
		this.clipboardManager.setText(text);
	}

}
