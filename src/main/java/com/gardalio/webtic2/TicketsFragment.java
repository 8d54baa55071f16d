/*
 * Shows a three-tab screen with tabs labelled Preferiti, Cinema and Localizza, built on a
 * FragmentTabHost whose child fragments all receive a "fromTickets" flag. It also styles the
 * action bar and offers a logout confirmation. In onCreateView it registers the parent container
 * with the shared state manager first, because both the "cinema" argument and logout later replace
 * content through that container. initView then builds the tabs and a listener that swaps each
 * indicator between its selected and unselected layout. When the view is created, the screen is
 * reported to the analytics tracker.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Tab tags are matched in the change listener and map to tab indices 0, 1 and 2 in the order
 * initView adds them.
 */
public class TicketsFragment extends Fragment {
	private static final String TAG_1 = "tab1";
	private static final String TAG_2 = "tab2";
	private static final String TAG_3 = "tab3";
    private FragmentTabHost mTabHost;
    private MyStateManager stateManager;
    /**
     * Instance field rather than view state, so it survives the view being rebuilt while this
     * fragment object lives and stops the "cinema" redirect from firing twice.
     */
    private boolean loaded = false;
    private ImageView logout;
    private TextView title;
    private ActionBar actionBar;
    /**
     * Set from the "cinema" argument and stays null when the argument is absent, which skips the
     * redirect.
     */
    private String toCinema = null;
    private View rootView;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.fragment_tickets, container, false);
    	// No menu items from this fragment; invalidating makes the activity rebuild its menu
    	// without them.
    	setHasOptionsMenu(false);
    	getActivity().invalidateOptionsMenu();
    	
    	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);
    	
    	if (getArguments() != null && getArguments().containsKey("cinema")) {
    		toCinema = getArguments().getString("cinema");
    	}

		stateManager = ((DataManager)getActivity().getApplicationContext()).getStateManager();
		// Must run before any replaceFragment call below or in logout, since those go through
		// getCurFragment().
		stateManager.setCurFragment((BaseContainerFragment) getParentFragment());

		logout = (ImageView)rootView.findViewById(R.id.logout);
        Drawable mLogout = getResources().getDrawable(R.drawable.logout);
        // The logout icon is recoloured through the state manager before being shown.
        logout.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), mLogout));

		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});

		initView();
        
		// With an empty preferiti list the screen opens on index 1, the Cinema tab, instead of the
		// empty first tab.
		if (stateManager.getPreferiti(getActivity()).size() == 0)
		{
        	mTabHost.setCurrentTab(1);
		}

		// Opens MyPrenotazioniFragment for the passed cinema at most once per fragment instance;
		// returning to this view later does not repeat it.
		if (toCinema != null && !loaded) {
			loaded = true;
			Bundle bundle = new Bundle();
			bundle.putString("cinema", toCinema);
			MyPrenotazioniFragment fragment = new MyPrenotazioniFragment();
			fragment.setArguments(bundle);
			stateManager.getCurFragment().replaceFragment(fragment, true);
		}
         
        // Each view creation sends one "/mytickets" screen hit.
        Tracker tracker = stateManager.getTracker();
        tracker.setScreenName("/mytickets");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        return rootView;
    }

    private void initView() {
    	
    	mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
    	// setup must precede addTab; child fragments are placed in realtabcontent through the
    	// child fragment manager.
    	mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
    	
    	mTabHost.getTabWidget().setDividerDrawable(null);
    	
    	// For the chosen tab, its tabSelected layout is shown and tabUnselected hidden; the other
    	// two indicators get the reverse, so exactly one appears selected. Null checks cover
    	// indicators not yet added.
    	mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {          
            @Override
            public void onTabChanged(String tabId) {
            	
            	if (tabId.equals(TAG_1))
            	{
            		RelativeLayout ll1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
            		if (ll1 != null)
            		{
            			RelativeLayout lls = (RelativeLayout) ll1.findViewById(R.id.tabSelected);
            			RelativeLayout llu = (RelativeLayout) ll1.findViewById(R.id.tabUnselected);
            			lls.setVisibility(View.VISIBLE);
            			llu.setVisibility(View.GONE);
            		}
            		RelativeLayout ll2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
            		if (ll2 != null)
            		{
            			RelativeLayout lls = (RelativeLayout) ll2.findViewById(R.id.tabSelected);
            			RelativeLayout llu = (RelativeLayout) ll2.findViewById(R.id.tabUnselected);
            			lls.setVisibility(View.GONE);
            			llu.setVisibility(View.VISIBLE);
            		}
            		RelativeLayout ll3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
            		if (ll3 != null)
            		{
            			RelativeLayout lls = (RelativeLayout) ll3.findViewById(R.id.tabSelected);
            			RelativeLayout llu = (RelativeLayout) ll3.findViewById(R.id.tabUnselected);
            			lls.setVisibility(View.GONE);
            			llu.setVisibility(View.VISIBLE);
            		}
            	}
            	else if (tabId == TAG_2) {
            		RelativeLayout ll1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
            		if (ll1 != null)
            		{
            			RelativeLayout lls = (RelativeLayout) ll1.findViewById(R.id.tabSelected);
            			RelativeLayout llu = (RelativeLayout) ll1.findViewById(R.id.tabUnselected);
            			lls.setVisibility(View.GONE);
            			llu.setVisibility(View.VISIBLE);
            		}
            		RelativeLayout ll2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
            		if (ll2 != null)
            		{
            			RelativeLayout lls = (RelativeLayout) ll2.findViewById(R.id.tabSelected);
            			RelativeLayout llu = (RelativeLayout) ll2.findViewById(R.id.tabUnselected);
            			lls.setVisibility(View.VISIBLE);
            			llu.setVisibility(View.GONE);
            		}
            		RelativeLayout ll3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
            		if (ll3 != null)
            		{
            			RelativeLayout lls = (RelativeLayout) ll3.findViewById(R.id.tabSelected);
            			RelativeLayout llu = (RelativeLayout) ll3.findViewById(R.id.tabUnselected);
            			lls.setVisibility(View.GONE);
            			llu.setVisibility(View.VISIBLE);
            		}
            	}
            	else if (tabId == TAG_3) {
            		RelativeLayout ll1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
            		if (ll1 != null)
            		{
            			RelativeLayout lls = (RelativeLayout) ll1.findViewById(R.id.tabSelected);
            			RelativeLayout llu = (RelativeLayout) ll1.findViewById(R.id.tabUnselected);
            			lls.setVisibility(View.GONE);
            			llu.setVisibility(View.VISIBLE);
            		}
            		RelativeLayout ll2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
            		if (ll2 != null)
            		{
            			RelativeLayout lls = (RelativeLayout) ll2.findViewById(R.id.tabSelected);
            			RelativeLayout llu = (RelativeLayout) ll2.findViewById(R.id.tabUnselected);
            			lls.setVisibility(View.GONE);
            			llu.setVisibility(View.VISIBLE);
            		}
            		RelativeLayout ll3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
            		if (ll3 != null)
            		{
            			RelativeLayout lls = (RelativeLayout) ll3.findViewById(R.id.tabSelected);
            			RelativeLayout llu = (RelativeLayout) ll3.findViewById(R.id.tabUnselected);
            			lls.setVisibility(View.VISIBLE);
            			llu.setVisibility(View.GONE);
            		}
            	}
            }
        });
    	

    	// One Bundle instance is shared by all three tabs, each of which receives fromTickets =
    	// true.
    	Bundle bundle = new Bundle();
    	bundle.putBoolean("fromTickets", true);
    	mTabHost.addTab(mTabHost.newTabSpec(TAG_1).setIndicator(createTabIndicator(getString(R.string.Preferiti).toUpperCase())), CinemaPreferitiFragment.class, bundle);
    	// Constants.HaveProvinces chooses which fragment class fills the Cinema tab; the tag stays
    	// TAG_2 either way, so the listener treats both the same.
    	if (Constants.HaveProvinces) {
        	mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())), CinemaExpandableFragment.class, bundle);    		
    	}
    	else {
        	mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())), CinemaListFragment.class, bundle);    		
    	}
    	mTabHost.addTab(mTabHost.newTabSpec(TAG_3).setIndicator(createTabIndicator(getString(R.string.Localizza).toUpperCase())), CinemaLocalizzaFragment.class, bundle);
    }
    
    /**
     * Inflated against the tab widget for layout params but not attached; addTab attaches it. The
     * same label goes into both title views.
     */
    private View createTabIndicator(String label) {
		final View tabIndicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator,
			mTabHost.getTabWidget(), false);
		TextView txtTitle1 = (TextView) tabIndicator.findViewById(R.id.text_view_tab_title1);
		txtTitle1.setText(label);
		TextView txtTitle2 = (TextView) tabIndicator.findViewById(R.id.text_view_tab_title2);
		txtTitle2.setText(label);
		return tabIndicator;
	}
		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

    	actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

		// Only configured when the activity has a support action bar. It gets a custom logo
		// layout, a black background, no title and a transparent icon.
		if (actionBar != null) {

	    	actionBar.setDisplayHomeAsUpEnabled(false);

	    	actionBar.setCustomView(R.layout.actionbar_logowebtic);

	        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.WebticBlack)));

	        actionBar.setDisplayShowTitleEnabled(false);
	        actionBar.setDisplayShowCustomEnabled(true);

	        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	        
		}
	}
	
    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
   
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
	
    private void logout()
    {
        // The dialog cannot be dismissed by back or outside touch, so one of its two buttons must
        // be chosen.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.LogoutMessage))
               .setCancelable(false)
               .setTitle(getString(R.string.Logout))
               .setNegativeButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
        				
						// Logged-out state is set before LoginFragment is shown. Unlike the
						// redirect above, the replacement passes false as its second argument.
						stateManager.setIsLogged(false);
						
						LoginFragment fragment = new LoginFragment();
						
						Bundle bundle = new Bundle();
		    			bundle.putBoolean("fromTickets", true);
						fragment.setArguments(bundle);
						
						stateManager.getCurFragment().replaceFragment(fragment, false);
                   }
               })
               .setNeutralButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
         // Nothing is added to outState, so toCinema and loaded come back only from the arguments
         // and field values of the current instance.
         super.onSaveInstanceState(outState);
    }

}
