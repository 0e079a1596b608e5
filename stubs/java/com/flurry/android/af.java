// Stand-in for the Flurry analytics client's event logger, which cannot be had here: only the
// members the app calls, and they do nothing.
package com.flurry.android;

import java.util.Map;

public final class af {

	public static void a(String event) {
	}

	public static void a(String event, Map<String, ?> params) {
	}
}
