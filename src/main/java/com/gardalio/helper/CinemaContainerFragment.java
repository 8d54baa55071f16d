/*
 * Hosts the Cinema tab's child back stack and, the first time its activity is created, makes a new
 * CinemaFragment the only screen on it.
 */
package com.gardalio.helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardalio.webtic2.CinemaFragment;
import com.gardalio.webtic2.R;

/**
 * Tab container of the Cinema tab (root CinemaFragment).
 */
public class CinemaContainerFragment extends BaseContainerFragment {

	private boolean mIsViewInited;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.container_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The flag lives on this instance only, so a recreated view keeps the screens already
		// opened instead of going back to the root.
		if (!mIsViewInited) {
			mIsViewInited = true;
			replaceFragment(new CinemaFragment(), false);
		}
	}

}
