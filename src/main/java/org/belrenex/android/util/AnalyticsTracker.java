/*
 * Wraps the Google Analytics tracker in one shared instance that counts open sessions: the first
 * start begins tracking with the app's tracking id, and the stop that brings the count back to
 * zero ends the session.
 */
package org.belrenex.android.util;

import android.app.Application;
import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.belrenex.android.bookshelf.R;

public class AnalyticsTracker {

	protected Context context;
	protected static AnalyticsTracker instance;
	protected Integer dispatchPeriod;
	protected int sessionCount = 0;
	private String trackingId;
	
	protected AnalyticsTracker(Application application) {
		context = application;
		trackingId = application.getResources().getString(R.string.ga_app_id);
	}

	public void start() {
		if (sessionCount == 0) {
			// A null dispatchPeriod picks the start overload without a period.
			if(dispatchPeriod == null){
				GoogleAnalyticsTracker.getInstance().start(trackingId, context);
			}else{
				GoogleAnalyticsTracker.getInstance().start(trackingId, dispatchPeriod, context);
			}
		}
		sessionCount++;
	}

	public void stop() {
		// Clamped at zero, so a stop with no matching start calls stopSession again instead of
		// going negative.
		sessionCount = Math.max(sessionCount - 1, 0);
		if (sessionCount == 0) {
			GoogleAnalyticsTracker.getInstance().stopSession();
		}
	}

	public static AnalyticsTracker getInstance(Application application) {
		if (instance == null) {
			instance = new AnalyticsTracker(application);
		}
		return instance;
	}

	/**
	 * Null until getInstance has run once.
	 */
	public static AnalyticsTracker currentInstance() {
		return instance;
	}

}
