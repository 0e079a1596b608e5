/*
 * Shows the terms screen; accepting them either creates a new account or activates an existing
 * one, and declining deletes the stored credentials. The Intent's "vocab_bundle" extra sets the
 * dictionary id and the register-later and login flags, which choose the path in
 * proceedAfterTerms(). Network work runs in AsyncTasks. CreateAccountTask saves the new user and
 * starts ProfileSetTask, which in turn starts ActivationTask. ActivationTask then syncs, calls
 * onActivationFinished() and opens the Reader as a first start. Accept and decline are both logged
 * to Flurry and Google Analytics.
 */
package org.belrenex.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.activity.reader.Reader;
import org.belrenex.android.model.User;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.session.SessionManager;
import org.belrenex.android.service.ServiceException;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.PopupDialogs;
import org.belrenex.android.util.profile.BaseProfileTask;
import org.belrenex.android.preference.Preferences;
import org.belrenex.android.service.parser.ActivationResponse;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.service.parser.CreateAccountResponse;
import org.belrenex.android.service.parser.ProfileSetResponse;

public class TermsActivity extends InAppBillingActivity {

	/**
	 * Generated by createAccount() and read again in CreateAccountTask.onPostExecute to save the
	 * new user.
	 */
	private String password;
	private String userName;

	/**
	 * With no bundle the id stays "0", which counts as no dictionary and leads to activation
	 * without a profile update.
	 */
	private String dictionaryId = "0";
	private boolean isLogin;
	private boolean isRegisterLater;

	private Button acceptButton;
	private Button acceptBottomButton;

	/**
	 * True between onResume and onPause; a failure popup is shown only while it is true, so none
	 * appears over another screen.
	 */
	private boolean visible;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.terms);
		visible = true;
		Bundle bundle = this.getIntent().getBundleExtra("vocab_bundle");

		if (bundle != null) {
			dictionaryId = bundle.getString("dictionaryId");
			isRegisterLater = bundle.getBoolean("isRegisterLater");
			isLogin = bundle.getBoolean("isLogin");
		}

		context = this;

		acceptButton = (Button) findViewById(R.id.btnAccept);
		acceptBottomButton = (Button) findViewById(R.id.btnAcceptBottom);

		FlurryAgent.logEvent("EULA Screen");

		GoogleAnalyticsTracker.getInstance().trackPageView("EULA Screen");
	}

	protected void onResume() {
		super.onResume();

		visible = true;
	}

	@Override
	public void onPause() {
		super.onPause();

		visible = false;
	}

	/**
	 * Register-later creates a new account, and login activates the existing session. Otherwise
	 * a dictionary id above 0 is stored locally and on the server, and activation follows in
	 * ProfileSetTask; without one, activation starts at once. On every path the terms are marked
	 * accepted before the async tasks finish.
	 */
	private void proceedAfterTerms() {
		if (isRegisterLater) {

			createAccount();

			Preferences.setTermsAccepted(this);

			onTermsAccepted();
		} else {
			// Stays null if the session cannot be obtained, and null is then passed on into the
			// service URLs.
			String sessionId = null;

			try {
				sessionId = SessionManager.obtainSession(
						getApplicationContext(), false);
			} catch (ServiceException e) {
				Logger.error(e.getMessage());
			}

			if (isLogin) {
				activate(sessionId);

				Preferences.setTermsAccepted(this);

				onTermsAccepted();
			} else {
				if (Long.valueOf(dictionaryId) > 0) {
					String login = VocabRepository.getUserByName(null)
							.getName();
					VocabRepository.updateDictionaryId(dictionaryId, login);

					VocabRepository.getUserByName(null);

					new ProfileSetTask(getApplicationContext(), sessionId)
							.execute(getString(R.string.set_profile_service,
									sessionId,
									"dictionaryid",
									dictionaryId));
				} else {
					activate(sessionId);
				}

				Preferences.setTermsAccepted(this);

				onTermsAccepted();
			}
		}
	}

	/**
	 * After the base class handles the profile response, it always goes on to activation with the
	 * session it was built with, whatever the response holds.
	 */
	private class ProfileSetTask extends BaseProfileTask {

		String sessionId;

		public ProfileSetTask(Context context, String sessionId) {
			super(context);

			this.sessionId = sessionId;
		}

		@Override
		protected void onPostExecute(ProfileSetResponse resp) {
			super.onPostExecute(resp);

			activate(sessionId);
		}
	}

	public void onAccept(View v) {
		// Both accept buttons are disabled at once to block repeated taps; CreateAccountTask
		// enables acceptButton again when it finishes.
		acceptButton.setEnabled(false);
		acceptBottomButton.setEnabled(false);

		Map<String, String> args = new HashMap<String, String>();
		args.put("Accept", "");
		FlurryAgent.logEvent("EULA Screen", args);

		GoogleAnalyticsTracker.getInstance().trackEvent("EULA Screen", "Accept", null, 0);

		proceedAfterTerms();
	}

	public void onDecline(View v) {
		Map<String, String> args = new HashMap<String, String>();
		args.put("Decline", "");
		FlurryAgent.logEvent("EULA Screen", args);

		GoogleAnalyticsTracker.getInstance().trackEvent("EULA Screen", "Decline", null, 0);

		// Declining deletes the stored credentials before closing the screen.
		VocabRepository.deleteUserCredentials();

		finish();
	}

	/**
	 * Fills the activation service URL template with the session id and the app key, then runs
	 * ActivationTask.
	 */
	private void activate(String sessionId) {
		String productAc = getString(R.string.app_key);

		new ActivationTask().execute(getString(R.string.activation_service,
				sessionId, productAc));
	}

	/**
	 * Gathers the version name, the ANDROID_ID and a two-letter language code, such as "en" from
	 * "en_US", into the create-account URL; if the version cannot be read it stays "0", and the
	 * email sent is the literal text "null".
	 */
	private void createAccount() {
		String productVersion = "0";
		String email = "null";

		String androidID = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String locale = Locale.getDefault().toString().substring(0, 2);

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			productVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			Logger.debug("Cannot load Version!");
		}

		userName = makeUserName();
		password = makePassword();

		new CreateAccountTask().execute(getString(
				R.string.create_account_service, getString(R.string.app_id),
				productVersion, androidID, email, userName, password, "-",
				locale));
	}

	/**
	 * The current time in milliseconds followed by a fixed suffix, so each call normally gives a
	 * different name.
	 */
	private String makeUserName() {
		return System.currentTimeMillis() + "vocab.android";
	}

	/**
	 * Eight SecureRandom bytes become 16 hex digits; masking with 0xff turns a byte of -1 into
	 * "ff" rather than a sign-extended value.
	 */
	private String makePassword() {
		byte[] bytes = new byte[8];
		new SecureRandom().nextBytes(bytes);

		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}

		return sb.toString();
	}

	/**
	 * Marks the Reader start as the first one through the bundle, and finishes so the back button
	 * does not return to the terms.
	 */
	private void openReader() {
		Intent intent = new Intent(getApplication(), Reader.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isFirstStart", true);
		intent.putExtra("vocab_bundle", bundle);
		startActivity(intent);
		finish();
	}

	private final class CreateAccountTask extends
			AsyncTask<String, Void, CreateAccountResponse> {

		@Override
		protected CreateAccountResponse doInBackground(String... params) {
			CreateAccountResponse response = null;

			InputStream in;
			try {
				// the request url carries credentials, so it is not logged
				Logger.info("url requested");

				in = VocabApplication.getInstance().getDataLoader()
						.get(params[0], getApplication());

				response = BindingParser.parse(in,
						CreateAccountResponse.class);
			} catch (Exception e) {
				Logger.logThrowable(e);
			}

			return response;
		}

		@Override
		protected void onPostExecute(CreateAccountResponse response) {
			acceptButton.setEnabled(true);

			// A null response shows a warning popup, and only while the screen is visible.
			if (response == null) {
				Dialog alert = PopupDialogs.createPopup(context,
						resources.getString(R.string.warning),
						resources.getString(R.string.service_na));

				if (visible & !alert.isShowing()) {
					alert.show();
				}
			} else {
				// Only operation code 0 saves the generated credentials and dictionary id and goes
				// on to the profile update; any other code does nothing more.
				if (response.getOperationCode() == 0) {

					User user = new User();
					user.setName(userName);
					user.setPassword(password);
					user.setEmail("-");
					user.setDictionaryId(dictionaryId);

					VocabRepository.saveUser(user);

					String sessionId = null;

					try {
						sessionId = SessionManager.obtainSession(
								getApplicationContext().getApplicationContext(),
								false);
					} catch (ServiceException e) {
						Logger.error(e.getMessage());
					}

					new ProfileSetTask(getApplicationContext(), sessionId)
							.execute(getString(R.string.set_profile_service,
									sessionId,
									"dictionaryid",
									dictionaryId));
				}
			}
		}
	}

	private final class ActivationTask extends
			AsyncTask<String, Void, ActivationResponse> {

		@Override
		protected ActivationResponse doInBackground(String... params) {
			ActivationResponse response = null;

			// the request url carries the session id, so it is not logged
			Logger.info("url requested");

			InputStream in = null;

			try {
				in = VocabApplication.getInstance().getDataLoader()
						.get(params[0], context);
			} catch (ServiceException e) {
				Logger.logThrowable(e);
			}

			try {

				response = BindingParser.parse(in, ActivationResponse.class);

				if (response == null || response.getOperationCode() != 0) {
					response = null;
				}
			} catch (Exception e) {
				Logger.logThrowable(e);
			}

			return response;
		}

		@Override
		protected void onPostExecute(ActivationResponse response) {
			VocabApplication.getInstance().getSyncManager()
					.sync(null, 36000000L);

			onActivationFinished();

			openReader();
		}
	}
}
