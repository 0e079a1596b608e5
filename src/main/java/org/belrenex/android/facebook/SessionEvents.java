/*
 * Keeps one static list of login listeners and passes each login outcome from the connector's
 * dialog to all of them, in the order they were added.
 */
package org.belrenex.android.facebook;

import java.util.LinkedList;
import java.util.List;

/**
 * Tells the registered listeners how a Facebook login ended. Listeners stay registered.
 */
public class SessionEvents {

	private static final List<AuthListener> authListeners = new LinkedList<AuthListener>();

	/**
	 * Duplicates are kept, so a listener added twice hears each outcome twice.
	 */
	public static synchronized void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static synchronized void onLoginSuccess() {
		for (AuthListener listener : authListeners) {
			listener.onLoginSuccess();
		}
	}

	public static synchronized void onLoginError(String error) {
		for (AuthListener listener : authListeners) {
			listener.onLoginError(error);
		}
	}

	public static interface AuthListener {
		void onLoginSuccess();

		void onLoginError(String error);
	}
}
