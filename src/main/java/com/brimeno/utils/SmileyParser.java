/*
 * Turns sticker codes in message text into inline images. init must be called before getInstance,
 * which returns null until then. addSmileySpans copies the text into a SpannableStringBuilder and
 * puts an ImageSpan over each code it finds, leaving the characters themselves in place.
 */
package com.brimeno.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Replaces the sticker codes (":-AN" ...) in a text with image spans of drawable smiley_<code>. */
public class SmileyParser {
	static final String[] CODES = { ":-AN", ":-BZ", ":-BR", ":-CR", ":-GD", ":-FR", ":-FG", ":-GM", ":-GP",
			":-HO", ":-IP", ":-jG", ":-LO", ":-LS", ":-22", ":-NO", ":-NU", ":-OM", ":-TY", ":-SD", ":-SN",
			":-SL", ":-TU", ":-WT", ":-WU", ":-YA", ":-YL", ":-SE", ":-CW", ":-CP", ":-UO" };
	/**
	 * Strips ":-" from each code and joins the rest with "|", giving ":-(AN|BZ|...)"; group 1 is
	 * the bare code.
	 */
	private static final Pattern PATTERN = Pattern.compile(":-(" + TextUtils.join("|", CODES).replace(":-", "") + ")");
	private static SmileyParser sInstance;
	private final Context mContext;

	private SmileyParser(Context context) {
		mContext = context;
	}

	public static void init(Context context) {
		sInstance = new SmileyParser(context.getApplicationContext());
	}

	public static SmileyParser getInstance() {
		return sInstance;
	}

	public CharSequence addSmileySpans(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher m = PATTERN.matcher(text);
		while (m.find()) {
			// The code is lowercased to form the resource name, so ":-AN" looks up drawable
			// smiley_an.
			int id = mContext.getResources().getIdentifier("smiley_" + m.group(1).toLowerCase(), "drawable",
					mContext.getPackageName());
			builder.setSpan(new ImageSpan(mContext, id), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
