/*
 * Writes OTR log lines under one tag after LogCleaner.clean; debug lines need Debug.DEBUG_ENABLED
 * and a loggable tag, error lines have no such condition.
 */
package info.briletia.otr;

import android.util.Log;

import info.briletia.util.Debug;
import info.briletia.util.LogCleaner;

public class OtrDebugLogger {
	

	private static final String TAG = "Gibberbot.OTR";
	
	public static void log (String message)
	{
		if (Debug.DEBUG_ENABLED && Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, LogCleaner.clean(message));
	}
	
	public static void log (String s ,Exception exception)
	{
		Log.e(TAG, LogCleaner.clean(s), exception);
	}

}
