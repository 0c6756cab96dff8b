package com.brimeno.wizards;

import java.util.Locale;

public class WizardUtils {

	/** One account wizard: id, label, icon, sort priority, countries, flags and its BaseImplementation class. */
	public static class WizardInfo {
		public final String id;
		public final String label;
		public final int icon;
		public final int priority;
		public final Locale[] countries;
		public final boolean isGeneric;
		public final boolean isWorld;
		public final Class<?> classObject;

		public WizardInfo(String id, String label, int icon, int priority, Locale[] countries,
				boolean isGeneric, boolean isWorld, Class<?> classObject) {
			this.id = id;
			this.label = label;
			this.icon = icon;
			this.priority = priority;
			this.countries = countries;
			this.isGeneric = isGeneric;
			this.isWorld = isWorld;
			this.classObject = classObject;
		}
	}
}
