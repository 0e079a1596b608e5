package org.belrenex.android.billing;

/**
 * Implemented by observers that want the message of a failed request.
 */
public interface ObserverCallback {

	public void showMessage(String message);
}
