/*
 * Shows one conversation list row per contact or group. Each row has a resolved display name, a
 * photo or group icon, a relative date and a preview of the last message. bindView looks up the
 * caller by SIP URI: groups use their username as-is, while other contacts are tried under several
 * number forms. formatMessage builds the bold name and, as a side effect, fills and styles the
 * preview line; for threads with no unread text it queries the newest message of the thread.
 * newView stores a ConversationListItemViews holder in the view tag for bindView to reuse.
 */
package com.brimeno.ui.messages;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.BaseColumns;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeno.api.SipConfigManager;
import com.brimeno.api.SipUri;
import com.brimeno.models.CallerInfo;
import com.brimeno.utils.CallsUtils;
import com.brimeno.utils.ContactsAsyncHelper;
import com.brimeno.utils.SmileyParser;
import com.wt.hiapp.R;

import info.briletia.otr.app.im.engine.Address;
import info.briletia.otr.app.im.provider.ottapp.Imps;

import java.util.ArrayList;

public class ConversationsAdapter extends SimpleCursorAdapter {
	private Context mContext;
	/**
	 * Scratch value for a single bindView call: it carries a group's subject to the text setter
	 * and is reset to null once used, so the next row cannot inherit it.
	 */
	private String groupSubject;
	private static int contactsTypeGroup = Imps.Contacts.TYPE_GROUP;
	/**
	 * Overwritten on every bind and shared by all rows; it holds the lookup result used for the
	 * row's name and photo.
	 */
	private CallerInfo callerInfo;
	private Typeface tf;
	private Typeface tfBold;
	ArrayList<String> arrayList;
	private int check;
	private static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);

	public ConversationsAdapter(Context context, Cursor c) {
		// SimpleCursorAdapter first maps last_unread_message onto R.id.subject; formatMessage
		// later replaces that text. Both typefaces are loaded from assets once per adapter.
		// SmileyParser is initialised here because formatMessage calls getInstance.
		super(context, R.layout.conversation_list_item, c,
				new String[] { "last_unread_message" }, new int[] { R.id.subject }, 0);

		mContext = context;
		tf = Typeface.createFromAsset(context.getAssets(),
				"dinengschriftstd.ttf");
		tfBold = Typeface.createFromAsset(context.getAssets(),
				"OpenSans-Bold.ttf");
		SmileyParser.init(context);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// contactId is read only when the view is created, so a recycled view keeps the id of the
		// row it was first built for.
		View view = super.newView(context, cursor, parent);

		ConversationListItemViews tagView = new ConversationListItemViews();

		tagView.fromView = (TextView) view.findViewById(R.id.from);
		tagView.dateView = (TextView) view.findViewById(R.id.date);
		tagView.fromView.setTypeface(tf);
		if (cursor != null)
			tagView.contactId = cursor.getLong(cursor
					.getColumnIndex(BaseColumns._ID));
		tagView.quickContactView = (ImageView) view
				.findViewById(R.id.quick_contact_photo);

		view.setTag(tagView);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// super.bindView fills the subject from last_unread_message first; formatMessage
		// overwrites it further down.
		super.bindView(view, context, cursor);

		final ConversationListItemViews tagView = (ConversationListItemViews) view
				.getTag();

		if (cursor != null) {

			String contactNumber = cursor.getString(cursor
					.getColumnIndex(Imps.Contacts.USERNAME));
			int contactType = cursor.getInt(cursor
					.getColumnIndex(Imps.Contacts.TYPE));

			String from_number = contactNumber;
			String from_number_full = contactNumber;
			// This device's own username, stored as the holder's "to" so getRemoteNumber can map
			// "SELF" to it.
			String to_number = SipConfigManager.getPreferenceStringValue(
					mContext, "username");

			long date = cursor.getLong(cursor
					.getColumnIndex("last_message_date"));

			tagView.fromFull = from_number_full;
			tagView.to = to_number;
			tagView.from = from_number;

			int position = cursor.getPosition();
			tagView.position = position;

			String contactToLookup = contactNumber;
			if (contactType == contactsTypeGroup) {
				callerInfo = CallerInfo.getCallerInfoFromSipUri(mContext,
						contactToLookup);
			} else {

				String formatedNumber_temp = CallsUtils.FormatNumber(mContext,
						contactToLookup);
				// Non-group numbers are formatted, cut at '@' and prefixed with '+'. For "4412345"
				// the lookups are "+4412345", then "+12345", then "+012345". The retries need at
				// least two characters before the '@'.
				String formatedNumber = formatedNumber_temp.split("@")[0];

				callerInfo = CallerInfo.getCallerInfoFromSipUri(mContext, "+"
						+ formatedNumber);

				// Retry without the first two digits, then with a leading zero
				if (callerInfo.name == null) {
					String numberFormated = formatedNumber.substring(2);
					callerInfo = CallerInfo.getCallerInfoFromSipUri(mContext,
							"+" + numberFormated);
				}
				if (callerInfo.name == null) {
					String numberFormated = formatedNumber.substring(2);
					callerInfo = CallerInfo.getCallerInfoFromSipUri(mContext,
							"+0" + numberFormated);
				}
			}
			String callerName = callerInfo.name;
			CharSequence from = formatMessage(cursor, callerName, view);
			String from_string = from.toString();

			if (contactType == contactsTypeGroup) {
				groupSubject = GroupChatDeleteMember.getGroupSubject(
						from_number, mContext);
			}
			// Groups show their stored subject, or their username when none is stored. Other
			// contacts show the name or number built by formatMessage. Both pass through
			// Address.getBareUserName.
			if (groupSubject == null) {
				tagView.fromView
						.setText(Address
								.getBareUserName((contactType == contactsTypeGroup) ? from_number
										: from_string));

			} else {
				tagView.fromView
						.setText(Address
								.getBareUserName((contactType == contactsTypeGroup) ? groupSubject
										: from_string));
				groupSubject = null;
			}

			if (contactType == contactsTypeGroup) {
				tagView.quickContactView
						.setImageResource(R.drawable.ic_group_chat);
			} else {
				ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(
						mContext, tagView.quickContactView, callerInfo,
						R.drawable.ic_contact_picture_holo_dark);
			}

			// Abbreviated relative time with minute resolution, for example "5 min. ago".
			int flags = DateUtils.FORMAT_ABBREV_RELATIVE;

			tagView.dateView.setText(DateUtils.getRelativeTimeSpanString(date,
					System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
					flags));

		}
	}

	/**
	 * Returns the bolded name or, when there is no name, the simplified username. It also sets the
	 * typeface, colour and text of the row's subject view, so it needs the holder already stored
	 * in the view tag.
	 */
	private CharSequence formatMessage(Cursor cursor, String callerName,
			View view) {

		SpannableStringBuilder buf = new SpannableStringBuilder();
		TextView subjectTv = (TextView) view.findViewById(R.id.subject);

		if (callerName != null && callerName.length() != 0) {
			buf.append(callerName);

		} else {

			String remoteContactFull = cursor.getString(cursor
					.getColumnIndex(Imps.Contacts.USERNAME));
			buf.append(SipUri.getDisplayedSimpleContact(remoteContactFull));
		}
		String last_unread_message = cursor.getString(cursor
				.getColumnIndex("last_unread_message"));

		// An empty unread field counts as read: the subject is taken from the thread's newest
		// message in the regular font, and stays empty when the thread has none. Otherwise the
		// unread text shows in bold primary colour. The name is bold either way.
		if (last_unread_message == null || last_unread_message.length() == 0) {

			buf.setSpan(STYLE_BOLD, 0, buf.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			((ConversationListItemViews) view.getTag()).fromView
					.setTypeface(tfBold);
			((ConversationListItemViews) view.getTag()).fromView
					.setTextColor(mContext
							.getResources()
							.getColor(
									com.wt.hiapp.R.color.black));

			subjectTv.setTypeface(tf);
			subjectTv.setTextColor(mContext.getResources().getColor(
					com.wt.hiapp.R.color.black));

			// The conversation row's _ID is used as the message thread id.
			Long contactId = cursor.getLong(cursor
					.getColumnIndex(BaseColumns._ID));

			// Show the most recent message of the thread
			Cursor tempCursor = mContext.getContentResolver().query(
					Imps.Messages.getContentUriByThreadId(contactId), null,
					null, null, "date DESC");

			if (tempCursor.moveToFirst()) {
				String subject = tempCursor.getString(tempCursor
						.getColumnIndex(Imps.Messages.BODY));
				int msgtype = tempCursor.getInt(tempCursor
						.getColumnIndex(Imps.Messages.TYPE));
				check = lastMessageBodyCheck(subject);
				// A sticker code is checked first, then message type 21 for "File Received" and 20
				// for "File Sent". Any other body is shown as text with smileys.
				if (check == 1) {
					subjectTv.setText("Sticker");
				}
				else if (msgtype == 21) {
					subjectTv.setText("File Received");
				} else if (msgtype == 20) {
					subjectTv.setText("File Sent");
				} else {
					int len = subject.length();
					// Bodies of 30 characters or more are cut to their first 30, so a 45-character
					// body shows its first 30.
					if (len != 0 && len >= 30) {
						subject = subject.substring(0, 30);

						SpannableString spannablecontent = new SpannableString(
								subject);
						SmileyParser parser = SmileyParser.getInstance();
						subjectTv.setText(parser
								.addSmileySpans(spannablecontent));

					} else {
						SpannableString spannablecontent = new SpannableString(
								subject);
						SmileyParser parser = SmileyParser.getInstance();
						subjectTv.setText(parser
								.addSmileySpans(spannablecontent));
					}
				}

			}

			tempCursor.close();

		} else {
			buf.setSpan(STYLE_BOLD, 0, buf.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			((ConversationListItemViews) view.getTag()).fromView
					.setTypeface(tfBold);
			((ConversationListItemViews) view.getTag()).fromView
					.setTextColor(mContext
							.getResources()
							.getColor(
									com.wt.hiapp.R.color.black));

			subjectTv.setTypeface(tfBold);
			subjectTv.setTextColor(mContext.getResources().getColor(
					com.wt.hiapp.R.color.ColorPrimary));
			String last_unread_message_temp = last_unread_message;
			check = lastMessageBodyCheck(last_unread_message);
			if (check == 1) {
				subjectTv.setText("Sticker");
			}

			else if (last_unread_message_temp.startsWith("/storage")) {
				subjectTv.setText("File Received");
			}

			else {

				SpannableString spannablecontent = new SpannableString(
						last_unread_message);
				SmileyParser parser = SmileyParser.getInstance();
				subjectTv
						.setText(parser.addSmileySpans(spannablecontent));
			}

		}

		return buf;

	}

	/**
	 * Per-row holder filled in newView and bindView and kept as the view tag.
	 */
	public final static class ConversationListItemViews {
		TextView fromView;
		TextView dateView;
		ImageView quickContactView;
		String from;
		String fromFull;
		int position;
		Long contactId;
		Button btnstatus;
		String to;

		/**
		 * Messages from "SELF" resolve to this device's username; any other sender is returned
		 * as-is.
		 */
		String getRemoteNumber() {
			String remote = from;
			if ("SELF".equals(remote))
				remote = to;
			return remote;
		}
	}

	// Returns 1 if the message body is a sticker code, 0 otherwise
	public int lastMessageBodyCheck(String body) {

		// The list is rebuilt on every call. Only an exact, case-sensitive match of the whole body
		// counts, so a sticker code with extra text returns 0, and a null body also returns 0.
		arrayList = new ArrayList<String>();
		arrayList.add(":-AN");
		arrayList.add(":-BZ");
		arrayList.add(":-BR");
		arrayList.add(":-CR");
		arrayList.add(":-GD");
		arrayList.add(":-FR");
		arrayList.add(":-FG");
		arrayList.add(":-GM");
		arrayList.add(":-GP");
		arrayList.add(":-HO");
		arrayList.add(":-IP");
		arrayList.add(":-jG");
		arrayList.add(":-LO");
		arrayList.add(":-LS");
		arrayList.add(":-22");
		arrayList.add(":-NO");
		arrayList.add(":-NU");
		arrayList.add(":-OM");
		arrayList.add(":-TY");
		arrayList.add(":-SD");
		arrayList.add(":-SN");
		arrayList.add(":-SL");
		arrayList.add(":-TU");
		arrayList.add(":-WT");
		arrayList.add(":-WU");
		arrayList.add(":-YA");
		arrayList.add(":-YL");
		arrayList.add(":-SE");
		arrayList.add(":-CW");
		arrayList.add(":-CP");
		arrayList.add(":-UO");

		if (arrayList.contains(body)) {

			return 1;

		} else
			return 0;

	}

}
