/*
 * Each getInstance call builds a new Clipboard1, hands it the context and returns it; callers then
 * set labelled text on it.
 */
package com.brimeno.utils.clipboard;

import android.content.Context;

/** Clipboard facade. */
public abstract class ClipboardWrapper {

    public static ClipboardWrapper getInstance(Context context) {
        ClipboardWrapper wrapper = new Clipboard1();
        wrapper.setContext(context);
        return wrapper;
    }

    protected abstract void setContext(Context context);

    public abstract void setText(String label, String text);
}
