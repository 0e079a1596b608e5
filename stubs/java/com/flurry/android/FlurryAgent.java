// Stand-in for the Flurry analytics client, which cannot be had here: only the members the app
// calls, and they do nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void setContinueSessionMillis(long millis) {
	}

	public static void logEvent(String event) {
	}

	public static void logEvent(String event, Map<String, String> params) {
	}
}
