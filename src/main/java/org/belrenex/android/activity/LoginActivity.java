/*
 * Collects an email and password, validates them, and runs two background tasks: a login and a
 * password-recovery request. The login button trims both fields and warns if either is empty;
 * otherwise it checks the email with a regex and starts LoginTask. On operation code 0, LoginTask
 * syncs, saves the user and opens TermsActivity with the dictionary id, then finishes this screen.
 * The forgotten-password link builds a recovery URL from string resources and runs RecoveryTask,
 * disabling the link until a result arrives. Every popup is shown only while the inherited resumed
 * flag is set.
 */
package org.belrenex.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.model.User;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.PopupDialogs;
import org.belrenex.android.service.parser.LoginResponse;
import org.belrenex.android.session.SessionManager;

/**
 * Represents an activity used for user login
 */
public class LoginActivity extends BaseActivity
{
	// activity context
	private Context context;

	// login field
	private EditText emailField;
	/**
	 * Set by the login click handler before LoginTask starts; LoginTask.onPostExecute reads them
	 * back to build the saved User.
	 */
	private String email;
	private String password;

	private TextView forgotPasswordView;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// set activity layout
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		this.context = this;

		// find controls on screen
		this.emailField = (EditText) findViewById(R.id.etLoginField);
		// Kept as a final local so the anonymous click listener below can capture it.
		final EditText passwordField = (EditText) findViewById(R.id.etPasswordField);		
		// on click req to server
		this.forgotPasswordView = (TextView) findViewById(R.id.tvForgottenPassword);
		
		this.forgotPasswordView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				LoginActivity.this.requestPasswordRecovery();
			}
		});

		Button loginBtn = (Button) findViewById(R.id.btnLogIn);
		loginBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				LoginActivity.this.password = passwordField.getText().toString().trim();
				LoginActivity.this.email = LoginActivity.this.emailField.getText().toString().trim();
				
				// Both values are already trimmed, so input of only spaces counts as empty and no
				// task is started.
				if (LoginActivity.this.email.length() == 0 || LoginActivity.this.password.length()==0)
				{
					final Dialog popupEmptyEmailOrPassword = PopupDialogs.createPopup(LoginActivity.this.context, LoginActivity.this.resources.getString(R.string.warning), LoginActivity.this.resources.getString(R.string.email_or_password_empty));
					if(LoginActivity.this.resumed & !popupEmptyEmailOrPassword.isShowing())
						popupEmptyEmailOrPassword.show();						
				}
				else
				{
					// No else branch is needed because isValidEmail shows its own warning popup
					// when it returns false.
					if(isValidEmail(email))
							LoginActivity.this.new LoginTask().execute(email,password);						
				}
			}
		});

	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Check if email(text input) is valid
	 * @param email String
	 * @return true if is valid / false if not valid
	 */
	private boolean isValidEmail(String email)
	{
		final Dialog popupMessageInvalidMailText = PopupDialogs.createPopup(this, this.resources.getString(R.string.warning), this.resources.getString(R.string.invalid_mail_text));
		if (email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.+[a-z]+"))
		{
			return true;
		}
		else
		{
			if(this.resumed & !popupMessageInvalidMailText.isShowing())
			popupMessageInvalidMailText.show();
			return false;
		}
	}
	
	/**
	 * Check if email exist in db on server
	 */
	private void requestPasswordRecovery() {
		try {
			// Reads the email field directly rather than the cached email field, so it works
			// before any login attempt.
			String email = this.emailField.getText().toString().trim();
			if (isValidEmail(email)) {
				StringBuilder request = new StringBuilder();
				request.append(getString(R.string.http_scheme)).append("://")
						.append(getString(R.string.http_host)).append(":")
						.append(getString(R.string.http_port))
						.append(getString(R.string.recovery_info_request, email));
				// Disabled so repeated taps cannot start parallel requests;
				// RecoveryTask.onPostExecute enables it again.
				this.forgotPasswordView.setClickable(false);
				new RecoveryTask().execute(request.toString());
			}
		} catch (Exception e) {
			Logger.logThrowable(e);
		}
	}
	
	/**
	 * Open activity
	 * @param aClass class
	 * @param aBundle bundle
	 */
	private void openActivity(Class<? extends Activity> aClass, Bundle aBundle)
	{
		// Marks the app as started, passes the bundle under the key "vocab_bundle", and finishes
		// this activity so it leaves the back stack.
		VocabApplication.getInstance().setAppStarted(true);
		Intent intent = new Intent(getApplication(), aClass);
		intent.putExtra("vocab_bundle", aBundle);
		startActivity(intent);
		LoginActivity.this.finish();
	}
	
	/**
	 * Represents an asynchronous login operation
	 */
	private final class LoginTask extends AsyncTask<String, Void, LoginResponse>
	{
		/**
		 * login response message
		 */
		@Override
		protected LoginResponse doInBackground(String... params)
		{	
			String login = params[0];
			String password = params[1];
			// A null response is treated as the service being unavailable, and operation code 0 as
			// a successful login.
			LoginResponse response = SessionManager.loginWithCredentials(context, login, password);
			if(response==null) return null;
			else if (response.getOperationCode().intValue() == 0)
				{
					// Runs the sync on the background thread before returning, passing null and
					// 36,000,000 ms (10 × 60 × 60 × 1000, ten hours).
					VocabApplication.getInstance().getSyncManager().sync(null, 10 * 60 * 60 * 1000L);
				}
			return response;
			
		}
		
		/**
		 * After login operation is done, if login ok open TermsActivity,
		 * otherwise show error popup
		 */
		@Override
		protected void onPostExecute(LoginResponse result)
		{
			// There are three outcomes: null means the service is unavailable, code 0 means
			// success, and any other code shows the user-not-found message.
			if(result == null){
				final Dialog popupServiceNa = PopupDialogs.createPopup(LoginActivity.this.context, LoginActivity.this.resources.getString(R.string.warning), LoginActivity.this.resources.getString(R.string.service_na));
				if(resumed & !popupServiceNa.isShowing())
					popupServiceNa.show();
			}else if (result.getOperationCode().intValue() == 0) {

				User user = new User();
				user.setName(LoginActivity.this.email);
				user.setPassword(LoginActivity.this.password);
				user.setEmail(LoginActivity.this.email);
				// The profile's dictionary id is stored with the user and also passed to
				// TermsActivity together with isLogin=true.
				user.setDictionaryId(result.getProfile().getDictionaryId());
				VocabRepository.saveUser(user);

				Bundle bundle = new Bundle();
				bundle.putString("dictionaryId", result.getProfile().getDictionaryId());
				bundle.putBoolean("isLogin", true);
				
				openActivity(TermsActivity.class, bundle);
			}else
			{
				final Dialog popupMessageMailNotFound =	PopupDialogs.createPopup(LoginActivity.this.context, LoginActivity.this.resources.getString(R.string.warning), LoginActivity.this.resources.getString(R.string.recovery_mail_user_not_found_text));
				if(resumed & !popupMessageMailNotFound.isShowing())
					popupMessageMailNotFound.show();
			}
		}		
	}
	
	/**
	 * Ask server to check if email(text input) exist in db
	 * and send to email a password  
	 */
	private class RecoveryTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... urls) {
			InputStream input;
			String result = null;
			try {
				input = VocabApplication
						.getInstance()
						.getDataLoader()
						.get(urls[0], LoginActivity.this.getApplication());
				result = readStream(input);
			} catch (Exception e) {
				Logger.logThrowable(e);
			}
			// An exception leaves result null and yields null, which is shown as service
			// unavailable. A body containing "success" yields true, and any other body yields
			// false.
			return result == null ? null : result.contains("success") ? true
					: false;
		}

		/**
		 * Read incoming stream
		 * 
		 * @param is
		 *            InputStream
		 * @return response String
		 * @throws java.io.IOException
		 *             Signals that an I/O exception has occurred
		 */
		public String readStream(InputStream is) throws IOException {
			// A null stream yields "" rather than null, so it is reported as a failed send, not as
			// an unavailable service.
			if (is != null) {
				Writer writer = new StringWriter();
				// Decodes the stream as UTF-8 in 1024-char chunks; the finally block closes the
				// stream even if reading throws.
				char[] buffer = new char[1024];
				try {
					Reader reader = new BufferedReader(new InputStreamReader(
							is, "UTF-8"));
					int n;
					while ((n = reader.read(buffer)) != -1) {
						writer.write(buffer, 0, n);
					}
				} finally {
					is.close();
				}
				return writer.toString();
			} else {
				return "";
			}
		}

		protected void onPostExecute(Boolean result) {
			// Re-enabled first, whatever the outcome, so a failed request still allows retrying.
			LoginActivity.this.forgotPasswordView.setClickable(true);
			// Unlike the login popups, these are created and shown without an isShowing check.
			if (result == null) {
				if(resumed){
					
					PopupDialogs
							.createPopup(
									context,
									resources.getString(R.string.email_help_popup_title),
									resources.getString(R.string.service_na))
							.show();
				}
			} else if (!result) {
				if(resumed){
					PopupDialogs
							.createPopup(
									context,
									resources.getString(R.string.email_help_popup_title),
									resources.getString(R.string.fail_sent_mail))
							.show();
				}
			} else {
				if(resumed){
					PopupDialogs
							.createPopup(
									context,
									resources.getString(R.string.email_help_popup_title),
									resources.getString(R.string.success_sent_mail))
							.show();
				}
			}
		}
	}

}
