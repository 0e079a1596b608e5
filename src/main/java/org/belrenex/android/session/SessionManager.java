/*
 * Gets a server session for the stored user and caches it in default shared preferences under
 * "syncSession". obtainSession returns the cached value unless asked to invalidate it or it is
 * empty. Otherwise it reads the last stored credentials row, builds a login URL from the user
 * name, hash and device, locale, screen and app-version data, and parses the LoginResponse. On
 * success it saves the session; if the user name fails, it retries with the stored email.
 * fetchProfileEmail and loginWithCredentials build the same URL from the credentials given to them
 * and also save the returned session.
 */
package org.belrenex.android.session;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.provider.UriContract;
import org.belrenex.android.util.Logger;
import org.belrenex.android.service.ContentService;
import org.belrenex.android.service.ServiceException;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.service.parser.LoginResponse;

public class SessionManager {

	/**
	 * Only obtainSession locks on this, so its logins run one at a time; the other public methods
	 * do not take it.
	 */
	private static final int[] LOCK = new int[1];
	
	public static String obtainSession(Context context, boolean invalidate) throws ServiceException {
		synchronized (LOCK) {
			String session = null;
			// With invalidate set, the cached value is skipped but not removed, so if both logins
			// fail it stays in preferences while null is returned.
			if (!invalidate) {
				session = loadSession(context);
				// loadSession returns "" when nothing is stored, so an empty string also leads to
				// a fresh login.
				if (session != null && session.length() > 0) {
					return session;
				}
			}
			List<String> userData = readStoredCredentials(context);
			// With no credentials row, the caller gets a NullPointerException, not a
			// ServiceException.
			if (userData == null) {
				throw new NullPointerException("Can't get userId and user password from DB!");
			}
			String loginURL = buildLoginUrl(context, userData.get(0), userData.get(1));
			Logger.debug("sending login request");
			LoginResponse loginResp = requestLogin(context, loginURL);
			// Operation code 0 marks a successful login; a null or nonzero response moves on to
			// the email attempt.
			if (loginResp != null && loginResp.getOperationCode() == 0) {
				session = loginResp.getSession();
				saveSession(context, session);
			} else { // try login with email username
				Logger.debug("login with email username.");
				loginURL = buildLoginUrl(context, userData.get(2), userData.get(1));
				Logger.debug("sending login request");
				loginResp = requestLogin(context, loginURL);
				if (loginResp != null && loginResp.getOperationCode() == 0) {
					session = loginResp.getSession();
					saveSession(context, session);
					VocabRepository.updateUserNameByEmail(userData.get(2));
				}
			}
			// Null when both attempts fail.
			return session;
		}
	}
	
	private static LoginResponse requestLogin(Context context, String loginURL) throws ServiceException {
		// A ServiceException from the fetch or the parse propagates to obtainSession's caller.
		return BindingParser.parse(ContentService.fetch(loginURL, context), LoginResponse.class);
	}

	private static String buildLoginUrl(Context context, String userName, String userHash) {
		String androidVersion = android.os.Build.VERSION.RELEASE;
		String deviceName = android.os.Build.DEVICE;
		// Keeps the first two characters of the default locale, e.g. "en_US" becomes "en".
		String language = Locale.getDefault().toString().substring(0, 2);
		String udid = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Integer dpWidth = display.getWidth();
		Integer dpHeight = display.getHeight();
		// Stays "0" when the package lookup fails.
		String appVersion = "0";
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			Logger.debug("Cannot load Version!");
		}
		// The argument order has to match the placeholders in the login_service string resource.
		return context.getString(R.string.login_service,
				context.getString(R.string.app_id),
				appVersion,
				userName,        //user name or email
				userHash,
				androidVersion,
				deviceName,
				language,
				udid,
				dpWidth,
				dpHeight);
	}

	/**
	 * Returns null if the fetch throws, "error:" plus the exception message if parsing throws, and
	 * otherwise the profile email. The session is saved whatever operation code came back.
	 */
	public static String fetchProfileEmail(String userName, String userHash, Context context) {
		String email = null;
		String androidVersion = android.os.Build.VERSION.RELEASE;
		String deviceName = android.os.Build.DEVICE;
		String language = Locale.getDefault().toString().substring(0, 2);
		String appVersion = "0";
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			Logger.debug("Cannot load Version!");
		}
		String udid = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Integer dpWidth = display.getWidth();
		Integer dpHeight = display.getHeight();
		String loginURL = context.getString(R.string.login_service, context.getString(R.string.app_id), appVersion, userName, userHash, androidVersion,
				deviceName, language, udid, dpWidth, dpHeight);
		InputStream in = null;
		try {
			in = ContentService.fetch(loginURL, context);
			Logger.info("response received from server");
		} catch (Exception e) {
			return email;
		}
		LoginResponse response;
		try {
			response = BindingParser.parse(in, LoginResponse.class);
			Logger.info("response is parsed with code: " + response.getOperationCode());
		} catch (Exception e) {
			return "error:" + e.getMessage();
		}
		email = response.getProfile().getEmail();
		saveSession(context, response.getSession());
		return email;
	}

	/**
	 * Returns null if the fetch fails, or if parsing fails with anything but a ServiceException. A
	 * ServiceException gives a new LoginResponse that carries only its error code and saves no
	 * session. A parsed response has its session saved whatever its operation code.
	 */
	public static LoginResponse loginWithCredentials(Context context, String userName, String userHash) {
		String androidVersion = android.os.Build.VERSION.RELEASE;
		String deviceName = android.os.Build.DEVICE;
		String language = Locale.getDefault().toString().substring(0, 2);
		String appVersion = "0";
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			Logger.debug("Cannot load Version!");
		}
		String udid = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Integer dpWidth = display.getWidth();
		Integer dpHeight = display.getHeight();
		String loginURL = context.getString(R.string.login_service, context.getString(R.string.app_id), appVersion, userName, userHash, androidVersion,
				deviceName, language, udid, dpWidth, dpHeight);
		InputStream in = null;
		LoginResponse response = null;
		try {
			in = ContentService.fetch(loginURL, context);
			Logger.info("response received from server");
		} catch (Exception e) {
			return response;
		}
		try {
			response = BindingParser.parse(in, LoginResponse.class);
			Logger.info("response is parsed with code: " + response.getOperationCode());
		} catch (Exception e) {
			if (e instanceof ServiceException) {
				Integer opCode = ((ServiceException)e).getErrorCode();
				response = new LoginResponse();
				response.setOperationCode(opCode);
			}
			return response;
		}
		saveSession(context, response.getSession());
		return response;
	}

	/**
	 * Uses the last row of the credentials table, returned as user id, password and email in that
	 * order, or null when the table is empty. The cursor is closed on every path.
	 */
	private static List<String> readStoredCredentials(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(UriContract.UserCredentialsUri.CONTENT_URI, null, null, null, null);
		try {
			if (cursor.moveToLast()) {
				List<String> data = new ArrayList<String>();
				data.add(cursor.getString(1)); // userid at index 1
				data.add(cursor.getString(2)); // password at index 2
				data.add(cursor.getString(3)); // email at index 3
				return data;
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * With the key removed, loadSession returns "" and the next obtainSession logs in again.
	 */
	public static void invalidateSession(Context context) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
		Logger.debug("Invalidating old Session");
		ed.remove("syncSession");
		ed.commit();
	}
	
	private static String loadSession(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("syncSession", "");	
	}
	
	/**
	 * commit writes synchronously, so the next loadSession sees the new value.
	 */
	private static void saveSession(Context context, String session) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
		Logger.debug("Updating session");
		ed.putString("syncSession", session);
		ed.commit();
	}

}
