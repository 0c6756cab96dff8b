/*
 * Builds the main Typeface from a bundled asset font file, anew on every call.
 */
package com.brimeno.utils;

import android.content.Context;
import android.graphics.Typeface;

public class FontsUtils {
	
	public static Typeface getMainFont(Context mContext) {
		return Typeface.createFromAsset(mContext.getAssets(),
				"dinengschriftstd.ttf");
	}
	
}
