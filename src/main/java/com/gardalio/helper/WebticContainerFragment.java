package com.gardalio.helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardalio.webtic2.LoginFragment;
import com.gardalio.webtic2.R;
import com.gardalio.webtic2.WebticFragment;

/**
 * Tab container of the account tab: WebticFragment for a logged-in user, the login screen
 * otherwise. While its root is showing, the root is chosen again each time the tab is shown, so a
 * login or logout made in another tab is followed.
 */
public class WebticContainerFragment extends BaseContainerFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.container_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// There is no once-only flag here. An empty stack means the root is showing, so it is
		// rebuilt for the current login state; a deeper screen is left as it is.
		if (getChildFragmentManager().getBackStackEntryCount() == 0) {
			initView();
		}
	}

	private void initView() {
		MyStateManager stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

		if (stateManager.getIsLogged()) {
			replaceFragment(new WebticFragment(), false);
		} else {
			LoginFragment myFragment = new LoginFragment();
			Bundle bundl = new Bundle();
			// fromWebtic true is set only when the login screen is opened as this tab's root.
			bundl.putBoolean("fromWebtic", true);
			myFragment.setArguments(bundl);
			replaceFragment(myFragment, false);
		}
	}

}
