/*
 * Holds fixed, static answers to questions about this distribution. It covers feature switches for
 * other accounts and providers, the issue list, the first setting screen, messaging, call
 * recording and multiple calls, plus the support contact, user agent, help page and the two login
 * wizard descriptions. Each method returns a constant, so callers may read them in any order, and
 * the private constructor keeps the class from being instantiated.
 */
package com.brimeno.utils;

import com.brimeno.wizards.WizardUtils;
import com.brimeno.wizards.impl.BrimeNoAccount;
import com.brimeno.wizards.impl.BrimeNoAccount_US;
import com.wt.hiapp.R;

import java.util.Locale;

/**
 * Custom distributions rules description.
 * 
 */
public final class CustomDistribution {

	private CustomDistribution() {
		// Nothing to do here since everything is pretty much static there
	}

	public static boolean distributionWantsOtherAccounts() {
		return false;
	}

	public static boolean distributionWantsOtherProviders() {
		return false;
		
	}

	
	public static String getSupportEmail() {
		return "support@company.example";
	}

	public static String getUserAgent() {
		return "Hi";
	}
	
	/**
	 * Both wizards share the same icon, the value 100, an empty Locale array and the true/false
	 * flags; only the id, title and account class differ.
	 */
	public static WizardUtils.WizardInfo getCustomDistributionWizard() {
		return new WizardUtils.WizardInfo("WITRIBE", ("Wi-Tribe Login"),
				R.drawable.ic_ab_app_icon, 100, new Locale[0], true, false,
				BrimeNoAccount.class);
	}
	
	/**
	 * Variant of the wizard above, bound to BrimeNoAccount_US.
	 */
	public static WizardUtils.WizardInfo getCustomDistributionWizard_US() {
		return new WizardUtils.WizardInfo("WITRIBE_US", ("Wi-Tribe_US Login"),
				R.drawable.ic_ab_app_icon, 100, new Locale[0], true, false,
				BrimeNoAccount_US.class);
	}

	public static boolean showIssueList() {
		return true;
	}

	public static String getFaqLink() {
		return "http://code.google.com/p/csipsimple/wiki/FAQ?show=content,nav#Summary";
	}

	public static boolean showFirstSettingScreen() {
		return false;
	}

	public static boolean supportMessaging() {
		return true;
	}

	public static boolean supportCallRecord() {
		return false;
	}

	public static boolean forceNoMultipleCalls() {
		return false;
	}

	

}
