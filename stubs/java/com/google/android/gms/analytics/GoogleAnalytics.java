package com.google.android.gms.analytics;

import android.content.Context;

/** Stand-in for the Google Analytics entry point: hands out in-memory trackers; no service is reached. */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}
}
