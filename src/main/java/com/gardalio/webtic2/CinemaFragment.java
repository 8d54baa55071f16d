/*
 * Builds the cinema section as a three-tab screen with favourites, a cinema list and a locate tab,
 * each hosted as a child fragment inside this fragment's layout. onCreateView runs initView to
 * create the tab host and its tabs, then picks the opening tab from the saved favourites and a
 * pending Home sub-tab stored in the shared MyStateManager. When banners are enabled, it loads an
 * ad and resizes the tab content area around it. The tab-change listener restyles the indicators
 * made by createTabIndicator and sends a screen hit for each tab. onResume jumps to the list tab
 * while a request to show a specific cinema is pending.
 */
package com.gardalio.webtic2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class CinemaFragment extends Fragment {
    /**
     * Tags identify the tabs in the change listener; the order of addTab gives them indices 0, 1
     * and 2, which setCurrentTab uses.
     */
    private static final String TAG_1 = "tab1";
    private static final String TAG_2 = "tab2";
    private static final String TAG_3 = "tab3";
    /**
     * The application object, cast to DataManager; it also supplies the shared state manager.
     */
    public DataManager dataManager;
    private ActionBar actionBar;
    private FragmentTabHost mTabHost;
    private MyStateManager stateManager;
    private View rootView;
    private AdView mAdView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_cinema, container, false);

        // No options menu for this fragment
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Both casts assume the application class is DataManager; any other class throws
        // ClassCastException here.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        dataManager = ((DataManager) getActivity().getApplication());
        // Records the enclosing container so child screens can navigate inside it through
        // stateManager.getCurFragment().replaceFragment or popFragment.
        stateManager.setCurFragment((BaseContainerFragment) getParentFragment());

        // Must run before any setCurrentTab call, since mTabHost is null and holds no tabs until
        // initView returns.
        initView();

        // With no saved favourites, index 1 (TAG_2, the cinema list) opens instead of the empty
        // favourites tab.
        if (stateManager.getPreferiti(getActivity()).size() == 0) {
            //Show the cinema list tab
            mTabHost.setCurrentTab(1);
        }

        // The sub-tab chosen on Home is shown once.
        if (stateManager.getHomeSubTab() >= 0) {
            // A non-negative value wins over the favourites choice; for example a stored 2 opens
            // the locate tab. Resetting it to -1 stops later recreations of the view from jumping
            // there again.
            mTabHost.setCurrentTab(stateManager.getHomeSubTab());
            stateManager.setHomeSubTab(-1);
        }

        if (Constants.HaveBanner) {
            // Look up the AdView as a resource and load a request.
            if (mAdView != null) mAdView.destroy();
            // Any AdView kept from an earlier view is destroyed first, because onCreateView can
            // run again on the same fragment instance.
            mAdView = (AdView) rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);

            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The ad may load after the user has left this section.
                    if (getActivity() == null) return;

                    // The content frame is pushed below the activity's tab widget (its height plus
                    // 1 px) and above the banner. For example, a 120 px tab widget and a 150 px ad
                    // give margins of 0, 121, 0, 150.
                    int tabheight = ((MainActivity) getActivity()).mTabHost.getTabWidget().getHeight();
                    FrameLayout cont = (FrameLayout) rootView.findViewById(R.id.realtabcontent);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cont.getLayoutParams();

                    params.setMargins(0, tabheight + 1, 0, mAdView.getAdSize().getHeightInPixels(getActivity())); //substitute parameters for left, top, right, bottom

                    cont.setLayoutParams(params);
                }

                @Override
                public void onAdFailedToLoad(int val) {
                    super.onAdFailedToLoad(val);
                    // Same guard as in onAdLoaded: the ad request can fail after the fragment has
                    // left its activity.
                    if (getActivity() == null) return;

                    int tabheight = ((MainActivity) getActivity()).mTabHost.getTabWidget().getHeight();
                    FrameLayout cont = (FrameLayout) rootView.findViewById(R.id.realtabcontent);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cont.getLayoutParams();

                    // Without an ad the bottom margin is 0, so the content uses the space the
                    // banner would take.
                    params.setMargins(0, tabheight + 1, 0, 0); //substitute parameters for left, top, right, bottom

                    cont.setLayoutParams(params);
                }
            });
        }

        // Screen hit for the section as a whole; switching tabs sends a more specific one from the
        // tab listener.
        Tracker tracker = stateManager.getTracker();
        tracker.setScreenName("/cinema");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        // Return the root view
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.w("CinemaFragment", "onViewCreated");

        // The action bar belongs to the activity and is shared with other screens, so this styling
        // is reapplied each time the view is created.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_logocinema);
            actionBar.setBackgroundDrawable(new ColorDrawable(
                    Color.parseColor("#11476d")));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            // The transparent drawable blanks the icon so only the custom logo view shows.
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        }
    }

    private void initView() {
        mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        // Using the child fragment manager makes the tab fragments children of this fragment,
        // shown in realtabcontent.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        mTabHost.getTabWidget().setDividerDrawable(null);
        // For the selected tab, its tabSelected view is shown and its tabUnselected view hidden;
        // the other two tabs get the reverse. Each lookup is null-checked because adding the first
        // tab can make it current and fire this listener before tabs 1 and 2 exist.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals(TAG_1)) {
                    RelativeLayout ll1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (ll1 != null) {
                        RelativeLayout lls1 = (RelativeLayout) ll1.findViewById(R.id.tabSelected);
                        RelativeLayout llu1 = (RelativeLayout) ll1.findViewById(R.id.tabUnselected);
                        lls1.setVisibility(View.VISIBLE);
                        llu1.setVisibility(View.GONE);
                    }
                    RelativeLayout ll2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (ll2 != null) {
                        RelativeLayout lls2 = (RelativeLayout) ll2.findViewById(R.id.tabSelected);
                        RelativeLayout llu2 = (RelativeLayout) ll2.findViewById(R.id.tabUnselected);
                        lls2.setVisibility(View.GONE);
                        llu2.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout ll3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (ll3 != null) {
                        RelativeLayout lls3 = (RelativeLayout) ll3.findViewById(R.id.tabSelected);
                        RelativeLayout llu3 = (RelativeLayout) ll3.findViewById(R.id.tabUnselected);
                        lls3.setVisibility(View.GONE);
                        llu3.setVisibility(View.VISIBLE);
                    }

                    // Per-tab screen name, sent on every switch, including the automatic one when
                    // the first tab is added.
                    Tracker tracker = stateManager.getTracker();
                    tracker.setScreenName("/cinemaPreferiti");
                    tracker.send(new HitBuilders.AppViewBuilder().build());

                } else if (tabId == TAG_2) {
                    RelativeLayout ll1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (ll1 != null) {
                        RelativeLayout lls1 = (RelativeLayout) ll1.findViewById(R.id.tabSelected);
                        RelativeLayout llu1 = (RelativeLayout) ll1.findViewById(R.id.tabUnselected);
                        lls1.setVisibility(View.GONE);
                        llu1.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout ll2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (ll2 != null) {
                        RelativeLayout lls2 = (RelativeLayout) ll2.findViewById(R.id.tabSelected);
                        RelativeLayout llu2 = (RelativeLayout) ll2.findViewById(R.id.tabUnselected);
                        lls2.setVisibility(View.VISIBLE);
                        llu2.setVisibility(View.GONE);
                    }
                    RelativeLayout ll3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (ll3 != null) {
                        RelativeLayout lls3 = (RelativeLayout) ll3.findViewById(R.id.tabSelected);
                        RelativeLayout llu3 = (RelativeLayout) ll3.findViewById(R.id.tabUnselected);
                        lls3.setVisibility(View.GONE);
                        llu3.setVisibility(View.VISIBLE);
                    }

                    Tracker tracker = stateManager.getTracker();
                    tracker.setScreenName("/cinemaElenco");
                    tracker.send(new HitBuilders.AppViewBuilder().build());

                } else if (tabId == TAG_3) {
                    RelativeLayout ll1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (ll1 != null) {
                        RelativeLayout lls1 = (RelativeLayout) ll1.findViewById(R.id.tabSelected);
                        RelativeLayout llu1 = (RelativeLayout) ll1.findViewById(R.id.tabUnselected);
                        lls1.setVisibility(View.GONE);
                        llu1.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout ll2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (ll2 != null) {
                        RelativeLayout lls2 = (RelativeLayout) ll2.findViewById(R.id.tabSelected);
                        RelativeLayout llu2 = (RelativeLayout) ll2.findViewById(R.id.tabUnselected);
                        lls2.setVisibility(View.GONE);
                        llu2.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout ll3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (ll3 != null) {
                        RelativeLayout lls3 = (RelativeLayout) ll3.findViewById(R.id.tabSelected);
                        RelativeLayout llu3 = (RelativeLayout) ll3.findViewById(R.id.tabUnselected);
                        lls3.setVisibility(View.VISIBLE);
                        llu3.setVisibility(View.GONE);
                    }

                    Tracker tracker = stateManager.getTracker();
                    tracker.setScreenName("/cinemaMappa");
                    tracker.send(new HitBuilders.AppViewBuilder().build());
                }
            }
        });

        //Aggiungo i frammenti (tab)
        mTabHost.addTab(mTabHost.newTabSpec(TAG_1).setIndicator(createTabIndicator(getString(R.string.Preferiti).toUpperCase())), CinemaPreferitiFragment.class, null);
        // Both variants share TAG_2 and index 1, so the initial tab choice and onResume work the
        // same whichever list is used.
        if (Constants.HaveProvinces) {
            mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())), CinemaExpandableFragment.class, null);
        } else {
            mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())), CinemaListFragment.class, null);

        }
        // The locate tab is always added last, at index 2.
        mTabHost.addTab(mTabHost.newTabSpec(TAG_3).setIndicator(createTabIndicator(getString(R.string.Localizza).toUpperCase())), CinemaLocalizzaFragment.class, null);
    }

    /**
     * Inflates an indicator using the tab widget as parent for layout params, without attaching
     * it; addTab attaches it.
     */
    private View createTabIndicator(String label) {
        View tabIndicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
        TextView txtTitle1 = (TextView) tabIndicator.findViewById(R.id.text_view_tab_title1);
        // The same label goes into both title views, so the text shows whichever of them the
        // layout displays.
        txtTitle1.setText(label);
        TextView txtTitle2 = (TextView) tabIndicator.findViewById(R.id.text_view_tab_title2);
        txtTitle2.setText(label);
        return tabIndicator;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MyStateManager.showCinema and showCinemaId are static, so a request made from anywhere
        // in the app is seen here. The list tab's loader looks up that cinema and clears both
        // fields.
        if (MyStateManager.showCinema && !MyStateManager.showCinemaId.equals("")) {
            //Show the Elenco cinema tab
            mTabHost.setCurrentTab(1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the banner's resources together with the fragment.
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
