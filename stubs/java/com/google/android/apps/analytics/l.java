// Stand-in for the Google Analytics tracker under its short name, which cannot be had here: only
// the members the app calls, and they do nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class l {

	private static final l INSTANCE = new l();

	public static l a() {
		return INSTANCE;
	}

	public void a(String trackingId, Context context) {
	}

	public void a(String trackingId, int dispatchPeriod, Context context) {
	}

	public void a(String page) {
	}

	public void a(String category, String action, String label, int value) {
	}

	public void b() {
	}

	public void d() {
	}
}
