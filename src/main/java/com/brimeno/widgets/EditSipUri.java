/*
 * A text field with an account chooser above it. Typed text is filtered through searchContacts,
 * which keeps only contacts that ContactsWrapper marks as on-net. A picked suggestion fills the
 * field with the contact's number. getValue joins the text and the chosen account into a ToCall: a
 * plain number is stripped of separators and rewritten for the account before becoming a SIP URI.
 */
package com.brimeno.widgets;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brimeno.api.SipProfile;
import com.brimeno.models.Filter;
import com.brimeno.service.SipServiceOtt;
import com.brimeno.utils.contacts.ContactsWrapper;
import com.wt.hiapp.R;

/**
 * A number or SIP address field, suggesting the contacts that use the service, with the account to
 * call from. getValue gives the callee's SIP
 * URI and the account id.
 */
public class EditSipUri extends LinearLayout {
	protected final AutoCompleteTextView textField;
	private final AccountChooserButton accountChooser;

	public EditSipUri(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		accountChooser = new AccountChooserButton(context, null);
		textField = new AutoCompleteTextView(context);
		textField.setHint(R.string.sip_uri_hint);
		textField.setSingleLine();
		textField.setImeOptions(EditorInfo.IME_ACTION_GO);
		addView(accountChooser);
		addView(textField);

		SimpleCursorAdapter suggestions = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_2, null,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		// searchContacts is called for each new constraint the suggestion filter gets.
		suggestions.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				return searchContacts(constraint);
			}
		});
		// A picked suggestion puts the number, or "" when it is null, into the field instead of
		// the display name.
		suggestions.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			@Override
			public CharSequence convertToString(Cursor c) {
				return ContactsWrapper.getInstance().transformToSipUri(getContext(), c);
			}
		});
		textField.setAdapter(suggestions);
	}

	/** The contacts matching the text that use the service, so the account can reach them. */
	protected Cursor searchContacts(CharSequence constraint) {
		// Matches by name or number first, then checks each row's number against the on-net list.
		Cursor all = ContactsWrapper.getInstance().searchContact(getContext(), constraint, false);
		MatrixCursor onNet = new MatrixCursor(all.getColumnNames());
		while (all.moveToNext()) {
			if (ContactsWrapper.getInstance().isContactOnNet(getContext(), all.getString(all.getColumnIndex(Phone.NUMBER)))) {
				Object[] row = new Object[all.getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					// Values are copied as strings, so the result holds only strings, matching the
					// columns of the full search.
					row[i] = all.getString(i);
				}
				onNet.addRow(row);
			}
		}
		// The full cursor is closed here; the caller gets only the filtered copy.
		all.close();
		return onNet;
	}

	public TextView getTextField() {
		return textField;
	}

	public void setShowExternals(boolean showExternals) {
		accountChooser.setShowExternals(showExternals);
	}

	/** The callee and account entered, or null when the field is empty or there is no account. */
	public ToCall getValue() {
		String text = textField.getText().toString().trim();
		SipProfile acc = accountChooser.getSelectedAccount();
		// An empty field or a missing active account yields null, so callers must check before
		// dialing.
		if (TextUtils.isEmpty(text) || acc == null) {
			return null;
		}
		if (!text.contains("@")) {
			// Text without '@' is treated as a phone number: "555-0100" becomes "5550100" before
			// Filter.rewritePhoneNumber applies the account's rules.
			text = Filter.rewritePhoneNumber(getContext(), acc.id, PhoneNumberUtils.stripSeparators(text));
		}
		return new ToCall(acc.id, SipServiceOtt.toSipUri(text, acc));
	}

	public static class ToCall {
		private final Long accountId;
		private final String callee;

		public ToCall(Long accountId, String callee) {
			this.accountId = accountId;
			this.callee = callee;
		}

		public Long getAccountId() {
			return accountId;
		}

		public String getCallee() {
			return callee;
		}
	}
}
