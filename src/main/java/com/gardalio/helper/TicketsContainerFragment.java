/*
 * Tab container that picks its root child fragment from the login state in the app-wide
 * MyStateManager. Logged-in users get their bookings: MyPrenotazioniFragment for cinema "0" in
 * single-cinema mode, TicketsFragment otherwise. Everyone else gets LoginFragment with fromTickets
 * set, and onActivityCreated decides whether an existing back stack is kept.
 */
package com.gardalio.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardalio.webtic2.LoginFragment;
import com.gardalio.webtic2.MyPrenotazioniFragment;
import com.gardalio.webtic2.R;
import com.gardalio.webtic2.TicketsFragment;

public class TicketsContainerFragment extends BaseContainerFragment {

	private boolean mIsViewInited;
	private Bundle bundle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		// The arguments are saved in bundle before the layout is inflated.
		bundle = getArguments();
		
		// Inflated with no parent, so the root element's layout params are not resolved here.
		return inflater.inflate(R.layout.container_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A logged-in user's navigation inside the tab stays; otherwise the root is set up again,
		// which follows a login or logout made in another tab.
		mIsViewInited = getChildFragmentManager().getBackStackEntryCount() > 0
				&& ((DataManager) getActivity().getApplicationContext()).getStateManager().getIsLogged();
		if (!mIsViewInited) {
			initView();
		}
	}

	private void initView() {
		Fragment myFragment = null;
		// The application object is cast to DataManager to reach the shared state manager.
		MyStateManager stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
				
		if (stateManager.getIsLogged()) {
			if (Constants.SingleCinema) {
				myFragment = new MyPrenotazioniFragment();
				Bundle bundl = new Bundle();
				bundl.putString("cinema", "0");
				myFragment.setArguments(bundl);	
				replaceFragment(myFragment, false);
			} else
				replaceFragment(new TicketsFragment(), false);
		} else {			
			myFragment = new LoginFragment();
			Bundle bundl = new Bundle();
			bundl.putBoolean("fromTickets", true);
			myFragment.setArguments(bundl);
			replaceFragment(myFragment, false);
		}
	}
	
}
