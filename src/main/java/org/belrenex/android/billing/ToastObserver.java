/*
 * Shows a message as a toast through the given handler's thread, lets subclasses replace the text
 * and react once it is shown, and unregisters itself as a content observer.
 */
package org.belrenex.android.billing;

import android.database.ContentObserver;
import android.os.Handler;
import android.widget.Toast;

import org.belrenex.android.VocabApplication;

public class ToastObserver extends ContentObserver implements ObserverCallback {

	protected Handler handler;

	/*
	 * Shows messages through Toast
	 */
	public ToastObserver(Handler uiHandler) {
		super(null);
		if (uiHandler == null) {
			throw new IllegalArgumentException("Handler can't be null");
		}
		handler = uiHandler;
	}
	@Override
	public void showMessage(final String message) {
		handler.post(new Runnable() {
			public void run () {
				String msg = getCustomMessage();
				if (msg == null) {
					msg = message;
				}
				Toast.makeText(VocabApplication.getInstance(), msg, 5000).show();
				// Subclasses receive the original message here, even when getCustomMessage
				// replaced the text on screen.
				onMessageShown(message);
			}
		});
		// This runs right after posting, before the toast appears, so no later change notification
		// reaches this observer.
		VocabApplication.getInstance().getContentResolver().unregisterContentObserver(this);
	}

	protected void onMessageShown(String message) {
		//To be overridden in subclasses
	}

	protected String getCustomMessage() {
		return null; //To be overridden in subclasses
	}
}
