package org.belrenex.android.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Account state kept in the default shared preferences: when an account was created here, and
 * whether its e-mail was confirmed by a login with it.
 */
public class PreferenceStore {

	private static final String ACCOUNT_CREATION_TIME = "accountCreationTime";
	private static final String EMAIL_VERIFIED = "emailVerified";

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void setAccountCreationTime(Context context, long timeMillis) {
		prefs(context).edit().putLong(ACCOUNT_CREATION_TIME, timeMillis).commit();
	}

	/**
	 * 0 when no account was created here, so there is no confirmation to wait for.
	 */
	public static long getSecondsSinceAccountCreation(Context context) {
		long now = System.currentTimeMillis();
		return (now - prefs(context).getLong(ACCOUNT_CREATION_TIME, now)) / 1000;
	}

	public static void markEmailVerified(Context context) {
		prefs(context).edit().putBoolean(EMAIL_VERIFIED, true).commit();
	}

	public static void markEmailUnverified(Context context) {
		prefs(context).edit().putBoolean(EMAIL_VERIFIED, false).commit();
	}

	/**
	 * True unless an account was created on this device: a login or a register-later account has
	 * no e-mail waiting for confirmation.
	 */
	public static boolean isLoggedIn(Context context) {
		return !prefs(context).contains(ACCOUNT_CREATION_TIME);
	}

	/**
	 * True once a login with the e-mail worked and the user name became the e-mail.
	 */
	public static boolean isUsernameSet(Context context) {
		return prefs(context).getBoolean(EMAIL_VERIFIED, false);
	}
}
