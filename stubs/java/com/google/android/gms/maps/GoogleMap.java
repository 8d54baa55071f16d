package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map: keeps markers, map type, camera, my-location flag and listeners in memory.
 * Markers are drawn as tappable labels (title and snippet) on the map view; tapping a label is a
 * tap on that marker's info window. Location fixes come from the device LocationManager while the
 * map's view is shown.
 */
public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LinearLayout labels;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private int mapType = MAP_TYPE_NORMAL;
	private CameraUpdate camera;
	private boolean myLocationEnabled;
	/** Forwards the LocationManager's fixes; null while the map is not listening. */
	private LocationListener forward;
	private OnMyLocationChangeListener myLocationListener;
	private OnInfoWindowClickListener infoWindowListener;

	GoogleMap(Context context, ViewGroup view) {
		this.context = context;
		labels = new LinearLayout(context);
		labels.setOrientation(LinearLayout.VERTICAL);
		if (view != null)
			view.addView(labels);
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options);
		markers.add(marker);
		TextView label = new TextView(context);
		label.setText(marker.getTitle() + (marker.getSnippet() != null ? "\n" + marker.getSnippet() : ""));
		label.setTextColor(Color.BLACK);
		label.setPadding(16, 8, 16, 8);
		label.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (infoWindowListener != null)
					infoWindowListener.onInfoWindowClick(marker);
			}
		});
		labels.addView(label);
		return marker;
	}

	public List<Marker> getMarkers() { return markers; }

	/**
	 * Never throws here; the real map throws SecurityException without location permission.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		listenToLocation();
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationListener = listener;
		listenToLocation();
	}

	/**
	 * Fires on the next main-looper turn; the real map waits until rendering finishes.
	 */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		handler.post(new Runnable() {
			public void run() {
				callback.onMapLoaded();
			}
		});
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowListener = listener;
	}

	private void listenToLocation() {
		if (!myLocationEnabled || myLocationListener == null || forward != null)
			return;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		forward = new LocationListener() {
			public void onLocationChanged(Location location) {
				if (myLocationEnabled && myLocationListener != null)
					myLocationListener.onMyLocationChange(location);
			}
		};
		Location last = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (last == null)
					last = lm.getLastKnownLocation(provider);
				lm.requestLocationUpdates(provider, 0L, 0f, forward, Looper.getMainLooper());
			} catch (RuntimeException e) {
				// provider missing or location permission not granted: no fixes from it
			}
		}
		final Location fix = last;
		if (fix != null)
			handler.post(new Runnable() {
				public void run() {
					if (forward != null)
						myLocationListener.onMyLocationChange(fix);
				}
			});
	}

	/** Stops the my-location layer with the map's view: no more fixes until it is enabled again. */
	void stopListening() {
		if (forward != null)
			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(forward);
		forward = null;
	}
}
