/*
 * Lets a user register with an e-mail and password, then sets that e-mail as the account's
 * username. A valid click without a dictionary id runs CreateAccountTask; when it succeeds it
 * starts a session and chains into ProfileSetTask. With a dictionary id the click skips account
 * creation and runs ProfileSetTask on the stored user's name. ProfileSetTask sends the username
 * change and then a separate password change. On success it replaces the stored credentials and
 * shows an activation popup that leads on to the library or to dictionary selection. The email and
 * password fields are written by the click handler and read later by both tasks.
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
import android.widget.EditText;

import java.util.Locale;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.model.User;
import org.belrenex.android.service.ServiceException;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.service.parser.CreateAccountResponse;
import org.belrenex.android.service.parser.ProfileSetResponse;
import org.belrenex.android.session.SessionManager;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.PopupDialogs;
import org.belrenex.android.util.profile.BaseProfileTask;
import org.belrenex.android.util.prefs.PreferenceStore;

public class CreationAccountActivity extends BaseActivity {

	/**
	 * Read from the "vocab_bundle" extra; when present it switches the click to the profile-only
	 * path and makes openNextScreen go to the library.
	 */
	private String dictionaryId;

	/**
	 * Set on each valid click and read later by both tasks when they build requests and store the
	 * user.
	 */
	private String email;
	private String password;
	/**
	 * Holds this activity so the anonymous listener and the inner tasks can pass it where a
	 * Context is needed.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.creation_account);
		context = this;
		resumed = true;

		// A missing bundle leaves dictionaryId null, which selects the account-creation path on
		// click.
		final Bundle bundle = this.getIntent().getBundleExtra("vocab_bundle");
		if (bundle != null) {
			this.dictionaryId = bundle.getString("dictionaryId");
		}

		// Created once and reused, so repeated invalid clicks reshow the same dialog instead of
		// building new ones.
		final Dialog popupMessageInvalidMailText = PopupDialogs.createPopup(
				this, resources.getString(R.string.warning),
				resources.getString(R.string.invalid_mail_text));

		final EditText emailField = (EditText) findViewById(R.id.etAccountEmailField);
		final EditText passwordField = (EditText) findViewById(R.id.etAccountPasswordField);

		Button createAccountBtn = (Button) findViewById(R.id.btnCreateNewAccount);
		createAccountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				email = emailField.getText().toString().trim();
				// Accepts letters, digits, '.', '_' and '-' on both sides of '@', then one or more
				// dots and a lowercase-only ending; a value ending in ".COM" fails because the
				// last part allows only lowercase letters.
				if (!email
						.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.+[a-z]+")) {
					if (!popupMessageInvalidMailText.isShowing()) {
						popupMessageInvalidMailText.show();
					}
				} else {
					password = passwordField.getText().toString().trim();
					// with a dictionary already chosen, the stored user gets the e-mail as username
					if (dictionaryId != null) {
						// If obtaining the session fails, sessionId stays null and still goes into
						// the request URL, and savePassword then skips the password change.
						String sessionId = null;
						try {
							sessionId = SessionManager.obtainSession(context,
									true);
						} catch (ServiceException e) {
							Logger.error(e.getMessage());
						}

						User user = VocabRepository
								.getUserByName(null);
						String username = user.getName();

						// Parameters are the request URL, the current username (stored as the
						// user's name on success) and the session id.
						ProfileSetTask task = new ProfileSetTask();
						task.execute(getString(R.string.set_profile_service,
								sessionId, "username", email), username,
								sessionId);
					} else if (emailField.length() != 0
							&& passwordField.length() != 0) {
						String bookId = "null";
						String androidId = Settings.Secure.getString(
								getContentResolver(), Settings.Secure.ANDROID_ID);
						// Keeps only the language code, e.g. a default locale of "en_US" gives
						// "en".
						String language = Locale.getDefault().toString()
								.substring(0, 2); // 2 character
						String version = "0";
						try {
							PackageInfo pInfo = getPackageManager()
									.getPackageInfo(getPackageName(), 0);
							version = pInfo.versionName;
						} catch (PackageManager.NameNotFoundException e) {
							Logger.debug("Cannot load Version!");
						}
						// Builds a login from the current time, e.g. 1700000000000 ms gives
						// "1700000000000vocab.android"; the e-mail is attached as username
						// afterwards by ProfileSetTask.
						String login = System.currentTimeMillis()
								+ "vocab.android";
						CreateAccountTask task = new CreateAccountTask();
						task.execute(getString(R.string.create_account_service,
								getString(R.string.app_id), version, androidId,
								bookId, login, password, email, language));
						// The progress indicator stays until CreateAccountTask.onPostExecute
						// releases it.
						showLoadingProgress();
					} else {
						Dialog popupEmptyEmailOrPassword = PopupDialogs
								.createPopup(
										context,
										resources.getString(R.string.warning),
										resources.getString(R.string.email_or_password_empty));
						if (resumed & !popupEmptyEmailOrPassword.isShowing()) {
							popupEmptyEmailOrPassword.show();
						}
					}
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private final class CreateAccountTask extends
			AsyncTask<String, Void, CreateAccountResponse> {

		/**
		 * Any exception, from loading or parsing, is logged and becomes a null result, which
		 * onPostExecute reports as service unavailable.
		 */
		@Override
		protected CreateAccountResponse doInBackground(String... params) {
			CreateAccountResponse response = null;
			try {
				// the request URL carries the password, so it is not logged
				Logger.info("sending create account request");
				java.io.InputStream input = VocabApplication.getInstance()
						.getDataLoader().get(params[0], getApplication());
				response = BindingParser.parse(input,
						CreateAccountResponse.class);

			} catch (Exception e) {
				Logger.logThrowable(e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(CreateAccountResponse result) {
			releaseProgress();
			// A response without a profile is handled like a failed request.
			if (result != null && result.getProfile() != null) {

				// The generated login and the typed password go to SessionManager before a session
				// is requested for the ProfileSetTask call.
				SessionManager.fetchProfileEmail(result.getProfile().getLogin(),
						password, context);
				String sessionId = null;
				try {
					sessionId = SessionManager.obtainSession(context, false);
				} catch (ServiceException e) {
					Logger.logThrowable(e);
				}

				// The generated login is passed as the name to store, and the e-mail as the new
				// username sent to the server.
				new ProfileSetTask().execute(getString(
						R.string.set_profile_service, sessionId, "username",
						email), result.getProfile().getLogin(), sessionId);

			} else {
				Dialog popupMessageServiceUnavailable = PopupDialogs
						.createPopup(context, resources.getString(R.string.warning),
								resources.getString(R.string.service_na));
				if (resumed & !popupMessageServiceUnavailable.isShowing()) {
					popupMessageServiceUnavailable.show();
				}
			}
		}
	}

	/**
	 * With a known dictionary the library opens, otherwise dictionary selection; both paths finish
	 * this activity.
	 */
	private void openNextScreen() {
		if (dictionaryId != null) {
			openMyLibrary();
		} else {
			openSelectDictionary();
		}
	}

	private void openSelectDictionary() {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(getApplication(),
				SelectDictionaryActivity.class);
		intent.putExtra("vocab_bundle", bundle);
		startActivity(intent);
		finish();
	}

	private void openMyLibrary() {
		startActivity(new Intent(getApplication(), MyLibraryActivity.class));
		finish();
	}

	private final class ProfileSetTask extends
			AsyncTask<String, Void, ProfileSetResponse> {

		/**
		 * Taken from the second execute parameter and saved as the user's name on success.
		 */
		private String userName;

		@Override
		protected ProfileSetResponse doInBackground(String... params) {
			// the request URL carries the session id, so it is not logged
			Logger.info("sending profile set request");
			userName = params[1];
			String sessionId = params[2];
			ProfileSetResponse response = null;
			try {
				java.io.InputStream input = VocabApplication.getInstance()
						.getDataLoader().get(params[0], context);
				response = BindingParser.parse(input,
						ProfileSetResponse.class);
				// A missing response or any non-zero code yields null, so non-zero codes reach
				// onPostExecute only through a ServiceException's error code.
				if (response == null
						|| response.getOperationCode().intValue() != 0) {
					return null;
				}
			} catch (ServiceException e) {
				// The exception becomes a response carrying its error code, which onPostExecute
				// maps to a popup.
				response = new ProfileSetResponse();
				response.setOperationCode(e.getErrorCode());
				return response;
			}

			// Reached only after a zero operation code, so the password change is sent only after
			// the username change succeeded.
			savePassword(sessionId);
			return response;
		}

		private void savePassword(String sessionId) {

			// Sent as a separate BaseProfileTask and skipped when there is no session or password.
			if (sessionId != null && password != null) {
				BaseProfileTask profileTask = new BaseProfileTask(
						getApplicationContext());
				profileTask.execute(getString(R.string.set_profile_service,
						sessionId, "password", password));
			}

		}

		@Override
		protected void onPostExecute(ProfileSetResponse result) {
			// a failure without an operation code (no network, no answer) gets the same popup
			if (result == null || result.getOperationCode() == null) {
				Dialog popupMessageServiceUnavailable = PopupDialogs
						.createPopup(context, resources.getString(R.string.warning),
								resources.getString(R.string.service_na));
				if (resumed & !popupMessageServiceUnavailable.isShowing()) {
					popupMessageServiceUnavailable.show();
				}
				return;
			}
			int operationCode = result.getOperationCode();
			// Codes 1004 and 1005 both show the username-occupied popup; any other non-zero code
			// shows service unavailable.
			if (operationCode == 1005
					| operationCode == 1004) {
				Dialog popupMessageEmailExists = PopupDialogs.createPopup(
						context, resources.getString(R.string.warning),
						resources.getString(R.string.user_username_occupied));
				if (resumed & !popupMessageEmailExists.isShowing()) {
					popupMessageEmailExists.show();
				}
			} else if (result.getOperationCode().intValue() != 0) {
				Dialog popupMessageServiceUnavailable = PopupDialogs
						.createPopup(context, resources.getString(R.string.warning),
								resources.getString(R.string.service_na));
				if (resumed & !popupMessageServiceUnavailable.isShowing()) {
					popupMessageServiceUnavailable.show();
				}

			} else if (result.getOperationCode().intValue() == 0) {
				// profile was set: store the account and show the activation popup
				User user = new User();
				user.setEmail(email);
				user.setPassword(password);
				user.setName(userName);
				if (dictionaryId != null) {
					user.setDictionaryId(dictionaryId);
				}
				// Old credentials are deleted before the new user is saved, then a fresh session
				// is requested; a failure there is only logged and the popup still appears.
				VocabRepository.deleteUserCredentials();
				VocabRepository.saveUser(user);
				try {
					SessionManager.obtainSession(context, false);
				} catch (ServiceException e) {
					Logger.error(e.getMessage());
				}
				PreferenceStore.setAccountCreationTime(context, System.currentTimeMillis());
				// The resource is in seconds and shown in whole hours by integer division, e.g.
				// 86400 gives 24 and 5400 gives 1.
				long timeoutSeconds = Long.parseLong(getString(R.string.login_account_confirm_timeout_seconds));
				// The popup's button and the back key on the supplied dialog both call
				// openNextScreen, so leaving the activation popup either way moves on.
				Dialog popupMessageAboutActivation = PopupDialogs.fillPopup(context, 
				          resources.getString(R.string.email_help_popup_title), resources.getString(R.string.activation_message_popup,""+timeoutSeconds/(3600)), 
				          new View.OnClickListener() {
				            @Override
				            public void onClick(View v) {
				              openNextScreen();
				            }
				          },
				          new Dialog(context,R.style.PopupDialogTheme) {
				            @Override
				            public void onBackPressed() {
				              openNextScreen();
				            }
				          },true);
				if (resumed & !popupMessageAboutActivation.isShowing()) {
				  popupMessageAboutActivation.show();
				}
			}
		}
	}

}
