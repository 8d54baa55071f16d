package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the map fragment: a plain coloured view in place of map tiles; getMapAsync delivers
 * a stand-in GoogleMap on the main looper. No map service is reached.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xDA));
		return view;
	}

	@Override
	public void onDestroyView() {
		if (map != null)
			map.stopListening();
		super.onDestroyView();
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (getActivity() == null)
					return;
				if (map == null)
					map = new GoogleMap(getActivity().getApplicationContext(), (ViewGroup) getView());
				callback.onMapReady(map);
			}
		});
	}
}
