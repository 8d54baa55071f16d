package com.gardalio.helper;

import android.app.Application;
import android.net.Uri;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * The application: holds the one state manager that every screen shares.
 */
public class DataManager extends Application {

	private MyStateManager stateManager;

	/**
	 * Created on first use and kept for the life of the application, so every screen gets the same
	 * instance.
	 */
	public MyStateManager getStateManager() {
		if (stateManager == null) {
			stateManager = new MyStateManager();
			stateManager.tracker = GoogleAnalytics.getInstance(this).newTracker("UA-0");
		}
		return stateManager;
	}

	/**
	 * Returns the video id of a YouTube link (youtube.com/watch?v=, youtu.be/, /embed/), or
	 * null when the url is not a YouTube link.
	 */
	public static String getYouTubeId(String url) {
		// url must not be null. Examples: youtu.be/abc, youtube.com/watch?v=abc and
		// youtube.com/embed/abc all give abc.
		Uri uri = Uri.parse(url.trim());
		String host = uri.getHost();
		if (host == null)
			return null;
		if (host.endsWith("youtu.be"))
			return uri.getLastPathSegment();
		if (!host.endsWith("youtube.com"))
			return null;
		if (uri.getQueryParameter("v") != null)
			return uri.getQueryParameter("v");
		// A single path segment with no v, such as /watch, gives null.
		return uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : null;
	}
}
