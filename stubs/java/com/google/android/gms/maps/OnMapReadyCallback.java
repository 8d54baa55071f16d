package com.google.android.gms.maps;

/** Stand-in for the map-ready callback of the map stand-in. */
public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
