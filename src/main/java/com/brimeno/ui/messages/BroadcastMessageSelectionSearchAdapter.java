/*
 * Searches the device contacts on a background filter thread and shows each match as a row with a
 * checkbox. Checking a row records its number and name in two static lists that Broadcast_menu
 * reads when it sends. Each new search cursor also feeds an AlphabetIndexer, which supplies the
 * fast-scroll sections. convertToString turns a picked row into a SIP contact rewritten by the
 * rules of the account set through setSelectedAccount, so that account should be set before
 * filtering starts.
 */
package com.brimeno.ui.messages;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.provider.CallLog.Calls;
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

public class BroadcastMessageSelectionSearchAdapter extends CursorAdapter implements
		SectionIndexer {
	
	/**
	 * checkedNumbers and checkedNames are parallel lists: the name at index i belongs to the
	 * number at index i. They are static, so every adapter instance and Broadcast_menu share them.
	 * bindView and the checkbox listener read them without a null check, so both must be assigned
	 * before any row binds.
	 */
	public static ArrayList<String> checkedNumbers;
	public static ArrayList<String> checkedNames;
	private final Context mContext;
	/**
	 * Stays -1 until setSelectedAccount is called; convertToString passes it to
	 * Filter.rewritePhoneNumber.
	 */
	private long currentAccId = -1;
	private ContactsAdapter.OnCallLogAction callLogActionListener = null;
	/**
	 * Created on the first search and pointed at each later search cursor. Its sections are a
	 * space followed by A to Z.
	 */
	AlphabetIndexer alphaIndexer;
	/**
	 * Holds only the checkbox of the most recently bound row. The listener gets its row data from
	 * the checkbox tag, not from this field.
	 */
	private CheckBox cbRecepient;
	public BroadcastMessageSelectionSearchAdapter(Context context) {
		// The adapter starts with no cursor and with auto-requery off; rows appear only after a
		// filter query swaps a cursor in.
		super(context, null, false);
		mContext = context;
		
	}
	
	public final void setSelectedAccount(long accId) {
		currentAccId = accId;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.broadcast_select_recepients_list_item, parent, false);
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		
		
		ContactsWrapperCustom.getInstance().bindAutoCompleteView(view, context, cursor);
		findAndCacheViews(view);

		ContactsListItemViews views = (ContactsListItemViews) view.getTag();

		int numberColIndex = cursor.getColumnIndex("data1");
		String number = cursor.getString(numberColIndex);
		
		// The current time stands in as the call date for the PhoneCallDetails built below.
		long date = Calendar.getInstance().getTimeInMillis();

		String cachedNumber = (String) view.getTag(R.id.number);
		if (cachedNumber == null || !cachedNumber.equals(number)) {
			CallerInfo ci = CallerInfo.getCallerInfoFromSipUri(mContext,
					number);
			Uri photoUri = ci.contactContentUri;
			String name = ci.name;
			int numberType = ci.numberType;
			String numberLabel = ci.phoneLabel;
			CharSequence formattedNumber = SipUri.getCanonicalSipContact(
					number, false);

			int[] callTypes = new int[1];
			for (int i = 0; i < callTypes.length; i++) {
				callTypes[i] = Calls.OUTGOING_TYPE;
			}
			int duration = 1000;
			if (TextUtils.isEmpty(name)) {
				new PhoneCallDetails(number, formattedNumber,
						callTypes, date, duration);
			} else {
				new PhoneCallDetails(number, formattedNumber,
						callTypes, date, duration, name, numberType,
						numberLabel, photoUri, null);
			}

			// Carries this row's number and name to the checkbox listener through the checkbox
			// tag. callIds and accId are never set here.
			CallRowInfos cri = new CallRowInfos();
			cri.number = number;
			cri.name = name;

			views.primaryActionView.setVisibility(View.VISIBLE);
			cbRecepient = (CheckBox) view.findViewById(R.id.cbBroadcastRecepientSelect);
			cbRecepient.setTag(cri);
			// The new listener is attached before setChecked below. A recycled checkbox whose
			// state changes therefore fires this listener with this row's tag, not the tag of the
			// row it showed before.
			cbRecepient.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					CallRowInfos cri = (CallRowInfos) buttonView.getTag();
					// The pair is added when either value is missing, and removed at its number's
					// index, so the lists stay aligned.
					if(isChecked && (!checkedNumbers.contains(cri.number) || !checkedNames.contains(cri.name))){
						checkedNumbers.add(cri.number);
						checkedNames.add(cri.name);
					}else if(!isChecked){
						// The number's first index is used for both lists, which keeps them the
						// same length and still paired.
						int i = checkedNumbers.indexOf(cri.number);
						if(i >= 0){
							checkedNumbers.remove(i);
							checkedNames.remove(i);
						}
					}
					
				}
			});
			
			// Both values only have to be present somewhere in the lists, not at the same index.
			// For example, numbers [A] with names [Bob] marks a row for A named Bob as checked.
			if(checkedNumbers.contains(number) && checkedNames.contains(name)){
				cbRecepient.setChecked(true);
			}else{
				cbRecepient.setChecked(false);
			}

			setPhoto(views, ci);
		}
	}
	
	private class CallRowInfos{
		String number;
		String name;
		long[] callIds;
		Long accId;
	}
	
	/**
	 * Loads the contact photo asynchronously and shows the dark placeholder until it arrives, or
	 * when there is no photo.
	 */
	private void setPhoto(ContactsListItemViews views, CallerInfo ci) {
		ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(mContext,
				views.quickContactView, ci,
				R.drawable.ic_contact_picture_holo_dark);

	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor c = ContactsWrapper.getInstance().searchContact(mContext, 
				constraint, false);
		if (alphaIndexer == null) {
			alphaIndexer = new AlphabetIndexer(c, ContactsWrapper.getInstance()
					.getContactIndexableColumnIndex(c), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		} else {
			alphaIndexer.setCursor(c);
		}
		return c;
	}

	public void setOnCallLogActionListener(ContactsAdapter.OnCallLogAction l) {
		callLogActionListener = l;
	}
	
	/**
	 * Wraps the row's views in a ContactsListItemViews holder and stores it as the view tag,
	 * replacing any earlier tag. Click and long click are turned off on the primary action view.
	 */
	private void findAndCacheViews(View view) {
		ContactsListItemViews views = ContactsListItemViews.fromView(view);

		views.primaryActionView.setLongClickable(false);
		views.primaryActionView.setClickable(false);
		
		view.setTag(views);
	}

	@Override
	public final CharSequence convertToString(Cursor cursor) {
		CharSequence contact = ContactsWrapper.getInstance()
				.transformToSipUri(mContext, cursor);
		if (!TextUtils.isEmpty(contact)) {
			String newstr = PhoneNumberUtils.stripSeparators(contact.toString());
			contact = Filter.rewritePhoneNumber(mContext, currentAccId, newstr);
		}
		return contact;
	}
	
	@Override
	public int getPositionForSection(int section) {
		if (alphaIndexer != null) {
			try {
				return alphaIndexer.getPositionForSection(section);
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
		if (alphaIndexer != null) {
			return alphaIndexer.getSections();
		}
		return null;
	}
	
}
