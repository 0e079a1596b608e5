/*
 * Both flags only go from false to true: the setters write true with a blocking commit, and
 * isReminderShown reads false until markReminderShown runs.
 */
package org.belrenex.android.preference;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Flags of the first run kept in the default shared preferences.
 */
public class Preferences {

	/**
	 * These keys are what is stored on the device; renaming one makes the app forget a flag
	 * already set.
	 */
	private static final String TERMS_ACCEPTED = "termsAccepted";
	private static final String REMINDER_SHOWN = "reminderShown";

	public static void setTermsAccepted(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(TERMS_ACCEPTED, true).commit();
	}

	public static boolean isReminderShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(REMINDER_SHOWN, false);
	}

	public static void markReminderShown(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(REMINDER_SHOWN, true).commit();
	}
}
