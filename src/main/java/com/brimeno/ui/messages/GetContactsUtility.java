/*
 * Static helpers over the contacts and group providers. getContacts returns phone contacts whose
 * number is in the stored on-net list, sorted by display name. changeSubjectInDb inserts or
 * updates a group's subject, and GetGroupDeleteStatus reads the subject from the group members
 * table. Both group helpers use the static groupSubject as scratch and reset it, so they must not
 * run at the same time from different threads.
 */
package com.brimeno.ui.messages;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.brimeno.api.SipConfigManager;
import com.brimeno.api.SipManager;

import info.briletia.otr.app.im.provider.ottapp.Imps;

public class GetContactsUtility {

	/**
	 * Sorts by display name, ascending, using the localized collation.
	 */
	static String sortingStr = Phone.DISPLAY_NAME
			+ " COLLATE LOCALIZED ASC";
	private static String groupSubject;

	public static Cursor getContacts(Context context) {

		// The preference is inserted verbatim inside IN (...), so it must already be a
		// comma-separated list of SQL values such as '1','2'.
		String onnet = SipConfigManager.getPreferenceStringValue(context,
				"onnet_contact_number_list", "");

		String[] projection = { Phone._ID, Phone.DISPLAY_NAME,
				Phone.NUMBER, Phone.STARRED };
		ContentResolver cr = context.getContentResolver();
        Cursor cursor =  
               cr.query(SipManager.PHONE_URI, projection, 
                          Phone.NUMBER + " IS NOT NULL AND " + 
                          Phone.NUMBER + " IN (" + onnet + ")", 
                          null, sortingStr);
        
        return cursor;
	}

	/**
	 * Inserts a subject for group groupId when none is stored, otherwise updates it. The static
	 * groupSubject is reset at the end so the next call starts from null.
	 */
	public static void changeSubjectInDb(Context mContext, String groupId, String subject) {
		String where = "groupId = ?";
		ContentResolver cr = mContext.getContentResolver();

		Cursor mCursor = cr.query(Imps.GroupSubject.CONTENT_URI, null, where,
				new String[] { groupId }, null);
		// Only the first matching row is read. A stored null subject counts as no subject, so the
		// add path is taken.
		if (mCursor.getCount() != 0) {
			if (mCursor.moveToFirst())
				groupSubject = mCursor
						.getString(mCursor
								.getColumnIndex("groupsubject"));
		}

		if (groupSubject == null) {
			Imps.GroupSubject.addSubjectInGroup(mContext.getContentResolver(),
					groupId, subject);
		} else {

			Imps.GroupSubject.updateSubjectInGroup(
					mContext.getContentResolver(), groupId, subject);

		}
		mCursor.close();
		groupSubject = null;

	}

	public static String GetGroupDeleteStatus(Context mContext, String mRemoteAddress) {
		// LIKE with % on both sides matches any groupId that contains the address. The subject of
		// the first matching row is returned, or null when no row matches.
		String where = "groupId LIKE ?";
		ContentResolver cr = mContext.getContentResolver();
		// Cleared before the query, so a missing cursor or an empty result returns null rather
		// than an earlier value.
		groupSubject = null;

		Cursor mCursor = cr.query(Imps.GroupMembers.CONTENT_URI, null, where,
				new String[] { "%" + mRemoteAddress + "%" }, null);
		if((mCursor != null)&&(mCursor.moveToFirst()))
		{
			groupSubject = mCursor.getString(mCursor.getColumnIndex("groupsubject"));
		}
		if (mCursor != null)
			mCursor.close();
		return groupSubject;
	}

}
