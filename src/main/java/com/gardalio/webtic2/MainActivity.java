package com.gardalio.webtic2;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.CinemaContainerFragment;
import com.gardalio.helper.ContenutiContainerFragment;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.FilmContainerFragment;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.TicketsContainerFragment;
import com.gardalio.helper.WebticContainerFragment;

/**
 * Main screen: five tabs (0 Film, 1 Cinema, 2 account, 3 tickets, 4 contents), each a
 * BaseContainerFragment with its own back stack. It opens on the tab that Home stored.
 */
public class MainActivity extends AppCompatActivity {

	public FragmentTabHost mTabHost;
	private MyStateManager stateManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		stateManager = ((DataManager) getApplicationContext()).getStateManager();

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.getTabWidget().setDividerDrawable(null);

		// The container of the chosen tab is made current at once, so a setCurrentTab(3) followed
		// by getCurFragment().replaceFragment(...) lands in that tab.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Without this, the fragment of a tab shown for the first time is not yet added,
				// and findFragmentByTag returns null.
				getSupportFragmentManager().executePendingTransactions();
				// FragmentTabHost tags each tab's fragment with its tab tag, "tab0" to "tab4".
				stateManager.setCurFragment((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(tabId));

				// Every tab's selected and unselected layouts are swapped so only the current tab
				// looks selected.
				for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
					RelativeLayout ll = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(i);
					RelativeLayout lls = (RelativeLayout) ll.findViewById(R.id.tabSelected);
					RelativeLayout llu = (RelativeLayout) ll.findViewById(R.id.tabUnselected);
					lls.setVisibility(i == mTabHost.getCurrentTab() ? View.VISIBLE : View.GONE);
					llu.setVisibility(i == mTabHost.getCurrentTab() ? View.GONE : View.VISIBLE);
				}
			}
		});

		// The order of addTab sets the indices 0 to 4 used by getHomeTab and setCurrentTab; the
		// tags must stay unique.
		mTabHost.addTab(mTabHost.newTabSpec("tab0").setIndicator(
				createTabIndicator(getString(R.string.Film))), FilmContainerFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(
				createTabIndicator(getString(R.string.Cinema))), CinemaContainerFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(
				createTabIndicator(getString(R.string.MyWebtic))), WebticContainerFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("tab3").setIndicator(
				createTabIndicator(getString(R.string.MyTickets))), TicketsContainerFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("tab4").setIndicator(
				createTabIndicator(getString(R.string.HomeTag))), ContenutiContainerFragment.class, null);

		// Only the Film and Cinema tabs have sub-tabs.
		if (stateManager.getHomeTab() > 1) {
			stateManager.setHomeSubTab(-1);
		}
		// Must be 0 to 4, the indices of the tabs added above.
		mTabHost.setCurrentTab(stateManager.getHomeTab());
	}

	private View createTabIndicator(String label) {
		// One line of text per label, wrapped by the views below; e.g. "My\nTickets" becomes "MY
		// TICKETS".
		label = label.toUpperCase().replace("\n", " ");
		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		TextView txtTitle1 = (TextView) tabIndicator.findViewById(R.id.text_view_tab_title1);
		txtTitle1.setText(label);
		TextView txtTitle2 = (TextView) tabIndicator.findViewById(R.id.text_view_tab_title2);
		txtTitle2.setText(label);
		// The five main tabs share the width: each label gets up to two centred, smaller lines.
		for (TextView txt : new TextView[] { txtTitle1, txtTitle2 }) {
			txt.setMaxLines(2);
			txt.setGravity(Gravity.CENTER);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		}
		return tabIndicator;
	}

	/**
	 * Pops the shown tab's container; false when its stack is empty.
	 */
	private boolean popCurrentTab() {
		BaseContainerFragment container = (BaseContainerFragment) getSupportFragmentManager()
				.findFragmentByTag(mTabHost.getCurrentTabTag());
		// A missing container counts as nothing popped, so Back then closes the activity.
		return container != null && container.popFragment();
	}

	@Override
	public void onBackPressed() {
		if (!popCurrentTab()) {
			super.onBackPressed();
		}
	}

	/**
	 * The Up arrow (android.R.id.home) arrives here after the fragments had their turn in
	 * onOptionsItemSelected (AcquistaFragment handles it itself).
	 */
	@Override
	public boolean onSupportNavigateUp() {
		// Unlike Back, Up never closes the activity: with an empty stack nothing happens.
		popCurrentTab();
		return true;
	}

}
