package com.google.android.gms.maps.model;

/** Stand-in for a map coordinate of the map stand-in. */
public class LatLng {

	public final double latitude;
	public final double longitude;

	/**
	 * Stored as given; the real LatLng clamps latitude and wraps longitude.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
