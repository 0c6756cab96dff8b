/*
 * Binds contact search results to rows, each with a checkbox, a photo and the shared auto-complete
 * fields. It also supplies alphabetical sections for fast scrolling. runQueryOnBackgroundThread
 * fetches a cursor for each query and points the AlphabetIndexer at it. bindView tags each
 * checkbox with its row's number and name. Checking a box appends the pair to the static parallel
 * lists checkedNumbers and checkedNames, and unchecking removes it. GroupChatMenuListAdapter reads
 * and edits these lists. convertToString turns a chosen row into a rewritten SIP number for the
 * selected account.
 */
package com.brimeno.ui.messages;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.CursorAdapter;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SectionIndexer;

import com.brimeno.api.SipUri;
import com.brimeno.models.CallerInfo;
import com.brimeno.models.Filter;
import com.brimeno.ui.contacts.ContactsAdapter;
import com.brimeno.ui.contacts.ContactsListItemViews;
import com.brimeno.ui.contacts.PhoneCallDetails;
import com.brimeno.utils.ContactsAsyncHelper;
import com.brimeno.utils.contacts.ContactsWrapper;
import com.brimeno.utils.contacts.ContactsWrapperCustom;
import com.wt.hiapp.R;

import java.util.ArrayList;
import java.util.Calendar;

public class GroupChatSelectionSearchAdapter extends CursorAdapter implements
		SectionIndexer {

	/**
	 * Parallel static lists: the name at index i belongs to the number at index i. Both are shared
	 * across adapters and must exist before any row binds or any checkbox changes.
	 */
	public static ArrayList<String> checkedNumbers;
	public static ArrayList<String> checkedNames;

	private final Context mContext;
	AlphabetIndexer alphaIndexer;

	// The account selected in the account list
	private long currentAccId = -1;

	private ContactsAdapter.OnCallLogAction callLogActionListener = null;

	public GroupChatSelectionSearchAdapter(Context context) {
		// The adapter starts with no cursor and without auto-requery, so rows appear only once a
		// query cursor is supplied.
		super(context, null, false);
		mContext = context;
	}

	/**
	 * The account id is used by convertToString when rewriting numbers; it stays -1 until set.
	 */
	public final void setSelectedAccount(long accId) {
		currentAccId = accId;
	}

	public View newView(Context context, Cursor cur, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(
				R.layout.groupchat_select_recepients_list_item, parent, false);

		return view;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cur) {
		// The shared auto-complete fields are bound first; the checkbox and photo work below
		// builds on them.
		ContactsWrapperCustom.getInstance().bindAutoCompleteView(view, context,
				cur);

		findAndCacheViews(view);
		ContactsListItemViews views = (ContactsListItemViews) view.getTag();

		int numberColIndex = cur.getColumnIndex(Phone.NUMBER);
		String number = cur.getString(numberColIndex);

		long date = Calendar.getInstance().getTimeInMillis();

		// Skip binding when the row is already tagged with this number

		String cachedNumber = (String) view.getTag(R.id.number);
		if (cachedNumber == null || !cachedNumber.equals(number)) {

			CallerInfo info = CallerInfo.getCallerInfoFromSipUri(mContext,
					number);
			Uri lookupUri = info.contactContentUri;

			String name = info.name;

			int ntype = info.numberType;
			String label = info.phoneLabel;

			CharSequence canonicalNumber = SipUri.getCanonicalSipContact(number,
					false);

			// PhoneCallDetails gets one outgoing call type and the current time, plus the contact
			// fields when a name is known.
			int[] callTypes = new int[1];
			for (int i = 0; i < callTypes.length; ++i) {
				callTypes[i] = Calls.OUTGOING_TYPE;
			}
			PhoneCallDetails details = null;
			if (TextUtils.isEmpty(name)) {
				details = new PhoneCallDetails(number, canonicalNumber,
						callTypes, date, 1000);
			} else {
				details = new PhoneCallDetails(number, canonicalNumber,
						callTypes, date, 1000, name, ntype, label, lookupUri,
						null);
			}

			// The checkbox carries this row's number and name as its tag, so the listener acts on
			// the contact bound last even when the view is recycled.
			CallRowInfos cri = new CallRowInfos();
			cri.number = number;
			cri.name = name;
			views.primaryActionView.setVisibility(View.VISIBLE);
				
			cbRecepient = (CheckBox) view
					.findViewById(R.id.cbBroadcastRecepientSelect);
			cbRecepient.setTag(cri);
			// The listener is attached before setChecked runs below, so any state change made
			// there also runs it.
			cbRecepient
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							CallRowInfos cri = (CallRowInfos) buttonView
									.getTag();
							if (isChecked) {

								// A pair is appended unless both the number and the name already
								// appear, each checked anywhere in its list and not at a matching
								// index.
								if (!checkedNumbers.contains(cri.number)
										|| !checkedNames.contains(cri.name)) {
									checkedNumbers.add(cri.number);
									checkedNames.add(cri.name);
								}

							} else if (!isChecked) {
								// The pair is dropped at its number's index, so the lists stay
								// aligned; a row whose number is not listed removes nothing.
								int i = checkedNumbers.indexOf(cri.number);
								if (i >= 0) {
									checkedNumbers.remove(i);
									checkedNames.remove(i);
								}

							}

						}
					});

			// A row shows as checked when its number and its name each appear anywhere in the
			// lists, for example the number at index 0 and the name at index 1.
			if (checkedNumbers.contains(number)
					&& checkedNames.contains(name)) {
				cbRecepient.setChecked(true);
			} else {
				cbRecepient.setChecked(false);
			}
		
			setPhoto(views, info);

		}
	}
	
	private CheckBox cbRecepient;

	private void setPhoto(ContactsListItemViews views, CallerInfo ci) {
		ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(mContext,
				views.quickContactView, ci,
				R.drawable.ic_contact_picture_holo_dark);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// Runs off the UI thread for each new query; the indexer is created on the first cursor
		// and then only switched to each new one.
		Cursor c = ContactsWrapper.getInstance().searchContact(mContext, constraint,
				false);

		if (alphaIndexer == null) {
			// Each character of the string is one section: section 0 is the space, 1 is A and 26
			// is Z.
			alphaIndexer = new AlphabetIndexer(c, ContactsWrapper.getInstance()
					.getContactIndexableColumnIndex(c),
					" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		} else
			alphaIndexer.setCursor(c);
		return c;
	}

	public void setOnCallLogActionListener(ContactsAdapter.OnCallLogAction l) {
		callLogActionListener = l;
	}

	private void findAndCacheViews(View view) {
		// Get the views to bind to
		ContactsListItemViews views = ContactsListItemViews.fromView(view);
		views.primaryActionView.setLongClickable(false);
		views.primaryActionView.setClickable(false);
	
		
		view.setTag(views);
		}

	@Override
	public final CharSequence convertToString(Cursor cursor) {

		// A number such as "+1 555-0100" becomes "+15550100" before the account rewrite; an empty
		// result is returned unchanged.
		CharSequence res = ContactsWrapper.getInstance().transformToSipUri(
				mContext, cursor);
		if (!TextUtils.isEmpty(res)) {
			String stripNbr = PhoneNumberUtils.stripSeparators(res.toString());
			res = Filter.rewritePhoneNumber(mContext, currentAccId, stripNbr);
		}

		return res;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Without an indexer, or when the cursor throws CursorIndexOutOfBoundsException, position
		// 0 is returned; getSectionForPosition falls back to section 0 in the same way.
		if (alphaIndexer != null) {
			try {
				return alphaIndexer.getPositionForSection(sectionIndex);
			} catch (CursorIndexOutOfBoundsException e) {
			}
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (alphaIndexer != null) {
			try {
				return alphaIndexer.getSectionForPosition(position);
			} catch (CursorIndexOutOfBoundsException e) {
			}
		}
		return 0;
	}

	@Override
	public Object[] getSections() {
		// There are no sections until the first query has created the indexer.
		return alphaIndexer != null ? alphaIndexer.getSections() : null;
	}

	/**
	 * Tag object for a row's checkbox; only number and name are filled in by bindView.
	 */
	private class CallRowInfos {
		Long accId;
		long[] callIds;
		String number;
		String name;

	}
}
