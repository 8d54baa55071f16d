/*
 * Builds a screen for picking a cinema for the film held as current in the app's shared state
 * manager. onCreateView inflates the layout, starts the poster load through showPoster, shows the
 * title, reveals a trailer button when the film has a trailer code, builds three tabs through
 * initView and, if banners are enabled, loads an ad whose result sets the tab content margins.
 * onViewCreated then restyles the activity's action bar. Switching tabs swaps each indicator
 * between its selected and unselected layout and logs a per-tab analytics screen. showPoster and
 * playMovie are static and take their views, state and activity as arguments.
 */
package com.gardalio.webtic2;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.thefinestartist.finestwebview.FinestWebView;

/**
 * Views, tab host and ad view belong to the view built in onCreateView; the application context
 * must be a DataManager, or the cast in onCreateView throws ClassCastException.
 */
public class ScegliCinemaFragment extends Fragment {
	/**
	 * Supplies the current film map, read here under the keys TitoloFilm, iCodTrailer,
	 * HashTitoloFilm and iCodFilm, plus the current cinema, the favorites list and the analytics
	 * tracker.
	 */
	private MyStateManager stateManager;
	private View rootView;
	private ActionBar actionBar;
	/**
	 * Assigned in initView; the ad listener sizes margins from MainActivity's own tab host, not
	 * from this one.
	 */
	public FragmentTabHost mTabHost;
	private AdView mAdView;
	/**
	 * Stays null unless onCreateView finds a non-blank iCodTrailer; the click listener checks it
	 * again before playing.
	 */
	private String trailerUrl=null;
	/**
	 * Tab ids compared in the change listener; the tabs are added in the order TAG_1, TAG_2,
	 * TAG_3, so they sit at indices 0, 1 and 2 of the tab widget.
	 */
	private static final String TAG_1 = "tab1";
	private static final String TAG_2 = "tab2";
	private static final String TAG_3 = "tab3";
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	
    	// attachToRoot is false because the fragment manager attaches the returned view to the
    	// container itself.
    	rootView = inflater.inflate(R.layout.fragment_sceglicinema, container, false);
    	setHasOptionsMenu(false);	
    	// With no options menu declared, invalidating makes the activity rebuild its menu without
    	// items from this fragment.
    	getActivity().invalidateOptionsMenu();
    	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	// Must run before showPoster and the title lookup, which both read the current film from
    	// this manager.
    	stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
    	
    	// Picasso loads asynchronously, so the rest of the setup continues while the poster
    	// downloads.
    	showPoster(this, rootView, stateManager);
		
		// A missing title leaves the layout's own text in place; a present one is shown in upper
		// case.
		if(stateManager.getCurFilm().get("TitoloFilm")!=null){
			TextView titolo=(TextView)rootView.findViewById(R.id.titolo);
			titolo.setText(stateManager.getCurFilm().get("TitoloFilm").toUpperCase());
		}
		
		// Has to come before the favorites check below, since mTabHost is only assigned inside
		// initView.
		initView();

		// The first added tab is shown by default; with zero favorite cinemas the screen opens on
		// index 1, the cinema list, instead.
		if (stateManager.getPreferiti(getActivity()).size() == 0){
			mTabHost.setCurrentTab(1);
		}
		
		// A null, empty or whitespace-only trailer code leaves the progress bar and button as the
		// layout defines them.
		if(stateManager.getCurFilm()!=null && stateManager.getCurFilm().get("iCodTrailer")!=null && !stateManager.getCurFilm().get("iCodTrailer").trim().equals("")){
			trailerUrl=stateManager.getCurFilm().get("iCodTrailer");
			ProgressBar trailerBar = (ProgressBar) rootView.findViewById(R.id.trailerProgress);
			Button trailer = (Button)rootView.findViewById(R.id.trailer);
			trailerBar.setVisibility(View.GONE);
			trailer.setVisibility(View.VISIBLE);
			trailer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(trailerUrl!=null)
						playMovie(getActivity(), trailerUrl);
				}
			});
		}

		if(Constants.HaveBanner){
			// If onCreateView runs again on the same fragment instance, the previous ad view is
			// released before its field is replaced.
			if (mAdView != null) mAdView.destroy();
			mAdView = (AdView)rootView.findViewById(R.id.adView);
			
		    AdRequest adRequest = new AdRequest.Builder().build();
		    mAdView.loadAd(adRequest);
			
			mAdView.setAdListener(new AdListener(){
				@Override
				public void onAdLoaded(){
					super.onAdLoaded();
					// Top margin is the activity tab bar height plus one pixel; bottom margin is
					// the banner height in pixels. For example a 48 px tab bar and a 50 dp banner
					// at density 2 give margins of 49 top and 100 bottom.
					int tabheight = ((MainActivity)getActivity()).mTabHost.getTabWidget().getHeight();
					
					FrameLayout cont = (FrameLayout)rootView.findViewById(R.id.realtabcontent);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cont.getLayoutParams();
					params.setMargins(0, tabheight+1, 0, mAdView.getAdSize().getHeightInPixels(getActivity()));
					cont.setLayoutParams(params);
				}
				
				@Override
				public void onAdFailedToLoad(int errorCode){
					super.onAdFailedToLoad(errorCode);
					int tabheight = ((MainActivity)getActivity()).mTabHost.getTabWidget().getHeight();
					FrameLayout cont = (FrameLayout)rootView.findViewById(R.id.realtabcontent);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cont.getLayoutParams();
					// On failure the top offset is kept but the bottom margin drops to zero, so
					// the content runs to the bottom edge.
					params.setMargins(0, tabheight+1, 0, 0);
					cont.setLayoutParams(params);
				}
			});
		}
		Tracker tracker = stateManager.getTracker();
		// String concatenation turns a missing title into the text "null" in the screen name.
		tracker.setScreenName("/sceglicinema/"+stateManager.getCurFilm().get("TitoloFilm"));
		tracker.send(new HitBuilders.AppViewBuilder().build());
    	return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	// Runs after onCreateView on each view creation; the cast requires the host to be an
    	// AppCompatActivity, and without a support action bar nothing is restyled.
    	actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
    	if(actionBar!=null){
    		
			actionBar.setDisplayHomeAsUpEnabled(true);
			// The custom layout must contain actionBarTitle, otherwise the lookup below yields
			// null and setText throws.
			actionBar.setCustomView(R.layout.actionbar_title);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#11476d")));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			// A transparent drawable replaces the icon so no icon is visible.
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			
            TextView actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
            actionBarTitle.setText(getString(R.string.ScegliCinema));
		}
    }
    
    private void initView(){
    	mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
    	// Using the child fragment manager nests the tab fragments inside this fragment, with
    	// realtabcontent as their container.
    	mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
    	// A null divider removes the separators drawn between tab indicators.
    	mTabHost.getTabWidget().setDividerDrawable(null);    
    	
    	mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Each branch shows tabSelected in the chosen tab and tabUnselected in the other
                // two, skipping any index with no view, then sends an analytics screen named after
                // that tab and the film title.
                if (tabId.equals(TAG_1)) {
            		RelativeLayout ll1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                	if (ll1 != null){
                		
                		RelativeLayout lls = (RelativeLayout) ll1.findViewById(R.id.tabSelected);
                		RelativeLayout llu = (RelativeLayout) ll1.findViewById(R.id.tabUnselected);
                		lls.setVisibility(View.VISIBLE);
                		llu.setVisibility(View.GONE);
                	}
                	RelativeLayout ll2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                	if (ll2 != null){
                		
                		RelativeLayout lls = (RelativeLayout) ll2.findViewById(R.id.tabSelected);
                		RelativeLayout llu = (RelativeLayout) ll2.findViewById(R.id.tabUnselected);
                		lls.setVisibility(View.GONE);
                		llu.setVisibility(View.VISIBLE);
                	}
                	
                	RelativeLayout ll3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                	if (ll3 != null){
                		
                		RelativeLayout lls = (RelativeLayout) ll3.findViewById(R.id.tabSelected);
                		RelativeLayout llu = (RelativeLayout) ll3.findViewById(R.id.tabUnselected);
                		lls.setVisibility(View.GONE);
                		llu.setVisibility(View.VISIBLE);
                	}
            		Tracker tracker = stateManager.getTracker();
            		tracker.setScreenName("/sceglicinemaPreferiti/"+stateManager.getCurFilm().get("TitoloFilm"));
            		tracker.send(new HitBuilders.AppViewBuilder().build());
				}else if (tabId == TAG_2) {
					RelativeLayout ll1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                	if (ll1 != null){
                		
                		RelativeLayout lls = (RelativeLayout) ll1.findViewById(R.id.tabSelected);
                		RelativeLayout llu = (RelativeLayout) ll1.findViewById(R.id.tabUnselected);
                		lls.setVisibility(View.GONE);
                		llu.setVisibility(View.VISIBLE);
                	}
                	RelativeLayout ll2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                	if (ll2 != null){
                		
                		RelativeLayout lls = (RelativeLayout) ll2.findViewById(R.id.tabSelected);
                		RelativeLayout llu = (RelativeLayout) ll2.findViewById(R.id.tabUnselected);
                		lls.setVisibility(View.VISIBLE);
                		llu.setVisibility(View.GONE);
                	}
                	
                	RelativeLayout ll3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                	if (ll3 != null){
                		
                		RelativeLayout lls = (RelativeLayout) ll3.findViewById(R.id.tabSelected);
                		RelativeLayout llu = (RelativeLayout) ll3.findViewById(R.id.tabUnselected);
                		lls.setVisibility(View.GONE);
                		llu.setVisibility(View.VISIBLE);
                	}
                	Tracker tracker = stateManager.getTracker();
            		tracker.setScreenName("/sceglicinemaElenco/"+stateManager.getCurFilm().get("TitoloFilm"));
            		tracker.send(new HitBuilders.AppViewBuilder().build());
				}
				else if (tabId == TAG_3) {
					RelativeLayout ll1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                	if (ll1 != null){
                		
                		RelativeLayout lls = (RelativeLayout) ll1.findViewById(R.id.tabSelected);
                		RelativeLayout llu = (RelativeLayout) ll1.findViewById(R.id.tabUnselected);
                		lls.setVisibility(View.GONE);
                		llu.setVisibility(View.VISIBLE);
                	}
                	RelativeLayout ll2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                	if (ll2 != null){
                		
                		RelativeLayout lls = (RelativeLayout) ll2.findViewById(R.id.tabSelected);
                		RelativeLayout llu = (RelativeLayout) ll2.findViewById(R.id.tabUnselected);
                		lls.setVisibility(View.GONE);
                		llu.setVisibility(View.VISIBLE);
                	}
                	
                	RelativeLayout ll3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                	if (ll3 != null){
                		
                		RelativeLayout lls = (RelativeLayout) ll3.findViewById(R.id.tabSelected);
                		RelativeLayout llu = (RelativeLayout) ll3.findViewById(R.id.tabUnselected);
                		lls.setVisibility(View.VISIBLE);
                		llu.setVisibility(View.GONE);
                	}
                	Tracker tracker = stateManager.getTracker();
            		tracker.setScreenName("/sceglicinemaMappa/"+stateManager.getCurFilm().get("TitoloFilm"));
            		tracker.send(new HitBuilders.AppViewBuilder().build());
				}
            }
        });

        // The same Bundle is passed as arguments to all three tab fragments, flagging that they
        // were opened from this screen.
        Bundle b = new Bundle();
        b.putBoolean("fromSceglicinema", true);

        mTabHost.addTab(mTabHost.newTabSpec(TAG_1).setIndicator(createTabIndicator(getString(R.string.Preferiti).toUpperCase())),	CinemaPreferitiFragment.class, b);
        
        // The same TAG_2 tab hosts either the expandable list or the flat list, depending on
        // Constants.HaveProvinces.
        if (Constants.HaveProvinces){
        	mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())),	CinemaExpandableFragment.class, b);
        } else {
        	mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())),	CinemaListFragment.class, b);
        }
        mTabHost.addTab(mTabHost.newTabSpec(TAG_3).setIndicator(createTabIndicator(getString(R.string.Localizza).toUpperCase())),	CinemaLocalizzaFragment.class, b);
    }
    
    /** Shows the current film's poster in locandina; SchedaFilmFragment shares it. */
    static void showPoster(final Fragment fragment, View rootView, MyStateManager stateManager) {
		// rootView must contain both locandina and locandinaProgress.
		final ImageView loc=(ImageView)rootView.findViewById(R.id.locandina);

		final ProgressBar locBar = (ProgressBar) rootView.findViewById(R.id.locandinaProgress);
		
		// A non-empty hash takes priority; otherwise the current cinema's id and the film code are
		// used, or cinema id 0 with the film code in single-cinema mode; failing all three, the
		// defaults of id 0 and film 0 remain. With no hash, cinema 12 and film 345, the query
		// carries idcinema=12 and idevento=345.
		String hash="";
		String idcinema="0";
		String icodfilm="0";
		if (stateManager.getCurFilm().containsKey("HashTitoloFilm") && stateManager.getCurFilm().get("HashTitoloFilm") !=null && !stateManager.getCurFilm().get("HashTitoloFilm").equals("")) {
			hash=stateManager.getCurFilm().get("HashTitoloFilm");
		} else if (stateManager.getCurCinema() != null){
			idcinema=stateManager.getCurCinema().get("id_cinema");
			icodfilm=stateManager.getCurFilm().get("iCodFilm");
		} else if (Constants.SingleCinema){
			idcinema="0";
			icodfilm=stateManager.getCurFilm().get("iCodFilm");
		}
		
		String imgUrl = "http://posters.example/iphone/HandlerLocandina.ashx?idcinema="+idcinema+"&idevento="+icodfilm+"&t=0&i=png-l&hash="+hash;
		// Picasso runs the callback after the load ends; both outcomes hide the progress bar, and
		// an error shows the non_poster drawable instead.
		Picasso.with(fragment.getActivity())
		.load(imgUrl)
		.into(loc, new Callback() {
		    @Override
		    public void onSuccess() {
		    	// INVISIBLE rather than GONE keeps the bar's layout space, so surrounding views do
		    	// not shift.
		    	locBar.setVisibility(View.INVISIBLE);
		    	loc.setVisibility(View.VISIBLE);
		    }

		    @Override
		    public void onError() {
		    	locBar.setVisibility(View.INVISIBLE);
		    	loc.setImageDrawable(loc.getResources().getDrawable(R.drawable.non_poster));
		    	loc.setVisibility(View.VISIBLE);
		    }
		});
    }

    /** Plays a trailer url; SchedaFilmFragment shares it. */
    static void playMovie(Activity activity, String trailerUrl){
    	// Only a url ending in lowercase .mp4 goes straight to TrailerActivity; any other url is
    	// tried as a YouTube link first.
    	if (trailerUrl.contains(".mp4") && trailerUrl.endsWith(".mp4")) {
			Intent videoPlaybackActivity = new Intent(activity, TrailerActivity.class);
			videoPlaybackActivity.putExtra("url", trailerUrl);
			activity.startActivity(videoPlaybackActivity);
		} else {
			// When an id can be extracted, only the id is passed, marked with the type youtube,
			// instead of the full url.
			if (DataManager.getYouTubeId(trailerUrl) != null){
				String youtubeId = DataManager.getYouTubeId(trailerUrl);
				Intent videoPlaybackActivity = new Intent(activity, TrailerActivity.class);
				videoPlaybackActivity.putExtra("url", youtubeId);
				videoPlaybackActivity.putExtra("type", "youtube");
				activity.startActivity(videoPlaybackActivity);
			} else {
				// neither an mp4 file nor a YouTube link: open it in the in-app browser
				new FinestWebView.Builder(activity).show(trailerUrl);
			}
		}
    }
    
    /**
     * The indicator is inflated with the tab widget as parent for its layout params but not
     * attached; the tab host adds it through setIndicator.
     */
    private View createTabIndicator(String text) {
    	View tab = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
    	TextView txtTitle1 = (TextView) tab.findViewById(R.id.text_view_tab_title1);
    	// Both title views get the same text, so the label matches in the selected and the
    	// unselected layout.
    	txtTitle1.setText(text);
    	
    	TextView txtTitle2 = (TextView) tab.findViewById(R.id.text_view_tab_title2);
    	txtTitle2.setText(text);
    	return tab;
    }
    
	/**
	 * Only the superclass behaviour runs here.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Result handling is left to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public void onPause() {
        super.onPause();
    }
	
	/**
	 * Ad views hold resources that need destroy once the fragment ends.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
        // mAdView stays null when banners are disabled, so the check avoids calling destroy on
        // null.
        if (mAdView != null) {
            mAdView.destroy();
        }
    }
	
	/**
	 * No extra state is saved; the screen rebuilds everything from the state manager in
	 * onCreateView.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
