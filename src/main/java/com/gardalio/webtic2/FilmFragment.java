/*
 * Hosts the film section as a FragmentTabHost with two child tabs, FilmOggiFragment and
 * FilmAZFragment, and restyles their indicators and reports an analytics screen on every tab
 * change. It reads shared state from the MyStateManager of the DataManager application. It
 * registers the parent container as the current fragment, applies a one-shot sub-tab index set
 * from Home, and in onResume jumps to the second tab when the static film flags ask for it. When
 * banners are enabled, it loads an AdView and, once the ad loads or fails, sets the tab content
 * margins. onViewCreated then styles the support action bar.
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

public class FilmFragment extends Fragment {

    /**
     * Same application object that stateManager comes from; the cast throws ClassCastException
     * unless the Application is a DataManager.
     */
    public DataManager dataManager;
    private MyStateManager stateManager;

    /**
     * Created in initView during onCreateView, so it exists before onResume or the tab listener
     * use it.
     */
    private FragmentTabHost mTabHost;
    /**
     * Passed to newTabSpec and matched in the tab-change listener to choose which indicator shows
     * as selected and which screen name is tracked.
     */
    private static final String TAG_1 = "tab1";
    private static final String TAG_2 = "tab2";
    private static final String TAG_3 = "tab3";

    /**
     * Kept so the ad can be destroyed in onDestroy or when the view is rebuilt; it stays null when
     * banners are off.
     */
    private AdView mAdView;

    /**
     * Kept because the ad callbacks run later and look up realtabcontent in it.
     */
    private View rootView;

    private ActionBar actionBar;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(
                R.layout.fragment_film, container, false);

        // Invalidating makes the activity rebuild its options menu now that this fragment declares
        // none.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        //Set orientation to portrait
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        stateManager = ((DataManager)getActivity().getApplicationContext()).getStateManager();
        dataManager = (DataManager) getActivity().getApplication();

        // Child screens navigate through stateManager.getCurFragment().replaceFragment(...), so
        // this fragment must sit inside a BaseContainerFragment or the cast fails.
        stateManager.setCurFragment((BaseContainerFragment) getParentFragment());

        // Must run before setCurrentTab below, because it creates mTabHost and adds the tabs.
        initView();

        // The sub-tab chosen on Home is shown once.
        if (stateManager.getHomeSubTab() >= 0) {
            // A stored 1 opens the second tab and is then reset to -1; any negative value means no
            // request.
            mTabHost.setCurrentTab(stateManager.getHomeSubTab());
            stateManager.setHomeSubTab(-1);
        }

        //Admob
        if (Constants.HaveBanner) {
            // A view recreated from the back stack gets a new ad view: the old one is released.
            if (mAdView != null) mAdView.destroy();
            // A newly created AdView is attached to every inflated layout, so the reference is
            // refreshed each time the view is built.
            mAdView = (AdView) rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // Both callbacks place realtabcontent below the activity's tab widget plus 1 px. They
            // differ only in the bottom margin that is kept for the banner.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The ad may load after the user has left this section.
                    if (getActivity() == null) return;

                    // The host activity must be a MainActivity; its public tab host gives the
                    // height to clear.
                    int tabheight = ((MainActivity)getActivity()).mTabHost.getTabWidget().getHeight();

                    FrameLayout cont = (FrameLayout) rootView.findViewById(R.id.realtabcontent);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cont.getLayoutParams();
                    // For example, a 120 px tab widget and a 150 px ad give a top margin of 121
                    // and a bottom margin of 150.
                    params.setMargins(0, tabheight+1, 0, mAdView.getAdSize().getHeightInPixels(getActivity()));
                    cont.setLayoutParams(params);

                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (getActivity() == null) return;

                    int tabheight = ((MainActivity)getActivity()).mTabHost.getTabWidget().getHeight();

                    FrameLayout cont = (FrameLayout) rootView.findViewById(R.id.realtabcontent);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cont.getLayoutParams();
                    // No ad is shown, so no bottom space is reserved and the content reaches the
                    // bottom edge.
                    params.setMargins(0, tabheight+1, 0, 0);
                    cont.setLayoutParams(params);

                }
            });
        }


        //Tracker
        Tracker tracker = stateManager.getTracker();
        // The screen name stays set on the shared tracker and applies to later hits until another
        // screen changes it.
        tracker.setScreenName("/film");
        tracker.send(new HitBuilders.AppViewBuilder().build());


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Prepare actionBar
        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_logocinema);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#11476d")));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            // The transparent drawable replaces the icon, leaving the custom logo layout as the
            // visible content.
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }
    }

    private void initView() {
        mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        // setup must precede addTab. Using the child fragment manager nests the tab fragments
        // inside this fragment, and their views go into realtabcontent.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        mTabHost.getTabWidget().setDividerDrawable(null); //Set divider to NULL

        // Registered before addTab so that selecting the first added tab also reaches it. At that
        // moment the later tab views do not exist yet, which is why each getChildTabViewAt result
        // is null-checked.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if(tabId.equals(TAG_1)){

                    // Each indicator holds a tabSelected and a tabUnselected layout. Selecting a
                    // tab shows the selected layout in its own indicator and the unselected layout
                    // in every other one.
                    RelativeLayout ll1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (ll1 != null) {
                        RelativeLayout lls = (RelativeLayout) ll1.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout) ll1.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.VISIBLE);
                        llu.setVisibility(View.GONE);
                    }
                    RelativeLayout ll2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (ll2 != null) {
                        RelativeLayout lls = (RelativeLayout) ll2.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout) ll2.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.GONE);
                        llu.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout ll3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (ll3 != null) {
                        RelativeLayout lls = (RelativeLayout) ll3.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout) ll3.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.GONE);
                        llu.setVisibility(View.VISIBLE);
                    }

                    //Tracker
                    Tracker tracker = stateManager.getTracker();
                    // Each branch ends by tracking its own screen name: "/filmOggi", "/filmAZ" or
                    // "/OAC".
                    tracker.setScreenName("/filmOggi");
                    tracker.send(new HitBuilders.AppViewBuilder().build());

                } else if(tabId == TAG_2) {
                    // Second branch: only the indicator at index 1 shows its selected layout.
                    RelativeLayout ll1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (ll1 != null) {
                        RelativeLayout lls = (RelativeLayout) ll1.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout) ll1.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.GONE);
                        llu.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout ll2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (ll2 != null) {
                        RelativeLayout lls = (RelativeLayout) ll2.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout) ll2.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.VISIBLE);
                        llu.setVisibility(View.GONE);
                    }
                    RelativeLayout ll3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (ll3 != null) {
                        RelativeLayout lls = (RelativeLayout) ll3.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout) ll3.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.GONE);
                        llu.setVisibility(View.VISIBLE);
                    }

                    //Tracker
                    Tracker tracker = stateManager.getTracker();
                    tracker.setScreenName("/filmAZ");
                    tracker.send(new HitBuilders.AppViewBuilder().build());
                }  else if(tabId == TAG_3) {
                    // Third branch: only the indicator at index 2 shows its selected layout.
                    RelativeLayout ll1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (ll1 != null) {
                        RelativeLayout lls = (RelativeLayout) ll1.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout) ll1.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.GONE);
                        llu.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout ll2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (ll2 != null) {
                        RelativeLayout lls = (RelativeLayout) ll2.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout) ll2.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.GONE);
                        llu.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout ll3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (ll3 != null) {
                        RelativeLayout lls = (RelativeLayout) ll3.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout) ll3.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.VISIBLE);
                        llu.setVisibility(View.GONE);
                    }

                    //Tracker
                    Tracker tracker = stateManager.getTracker();
                    tracker.setScreenName("/OAC");
                    tracker.send(new HitBuilders.AppViewBuilder().build());
                }
            }
        });

        // Labels are upper-cased in the default locale, and line breaks become spaces so a
        // multi-line string resource fits on one line. Each tab is created with null arguments.
        mTabHost.addTab(
                mTabHost.newTabSpec(TAG_1).setIndicator(
                        createTabIndicator(getString(R.string.FilmDiOggi).toUpperCase().replace("\n"," "))),
                FilmOggiFragment.class, null);
        mTabHost.addTab(
                mTabHost.newTabSpec(TAG_2).setIndicator(
                        createTabIndicator(getString(R.string.FilmsAZ).toUpperCase().replace("\n"," "))),
                FilmAZFragment.class, null);

    }

    /**
     * Return the tab View
     *
     * @param label
     *            - Tab text
     * @return - View
     */
    private View createTabIndicator(String label) {

        // The tab widget is passed only so layout params resolve; setIndicator attaches the view
        // later.
        View tabIndicator = LayoutInflater.from(getActivity()).inflate(
                R.layout.tab_indicator, mTabHost.getTabWidget(), false);

        // The label is written into both title views because the selected and unselected layouts
        // each carry their own text.
        TextView txtTitle1 = (TextView) tabIndicator.findViewById(R.id.text_view_tab_title1);
        txtTitle1.setText(label);
        TextView txtTitle2 = (TextView) tabIndicator.findViewById(R.id.text_view_tab_title2);
        txtTitle2.setText(label);

        return tabIndicator;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Switch tabs
        if (MyStateManager.showFilm || MyStateManager.showSchedaFilm) {
            // Runs on every resume while either static flag is set, because the flags are not
            // cleared here. showFilmId must be non-null or equals throws.
            if (!MyStateManager.showFilmId.equals("")) {
                // Index 1 is the FilmAZFragment tab.
                mTabHost.setCurrentTab(1);
            }
        }


    }

    /**
     * This override and the ones below only forward to Fragment; no tab state is written to
     * outState.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the ad view built in onCreateView.
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
