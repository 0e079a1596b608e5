// Stand-in for the Google Analytics tracker, which cannot be had here: only the members the app
// calls, and they do nothing.
package com.google.android.apps.analytics;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void trackPageView(String page) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void a(String page) {
	}
}
