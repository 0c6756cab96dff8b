/*
 * Uses every contact whose name or number contains the text as a suggestion, without the on-net
 * filter of its parent class.
 */
package com.brimeno.widgets;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;

import com.brimeno.utils.contacts.ContactsWrapper;

/**
 * EditSipUri that suggests all the phone's contacts.
 */
public class EditSipUriAllContacts extends EditSipUri {

	public EditSipUriAllContacts(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Cursor searchContacts(CharSequence constraint) {
		return ContactsWrapper.getInstance().searchContact(getContext(), constraint, false);
	}
}
