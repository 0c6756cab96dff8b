/*
 * Passes each debug and error call, with its tag, text and throwable, straight to
 * android.util.Log.
 */
package com.brimeno.utils;

/** Logging facade over android.util.Log. */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }
}
