package com.brimeno.wizards;

import java.util.Locale;

public class WizardUtils {

	/** One account wizard: its id and BaseImplementation class (label, icon, priority, countries and flags go unused). */
	public static class WizardInfo {
		public final String id;
		public final Class<?> classObject;

		public WizardInfo(String id, String label, int icon, int priority, Locale[] countries,
				boolean isGeneric, boolean isWorld, Class<?> classObject) {
			this.id = id;
			this.classObject = classObject;
		}
	}
}
