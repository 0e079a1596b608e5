/*
 * Base class for the app's activities: it ties lifecycle callbacks to analytics sessions, adds
 * library and settings menu entries depending on the concrete subclass, and manages one shared
 * progress dialog. The dialog is reference-counted: each show call adds a holder, releaseProgress
 * drops one and closes the dialog at zero, and dismissProgress closes it outright. An optional
 * timeout posts a runnable that releases a single holder. A nested background task later logs in
 * with the stored credentials to learn whether the account email is verified, then records the
 * result.
 */
package org.belrenex.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.model.User;
import org.belrenex.android.service.parser.LoginResponse;
import org.belrenex.android.session.SessionManager;
import org.belrenex.android.util.AnalyticsTracker;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.PopupDialogs;
import org.belrenex.android.util.prefs.PreferenceStore;

public abstract class BaseActivity extends Activity
{
    protected Resources resources;
    
    /**
     * True from onCreate or onResume until onPause, so code can tell whether the activity is in
     * the foreground.
     */
    protected boolean resumed;
    
    protected Context context;
    
    /**
     * Set by every show call and cleared only in dismissProgress; onKeyDown reads it to swallow
     * the menu key.
     */
    private boolean progressShowing;
    
    private ProgressDialog progressDialog;
    
    private Handler timeoutHandler;
    
    /**
     * Number of show calls not yet released. For example, two shows and one release leave 1, so
     * the dialog stays open; the second release reaches 0 and closes it.
     */
    private int progressCount;
    
    private TimeoutDismisser timeoutRunnable;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Only the super.onCreate call is timed, in milliseconds.
        long startTimestamp = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        
        long onCreateTook = System.currentTimeMillis() - startTimestamp;

        Logger.debug("___ PERF: Method " + "onCreate" + "( " + getClass().getSimpleName() + ") took [" + onCreateTook
                + "]");
        
        resources = getResources();
        context = this;
        
        // Paired with the stop call in onDestroy.
        AnalyticsTracker.getInstance(getApplication()).start();
        
        resumed = true;
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // Opens a Flurry session on each start; onStop closes it.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    protected void onResume()
    {
        long startTimestamp = System.currentTimeMillis();
        
        super.onResume();
        
        resumed = true;
        
        long onResumeTook = System.currentTimeMillis() - startTimestamp;

        Logger.debug("___ PERF: Method " + "onResume" + "( " + getClass().getSimpleName() + ") took [" + onResumeTook
                + "]");
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Sends queued Google Analytics hits before the Flurry session ends.
        GoogleAnalyticsTracker.getInstance().dispatch();
        FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AnalyticsTracker.currentInstance().stop();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // the menu key is swallowed while a progress dialog is showing
        if (keyCode == KeyEvent.KEYCODE_MENU && progressShowing)
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        
        // Menu id 1 (library) is left out on the pre-login screens, on the library screen itself,
        // and on product details and dictionary selection.
        if (!(this instanceof LaunchActivity || this instanceof CreationAccountActivity || this instanceof LoginActivity
            || this instanceof TermsActivity || this instanceof MyLibraryActivity
            || this instanceof ProductDetailsActivity || this instanceof SelectDictionaryActivity))
        {
            menu.add(0, 1, 0, R.string.menu_item_library).setIcon(R.drawable.menu_library);
        }
        // Menu id 2 (settings) is left out on the settings screen and on the pre-login screens, so
        // the library screen shows settings but no library entry.
        if (!(this instanceof LaunchActivity 
            || this instanceof TermsActivity
            || this instanceof SettingsActivity 
            || this instanceof CreationAccountActivity
            || this instanceof LoginActivity
            || this instanceof SelectDictionaryActivity))
        {
            menu.add(0, 2, 0, R.string.menu_item_settings).setIcon(R.drawable.menu_settings);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean done;
        // These ids match those added in onCreateOptionsMenu; any other id returns false, so the
        // platform's default handling goes on.
        switch (item.getItemId())
        {
            case 1:
                done = true;
                // this is library case
                startActivity(new Intent(this, MyLibraryActivity.class));
                break;
            case 2:
                // this is settings case
                done = true;
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                // Logged at error level, but only when verbose logging is enabled.
                if (Logger.isVerboseEnabled())
                {
                    Logger.error("A menu has been called but no one wrote an implementation yet!");
                }
                done = false;
        }
        return done;
    }
    
    /**
     * Convenience method to display a loading progress dialog with the default text.
     */
    public void showLoadingProgress()
    {
        showProgressMessage(getString(R.string.progress_loading_text));
    }
    
    public void showProgressById(int message)
    {
    	showProgressMessage(getString(message));
    }
    
    /**
     * Show a progress dialog with this message and no timeout.
     * 
     * @param message String message.
     */
    public void showProgressMessage(String message)
    {
        showProgressWithTimeout(message, 0);
    }
    
    /**
     * Every call counts as a holder, but only the first builds the dialog. While it is open, the
     * message and delay of later calls are ignored; a delay of zero or less sets no timeout.
     */
    public void showProgressWithTimeout(String message, int delayMsecs)
    {
        progressShowing = true;
        progressCount++;
        // if the progress dialog is null, show it
        if (progressDialog == null)
        {
            // Indeterminate and cancelable; cancelling it finishes the whole activity.
            progressDialog = ProgressDialog.show(this, "", message, true, true, new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    BaseActivity.this.finish();
                }
            });
            
            // A timeout is armed only when the dialog is created here, so at most one is pending
            // at a time.
            if (delayMsecs > 0)
            {
                timeoutHandler = new Handler();
                timeoutRunnable = new TimeoutDismisser();
                timeoutHandler.postDelayed(timeoutRunnable, delayMsecs);
            }
        }
    }
    
    public void releaseProgress()
    {
        progressCount--;
        // The dialog closes only when the count lands exactly on zero.
        if (progressCount == 0)
        {
            dismissProgress();
        }
    }
    
    public void dismissProgress()
    {
        // Forces the count to zero, so every outstanding holder is dropped at once, unlike
        // releaseProgress. A pending timeout goes with them, as its holder is dropped too.
        progressCount = 0;
        if (timeoutHandler != null)
        {
            // Removing the callback keeps a stale timeout from releasing a holder of a later
            // dialog.
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressShowing = false;
    }
    
    /**
     * Called when the activity's observers are done or dropped; the progress they held closes.
     */
    public void unregisterObservers()
    {
        dismissProgress();
    }
    
    public void showMessage(String message, int duration)
    {
        Toast.makeText(this, message, duration).show();
    }
    
    /**
     * Hook for subclasses: the terms were accepted and stored.
     */
    protected void onTermsAccepted()
    {
    }
    
    /**
     * The account is activated and synchronising, so a later launch goes straight to the library.
     */
    protected void onActivationFinished()
    {
        VocabApplication.getInstance().setAppStarted(true);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // After the default back handling, the dialog is dismissed directly; the count, the flag
        // and any timeout are left as they are, and a later show call builds a new dialog.
        if (progressDialog != null)
        {
        	progressDialog.dismiss();
        	progressDialog = null;
        }
    }
    
    /**
     * Posted on the Handler made in showProgressWithTimeout, so it runs on that thread. It drops
     * one holder: after two shows the timeout leaves the count at 1 and the dialog open.
     */
    private final class TimeoutDismisser implements Runnable
    {
        public void run()
        {
            releaseProgress(); // just release one instance
            // Clearing these lets dismissProgress skip removing a callback that has already run.
            timeoutHandler = null;
            timeoutRunnable = null;
        }
    }
    
    /**
     * Started with a Context as its sole execute argument; the login runs in the background and
     * onPostExecute applies the outcome on the UI thread.
     */
    protected class SetUsernameAsEmailTask extends AsyncTask<Context, Void, User>
    {
    	private boolean loginFailed;
    	
    	private Context context;
    	
        @Override
        protected User doInBackground(Context... params)
        {
        	context = params[0];
        	String email = null;
        	long afterCreationAccountSeconds = PreferenceStore.getSecondsSinceAccountCreation(context);
        	// The timeout comes from a string resource parsed as a long; a non-numeric value would
        	// throw here.
        	long confirmTimeoutSeconds = Long.parseLong(BaseActivity.this.getString(R.string.login_account_confirm_timeout_seconds));
        	Logger.debug("SetUsernameAsEmailForAccountTask. afterCreationAccountSeconds=" + afterCreationAccountSeconds
        			+" confirmTimeoutSeconds="+confirmTimeoutSeconds);

        	// This is a strict comparison: with a timeout of 300, 301 elapsed seconds tries the
        	// login and 300 returns null without one.
        	if (afterCreationAccountSeconds > confirmTimeoutSeconds) {
	
        		User user = VocabRepository.getUserByName(null);
        		email = user.getEmail();
        		LoginResponse loginResponse = SessionManager.loginWithCredentials(context, email, user.getPassword());
        		// A null response leaves loginFailed false, so onPostExecute does nothing.
        		if (loginResponse == null) return null;
        		// A nonzero operation code counts as a failed login; only code 0 returns the user.
        		if (loginResponse.getOperationCode().intValue() != 0) {
        			loginFailed = true;
        			return null;
        		}
	
        		if (loginResponse.getOperationCode().intValue() == 0) {
		
        			return user;
        		}
        	}
        	return null;
        }
        
        @Override
        protected void onPostExecute(User user) {
        	
        	// On a failed login the user is null, so only the unverified popup and flag apply.
        	if (loginFailed) {
        		PopupDialogs.createPopup(context, resources.getString(R.string.email_help_popup_title),
        				resources.getString(R.string.email_not_verified)).show();
        		PreferenceStore.markEmailUnverified(context);
        	}
        	
        	// On success the stored user's name is set from the email and the email is marked
        	// verified.
        	if (user != null) {
        		VocabRepository.updateUserNameByEmail(user.getEmail());
        		PreferenceStore.markEmailVerified(context);
        	}
        };
        
    }
    
}
