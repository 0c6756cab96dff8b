/*
 * Abstract base of an account wizard, hosted by a BasePrefsWizard that passes itself in through
 * setParent. The summary helpers look a field up on the host's preference screen and show its
 * text, or the subclass's getDefaultFieldSummary text when the field is empty. setParent must come
 * before any helper, because each one reaches the host through parent.
 */
package com.brimeno.wizards.impl;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.TextUtils;

import com.brimeno.api.SipProfile;
import com.brimeno.utils.PreferencesWrapper;
import com.brimeno.wizards.BasePrefsWizard;
import com.wt.hiapp.R;

/**
 * Base of the account wizards; BasePrefsWizard hosts one over its preference screen.
 */
public abstract class BaseImplementation {
	/**
	 * Null until setParent is called; findPreference, and so every summary helper and checkField,
	 * dereferences it.
	 */
	protected BasePrefsWizard parent;

	public void setParent(BasePrefsWizard parent) {
		this.parent = parent;
	}

	public abstract int getBasePreferenceResource();

	public abstract void fillLayout(SipProfile account);

	public abstract void updateDescriptions();

	public abstract String getDefaultFieldSummary(String fieldName);

	public abstract boolean canSave();

	public abstract SipProfile buildAccount(SipProfile account, PreferencesWrapper prefs);

	public abstract boolean needRestart();

	/** Hook for the default SIP settings of the wizard; the wizards add their codec priorities. */
	public void setDefaultParams(PreferencesWrapper prefs) {
	}

	@SuppressWarnings("deprecation")
	protected Preference findPreference(String key) {
		return parent.findPreference(key);
	}

	protected void setStringFieldSummary(String fieldName) {
		// The cast means fieldName must name an EditTextPreference, or a ClassCastException
		// follows.
		EditTextPreference pref = (EditTextPreference) findPreference(fieldName);
		pref.setSummary(isEmpty(pref) ? getDefaultFieldSummary(fieldName) : pref.getText());
	}

	protected void setPasswordFieldSummary(String fieldName) {
		EditTextPreference pref = (EditTextPreference) findPreference(fieldName);
		// Each character of the text becomes a star, so the summary shows only the length: "pass"
		// shows as "****".
		pref.setSummary(isEmpty(pref) ? getDefaultFieldSummary(fieldName) : pref.getText().replaceAll(".", "*"));
	}

	/** Marks the field as required when isInvalid; returns whether it is valid. */
	protected boolean checkField(EditTextPreference field, boolean isInvalid) {
		// Only an invalid field's summary changes; a valid field keeps whatever summary it had.
		if (isInvalid) {
			field.setSummary(parent.getString(R.string.sip_wizard_field_required));
		}
		return !isInvalid;
	}

	protected boolean isEmpty(EditTextPreference field) {
		return TextUtils.isEmpty(field.getText());
	}

	protected String getText(EditTextPreference field) {
		// Null text becomes "", so callers can compare or trim without a null check.
		return field.getText() == null ? "" : field.getText();
	}
}
