/*
 * Values are fixed here, while the real Marker has setters.
 */
package com.google.android.gms.maps.model;

/** Stand-in for a marker placed on the map stand-in. */
public class Marker {

	private final LatLng position;
	private final String title;
	private final String snippet;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getSnippet() {
		return snippet;
	}
}
