package com.google.android.gms.maps;

/** Stand-in for the map UI settings: stores the flags; the stand-in map draws no controls. */
public class UiSettings {

	private boolean zoomControls = true;
	private boolean myLocationButton = true;
	private boolean mapToolbar = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbar = enabled;
	}
}
