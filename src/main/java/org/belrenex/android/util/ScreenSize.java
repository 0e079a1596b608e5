/*
 * Reads the default display's width and height once, on the first request for either, and returns
 * those cached values from then on; -1 marks a value not yet read.
 */
package org.belrenex.android.util;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import org.belrenex.android.VocabApplication;

public class ScreenSize {

	private static int cachedWidth = -1;
	private static int cachedHeight = -1;

	public static int getScreenWidth() {
		if (cachedWidth == -1) {
			cacheDisplaySize();
		}
		return cachedWidth;
	}

	public static int getScreenHeight() {
		if (cachedHeight == -1) {
			cacheDisplaySize();
		}
		return cachedHeight;
	}

	/**
	 * One call fills both fields, so the other getter then skips the lookup.
	 */
	@SuppressWarnings("deprecation")
	private static void cacheDisplaySize() {
		WindowManager windowManager = (WindowManager) VocabApplication.getInstance().getSystemService(
			Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		cachedWidth = display.getWidth();
		cachedHeight = display.getHeight();
	}
}
