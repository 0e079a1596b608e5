/*
 * Decides on start-up which screen follows the splash. A first run, detected by the absence of any
 * stored credential id, shows buttons for later registration, login or account creation and
 * invalidates the session. Stored credentials without a dictionary go to dictionary selection, and
 * an app already started in this process goes straight to the library. Otherwise a sync and
 * resource refresh start, and the library opens with the isShowLSU flag on whichever comes first:
 * the sync callback, a 5000 ms delayed task, or a tap on the splash. openLibrary cancels the
 * delayed task, and onDestroy removes both the sync listener and the task.
 */
package org.belrenex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.db.ResourceProcessor;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.db.SyncManager.SyncListener;
import org.belrenex.android.provider.UriContract;
import org.belrenex.android.session.SessionManager;

/**
 * Start screen that leads to account choice, dictionary choice or the library.
 */
public class LaunchActivity extends BaseActivity {

  /**
   * Set from checkFirstRun in startLaunchFlow; while true, taps on the screen are ignored.
   */
  private boolean firstRun = true;
  /**
   * Cleared on the first accepted tap so a second tap does not open the library again.
   */
  private boolean awaitingTouch;
  
  private final DataReadyCallback callback = new DataReadyCallback();
  private final Handler handler = new Handler();
  private final DelayedLaunchTask delayedLaunch = new DelayedLaunchTask();
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.splash);
    awaitingTouch = true;

    resumed = true;

    startLaunchFlow();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onRestart() {
    super.onRestart();

    // Returning here after a dictionary was stored closes this screen instead of showing the
    // launch buttons again.
    if (VocabRepository.getUserDictionaryId() != null) {
      finish();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!firstRun && awaitingTouch && event.getAction() == MotionEvent.ACTION_DOWN) {
      awaitingTouch = false;
      openLibrary(true);
    }
    return super.onTouchEvent(event);
  }

  private void startLaunchFlow() {
    firstRun = checkFirstRun();
    if (checkFirstRun()) {
      setContentView(R.layout.launch);

      FlurryAgent.logEvent("Dictionary Choice Screen");
      GoogleAnalyticsTracker.getInstance().trackPageView("Dictionary Choice Screen");
      
      Button laterBtn = (Button) findViewById(R.id.later_btn);
      laterBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Bundle bundle = new Bundle();
          // Marks the bundle passed to dictionary selection as the register-later path.
          bundle.putBoolean("isRegisterLater", true);
          Intent intent = new Intent(getApplication(), SelectDictionaryActivity.class);
          intent.putExtra("vocab_bundle", bundle);
          startActivity(intent);
        }
      });

      Button loginBtn = (Button) findViewById(R.id.login_btn);
      loginBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Bundle bundle = new Bundle();
          Intent intent = new Intent(getApplication(), LoginActivity.class);
          intent.putExtra("vocab_bundle", bundle);
          startActivity(intent);
        }
      });
      
      Button createAccountBtn = (Button) findViewById(R.id.create_account_btn);
      createAccountBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          Bundle bundle = new Bundle();
          Intent intent = new Intent(getApplication(), CreationAccountActivity.class);
          intent.putExtra("vocab_bundle", bundle);
          startActivity(intent);

        }
      });

      SessionManager.invalidateSession(this);

    } else if (VocabRepository.getUserDictionaryId() == null) {
      // Credentials exist but no dictionary has been chosen yet.
      startActivityAndFinish(SelectDictionaryActivity.class, null);
    } else if (VocabApplication.getInstance().isAppStarted()) {
      openLibrary(false);
    } else {
      resetAndWaitForData();
      // Fallback that opens the library after 5000 ms even if the sync has not reported back.
      handler.postDelayed(delayedLaunch, 5000);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Without these removals a late sync callback or the delayed task could start the library
    // after this screen is gone.
    VocabApplication.getInstance().getSyncManager().removeListener(callback);
    handler.removeCallbacks(delayedLaunch);
  }

  private boolean checkFirstRun() {
    Cursor cursor = getContentResolver().query(UriContract.UserCredentialsUri.CONTENT_URI,
        new String[] { "_id" }, null, null, null);

    // A null first "_id" means no credential row exists, which counts as a first run.
    return VocabRepository.read(cursor, Long.class) == null;
  }

  private void openLibrary(boolean showLsu) {
    // Cancels the pending fallback so it cannot start the library a second time.
    handler.removeCallbacks(delayedLaunch);
    Bundle bundle = null;
    if (showLsu) {
      bundle = new Bundle();
      bundle.putBoolean("isShowLSU", true);
    }
    startActivityAndFinish(MyLibraryActivity.class, bundle);
  }

  private void startActivityAndFinish(Class<? extends Activity> clazz, Bundle bundle) {
    // Marking the app started here makes later launches in the same process take the direct
    // library branch in startLaunchFlow.
    VocabApplication.getInstance().setAppStarted(true);

    Intent intent = new Intent(getApplication(), clazz);
    // A null bundle is passed as is when no flags are needed.
    intent.putExtra("vocab_bundle", bundle);
    startActivity(intent);
    finish();
  }
  
  protected void resetAndWaitForData() {
    // The callback is registered with the sync, and product and banner data are refreshed
    // alongside it.
    VocabApplication.getInstance().getSyncManager().sync(callback);
    ResourceProcessor.updateResource(UriContract.ProductUri.CONTENT_URI, null);
    ResourceProcessor.updateResource(UriContract.BannerUri.CONTENT_URI, null);
  }
  
  private final class DataReadyCallback implements SyncListener {

    @Override
    public void onSyncDone() {
      // openLibrary runs through runOnUiThread so the screen change happens on the UI thread
      // whatever thread delivers onSyncDone.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          openLibrary(true);
        }
      });
    }
    
  }
  
  private final class DelayedLaunchTask implements Runnable {
    
    @Override
    public void run() {
      openLibrary(true);
    }
    
  }

}
