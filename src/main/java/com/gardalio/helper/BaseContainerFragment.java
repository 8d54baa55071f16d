package com.gardalio.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.gardalio.webtic2.R;

/**
 * Tab container: keeps the screens of one main tab in its own child back stack.
 */
public class BaseContainerFragment extends Fragment {

	/**
	 * Shows the fragment in this tab's own container. With addToBackStack the back key returns to
	 * the current screen. Without it, the whole child stack is cleared first.
	 */
	public void replaceFragment(Fragment fragment, boolean addToBackStack) {
		if (!addToBackStack) {
			// Without the back stack the fragment lands on a new root: it becomes the only screen.
			// The pop and the replace run as one optimized batch, so the screens popped on the way
			// are not shown again.
			getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction().setAllowOptimization(true);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.replace(R.id.container_framelayout, fragment);
		transaction.commit();
	}

	/**
	 * Returns false when the tab is already at its root, so the caller can handle back itself. The
	 * pop is queued, so the entry count drops only after it runs.
	 */
	public boolean popFragment() {
		boolean isPop = false;
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			isPop = true;
			getChildFragmentManager().popBackStack();
		}
		return isPop;
	}

}
