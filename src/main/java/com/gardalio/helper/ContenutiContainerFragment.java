package com.gardalio.helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardalio.webtic2.OACFragment;
import com.gardalio.webtic2.R;

/**
 * Tab container of the Contents tab (root OACFragment). OACFragment does not register its parent
 * as the current container, so this container does it whenever it is shown.
 */
public class ContenutiContainerFragment extends BaseContainerFragment {

	private boolean mIsViewInited;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.container_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((DataManager) getActivity().getApplicationContext()).getStateManager().setCurFragment(this);

		// The registration above runs on every view creation, so this container becomes current
		// again even when its stack is kept. The root is added only once per instance.
		if (!mIsViewInited) {
			mIsViewInited = true;
			replaceFragment(new OACFragment(), false);
		}
	}

}
