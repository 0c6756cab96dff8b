/*
 * Picks the US or default distribution wizard from the stored server id and creates it
 * reflectively. The wizard's preference screen is filled from the first active SIP account, or
 * from the app's stored username and password when there is none. Any preference change refreshes
 * the summaries. Save, once the wizard accepts the fields, builds the account, applies default
 * params, stores it and starts SipServiceOtt.
 */
package com.brimeno.wizards;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Toast;

import com.brimeno.api.SipConfigManager;
import com.brimeno.api.SipProfile;
import com.brimeno.service.SipServiceOtt;
import com.brimeno.utils.CustomDistribution;
import com.brimeno.utils.PreferencesWrapper;
import com.brimeno.wizards.impl.BaseImplementation;
import com.wt.hiapp.R;

import java.util.List;

/**
 * Hosts the account wizard of the user's server over its preference screen, then saves the SIP
 * account in SipServiceOtt's table and has the service register it.
 */
@SuppressWarnings("deprecation")
public class BasePrefsWizard extends PreferenceActivity {
	private BaseImplementation wizard;
	private SipProfile account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferencesWrapper prefs = new PreferencesWrapper(this);
		WizardUtils.WizardInfo info = prefs.isUSServerUser()
				? CustomDistribution.getCustomDistributionWizard_US()
				: CustomDistribution.getCustomDistributionWizard();
		try {
			// The wizard class needs a public no-argument constructor; any failure stops the
			// activity with an IllegalStateException naming the wizard id.
			wizard = (BaseImplementation) info.classObject.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create wizard " + info.id, e);
		}
		wizard.setParent(this);
		setContentView(R.layout.sip_wizard);
		addPreferencesFromResource(wizard.getBasePreferenceResource());

		// Edit the existing account, or start a new one from the user's app credentials.
		List<SipProfile> accounts = SipServiceOtt.getActiveAccounts(this);
		if (accounts.isEmpty()) {
			// With no active account, a new profile is seeded from the app login: username and
			// password go into username and data.
			account = new SipProfile();
			account.username = SipConfigManager.getPreferenceStringValue(this, "username");
			account.data = SipConfigManager.getPreferenceStringValue(this, "password");
		} else {
			account = accounts.get(0);
		}
		wizard.fillLayout(account);
		wizard.updateDescriptions();

		PreferenceScreen screen = getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			screen.getPreference(i).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The new text is set after this returns, so refresh the summaries then.
					getListView().post(new Runnable() {
						@Override
						public void run() {
							wizard.updateDescriptions();
						}
					});
					return true;
				}
			});
		}
		findViewById(R.id.sip_wizard_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndFinish();
			}
		});
	}

	private void saveAndFinish() {
		if (!wizard.canSave()) {
			Toast.makeText(this, R.string.sip_wizard_fill_fields, Toast.LENGTH_SHORT).show();
			return;
		}
		PreferencesWrapper prefs = new PreferencesWrapper(this);
		// The account is built before it is saved; the service is started afterwards so it works
		// with the stored account.
		account = wizard.buildAccount(account, prefs);
		wizard.setDefaultParams(prefs);
		SipServiceOtt.saveAccount(this, account);
		startService(new Intent(this, SipServiceOtt.class));
		setResult(RESULT_OK);
		finish();
	}
}
