/*
 * Fetches dictionary classes from a remote activation-code service, then either shows them for the
 * user to pick or goes straight to TermsActivity. ActivationCodeTask downloads and parses the
 * response in the background. Its onPostExecute shows a toast on failure, builds the list when
 * classes exist, or opens terms with dictionary id "0" when there are none. Picking a row asks for
 * confirmation, logs the choice and opens TermsActivity with that class id. The isRegisterLater
 * flag is forwarded in the same "vocab_bundle".
 */
package org.belrenex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.service.parser.CheckActivationCodeResponse;
import org.belrenex.android.session.SessionManager;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.PopupDialogs;

/**
 * A screen that lets the user choose a dictionary
 * before continuing to the terms screen
 */
public class SelectDictionaryActivity extends InAppBillingActivity {
	
	/**
	 * Set from the parsed response; list positions map one to one onto this list, because
	 * showDictionaryList adds class names in its order.
	 */
	private List<CheckActivationCodeResponse.ActivationDetails.Class> classes;
	private ArrayAdapter<String> languageAdapter;
	/**
	 * False unless the starting intent's bundle has isRegisterLater set; openNextScreen forwards
	 * it to the next screen.
	 */
	private boolean registerLater;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_dictionary);
		final Bundle bundle = getIntent().getBundleExtra(
				"vocab_bundle");
		if (bundle != null) {
			registerLater = getIntent().getBundleExtra(
					"vocab_bundle").getBoolean(
					"isRegisterLater");
		}
		// Lets the Flurry session continue if the app returns within 20 seconds instead of
		// starting a new one.
		FlurryAgent.setContinueSessionMillis(20000L);
		this.initScreen();
	}
	
	private void initScreen() {
		FlurryAgent.logEvent("Dictionary Choice Screen");
		GoogleAnalyticsTracker.getInstance().trackPageView("Dictionary Choice Screen");
		
		this.fetchActivationCodes();

		// The session is invalidated right after the fetch starts, whatever the fetch's result
		// turns out to be.
		SessionManager.invalidateSession(this);
	}
	

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void fetchActivationCodes() {
		// The service URL is a format string filled with the dictionary key, app id and app
		// version resources; it is the only URL the task reads.
		new ActivationCodeTask().execute(new String[]{getString(R.string.check_activation_code_service, getString(R.string.app_dictionary_key), getString(R.string.app_id), getString(R.string.app_version))});
	}
	
	private void showDictionaryList() {
		// Reloads the layout and creates a new adapter, so each call starts from an empty list.
		this.setContentView(R.layout.select_dictionary);
		final ListView languageList = (ListView) this.findViewById(R.id.lvLanguageList);
		languageList.setAdapter(this.languageAdapter = new ArrayAdapter<String>(this, R.layout.select_dictionary_row, R.id.tvDictionary));
		
		languageList.setOnItemClickListener( new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				PopupDialogs.createChoicePopup(
						SelectDictionaryActivity.this,
						context.getString(R.string.email_help_popup_title),
						context.getString(R.string.you_have_chosen, languageAdapter.getItem(position)),
						new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								final Map<String, String> flurryOptions = new HashMap<String, String>();
								flurryOptions.put("Chosen", classes.get(position).getClassname());
								FlurryAgent.logEvent("Dictionary Choice Screen", flurryOptions);
								GoogleAnalyticsTracker.getInstance().trackEvent("Dictionary Choice Screen", "Chosen", classes.get(position).getClassname(), 0);
								// The class id becomes a string through "" +, matching the string
								// dictionaryId that the no-classes path sets to "0".
								SelectDictionaryActivity.this.openNextScreen(TermsActivity.class, buildDictionaryBundle("" + classes.get(position).getClassid()));
							}
						}, null).show();
				
			}});
		
		for(CheckActivationCodeResponse.ActivationDetails.Class curClass: this.classes) {
			this.languageAdapter.add(curClass.getClassname());
		}
	}
	
	private void openNextScreen(Class<? extends Activity> aClass, Bundle aBundle) {
		// Marks the app as started, adds registerLater to whatever bundle is given, and finishes
		// so back does not return here.
		VocabApplication.getInstance().setAppStarted(true);
		final Intent intent = new Intent(getApplication(), aClass);
		aBundle.putBoolean("isRegisterLater", this.registerLater);
		intent.putExtra("vocab_bundle", aBundle);
		startActivity(intent);
		finish();
	}
	
	private Bundle buildDictionaryBundle(String aDictionaryId) {
		Bundle bundle = new Bundle();
		bundle.putString("dictionaryId", aDictionaryId);
		return bundle;
	}
	
	private final class ActivationCodeTask extends AsyncTask<String, Void, CheckActivationCodeResponse> {

		@Override
		protected CheckActivationCodeResponse doInBackground(String... aUrls) {
			CheckActivationCodeResponse result;
	        
	        try {
	        	// Any exception from loading or parsing is logged and turned into null, which
	        	// onPostExecute treats as the service being unavailable.
	        	result = BindingParser.parse(VocabApplication.getInstance().getDataLoader().get(aUrls[0], SelectDictionaryActivity.this.getApplication()), CheckActivationCodeResponse.class);
	        } catch (Exception e) {
	           Logger.logThrowable(e);
	           result = null;
	        }
	        
	        return result;
		}
		
		@Override
		protected void onPostExecute(CheckActivationCodeResponse aResult) {
			if(aResult == null) {
				Toast.makeText(VocabApplication.getInstance(), context.getString(R.string.service_na), 2000).show();
				
			} else {
				// A null or empty class list is not an error: it skips the choice and opens terms
				// with dictionary id "0".
				classes = aResult.getActivationdetails().getClassList();
				if(classes != null && classes.size() > 0) {
					// onPostExecute already runs on the UI thread, so runOnUiThread executes the
					// block at once.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							SelectDictionaryActivity.this.showDictionaryList();
							
						}
					});

				} else {
					SelectDictionaryActivity.this.openNextScreen(TermsActivity.class, SelectDictionaryActivity.this.buildDictionaryBundle("0"));
				}
			}
		}
		
	}
}
