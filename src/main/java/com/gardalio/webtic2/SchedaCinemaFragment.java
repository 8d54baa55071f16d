/*
 * Shows the details screen for the cinema held as current in the shared MyStateManager, which is
 * taken from the application context. On first creation it starts an APIGetInfoCinema fetch whose
 * callbacks switch to the UI thread, store the result and fill in the phone line; on failure they
 * show a retry dialog. It also fills the name, address and city header, a favourites toggle, and a
 * FragmentTabHost with FilmOggiFragment and FilmAZFragment. When Constants.HaveBanner is set, an
 * ad banner's load result sets the tab content margins. onViewCreated styles the action bar, and
 * the options menu adds one item that opens navigation to the cinema's coordinates.
 * Constants.SingleCinema switches several branches: favourites are hidden, the up arrow is off,
 * and the header is filled from the fetched info.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.NavigationTool;
import com.gardalio.helper.api.APIGetInfoCinema;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

public class SchedaCinemaFragment extends Fragment {

    /**
     * Tab ids used both when registering tabs in initView and in the tab change listener to tell
     * which tab is now selected.
     */
    private static final String TAG_1 = "tab1";
    private static final String TAG_2 = "tab2";
    private static final String TAG_3 = "tab3";

	//core
	private View rootView;
	/**
	 * While false, onCreateView starts a fresh server fetch; otherwise it reuses the cinema info
	 * already stored in the state manager.
	 */
	private boolean loaded = false;
	
	//ui
	private AdView mAdView;
	/**
	 * Set up in initView; the tab change listener reads its tab views by index.
	 */
	private FragmentTabHost mTabHost;
	private ActionBar actionBar;
	private TextView title;
	
	//data
	private MyStateManager stateManager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and the framework attaches
		// it to the container.
		this.rootView = inflater.inflate(R.layout.fragment_schedacinema, container, false);

        // Without this onCreateOptionsMenu is never called, so the navigation item would not
        // appear; the invalidate makes the activity rebuild its menu now.
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();

        // Locks this screen to portrait while it is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//get data stateManager
    	this.stateManager = ((DataManager)getActivity().getApplicationContext()).getStateManager();

        // In single-cinema mode the parent fragment becomes the current container, which the error
        // dialog's Ok button later pops; the cast requires the parent to be a
        // BaseContainerFragment.
        if (Constants.SingleCinema) {
            this.stateManager.setCurFragment((BaseContainerFragment) getParentFragment());
        }

		// The fetch is asynchronous, so the phone line is filled later by its callback; the else
		// branch fills it at once from cached info.
		if (!this.loaded)
			this.refreshAction();
        else if (stateManager.getCurCinemaInfo() != null)
            this.setCinemaInfo();
		
		//set data
		if (stateManager.getCurCinema() != null) {
			// Each header field is written only when its key is present. Values are lowercased and
			// then word-capitalized, and "Uci " is turned back to upper case, e.g. "UCI LUX"
			// becomes "uci lux", then "Uci Lux", then "UCI Lux".
			if (stateManager.getCurCinema().get("cinema") != null) {
				TextView nome = (TextView) rootView.findViewById(R.id.nome);
				nome.setText(WordUtils.capitalize(stateManager.getCurCinema().get("cinema").toLowerCase()).replace("Uci ", "UCI "));
			}
			if (stateManager.getCurCinema().get("indirizzo") != null) {
				TextView indirizzo = (TextView) rootView.findViewById(R.id.indirizzo);
				indirizzo.setText(WordUtils.capitalize(stateManager.getCurCinema().get("indirizzo").toLowerCase()));
			}
			// City and province are joined with a comma, e.g. "MILANO" and "MI" give "Milano, Mi";
			// with only a province the text starts with ", ".
			String txt = "";
			if (stateManager.getCurCinema().get("citta") != null)
				 txt = WordUtils.capitalize(stateManager.getCurCinema().get("citta").toLowerCase());
			if (stateManager.getCurCinema().get("provincia") != null)
				txt += ", " + WordUtils.capitalize(stateManager.getCurCinema().get("provincia").toLowerCase());
			// The city view is always set, so it is cleared when neither key exists.
			TextView citta = (TextView) rootView.findViewById(R.id.citta);
			citta.setText(txt);
		}

		// Declared final so the click listener can change its selected state.
		final Button preferiti = (Button) rootView.findViewById(R.id.btnPreferiti);
		if (!Constants.SingleCinema) {
            preferiti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Membership is checked again on each click, so the toggle follows the stored
                    // favourites rather than the button's own state; the selected flag mirrors the
                    // result for the button's drawable.
                    if (stateManager.isPreferito(getActivity(), stateManager.getCurCinema())) {
                        stateManager.delPreferiti(getActivity(), stateManager.getCurCinema());
                        preferiti.setSelected(false);
                    } else {
                        stateManager.addPreferiti(getActivity(), stateManager.getCurCinema());
                        preferiti.setSelected(true);
                    }
                }
            });

            // The initial selected state comes from the stored favourites for the current cinema.
            preferiti.setSelected(stateManager.isPreferito(getActivity(), stateManager.getCurCinema()));
        }
        else
            preferiti.setVisibility(View.GONE);

        //init
		this.initView();

        // A previous AdView is destroyed before its reference is replaced, so only the new banner
        // stays loaded.
        if (Constants.HaveBanner) {
            if (mAdView != null) mAdView.destroy();
            this.mAdView = (AdView) rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            // Start loading the ad in the background.
            mAdView.loadAd(adRequest);
            // Adjust the tab content margins to leave room for the banner
            mAdView.setAdListener(new AdListener() {
			   @Override
			   public void onAdLoaded() {
			      super.onAdLoaded();

                  // Content is placed between the activity's tab bar and the banner: the top
                  // margin is the tab widget height plus one and the bottom margin is the banner
                  // height in pixels, e.g. tabs 120px and banner 150px give top 121 and bottom
                  // 150. This casts the host activity to MainActivity.
                  int tabheight = ((MainActivity)getActivity()).mTabHost.getTabWidget().getHeight();

                  FrameLayout cont = (FrameLayout) rootView.findViewById(R.id.realtabcontent);
                  RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)cont.getLayoutParams();
                  params.setMargins(0, (tabheight + 1), 0, (mAdView.getAdSize().getHeightInPixels(getActivity())));
                  cont.setLayoutParams(params);
			   }

               @Override
               public void onAdFailedToLoad(int errorCode) {
                   super.onAdFailedToLoad(errorCode);

                   // Without a banner the bottom margin is zero, so the content reaches the bottom
                   // of the screen; the top margin matches the loaded case.
                   int tabheight = ((MainActivity) getActivity()).mTabHost.getTabWidget().getHeight();

                   FrameLayout cont = (FrameLayout) rootView.findViewById(R.id.realtabcontent);
                   RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cont.getLayoutParams();
                   params.setMargins(0, (tabheight + 1), 0, 0);

                   cont.setLayoutParams(params);
               }
            });
        }
		
		// The id forms the analytics screen name, e.g. "/schedacinema/0" in single-cinema mode;
		// otherwise the current cinema's id_cinema is used.
		String id_cinema = "";

        if (Constants.SingleCinema)
            id_cinema = "0";
        else
            id_cinema = stateManager.getCurCinema().get("id_cinema");

        // Sends one screen-view hit each time the view is created.
        Tracker tracker = this.stateManager.getTracker();
        tracker.setScreenName("/schedacinema/" + id_cinema);
        tracker.send(new HitBuilders.AppViewBuilder().build());
		
		return rootView;
	}

    /**
     * Creates the API client with a callback and requests the full data. Both callbacks hop to the
     * UI thread and do nothing when the fragment is no longer attached to an activity, since
     * getActivity() is then null.
     */
    private void refreshAction() {
        APIGetInfoCinema api = new APIGetInfoCinema(getActivity(), new APIGetInfoCinema.APIGetInfoCinemaCallback() {
            @Override
            public void onAPIGetInfoCinemaOk(final HashMap<String, String> info) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stored before anything else so setCinemaInfo and later re-created
                            // views read the new info.
                            stateManager.setCurCinemaInfo(info);
                            // In single-cinema mode the fetched map, with "nome" copied to
                            // "cinema", becomes the current cinema. Name and address here are not
                            // lowercased first, and capitalize only raises the first letter of
                            // each word, so upper-case server text stays upper case.
                            if (Constants.SingleCinema) {
                                info.put("cinema", info.get("nome"));
                                stateManager.setCurCinema(info);
                                TextView nome = (TextView) rootView.findViewById(R.id.nome);
                                nome.setText(WordUtils.capitalize(info.get("nome")));
                                TextView indirizzo = (TextView) rootView.findViewById(R.id.indirizzo);
                                indirizzo.setText(WordUtils.capitalize(info.get("indirizzo")));
                                String txt = "";
                                // The key checks run on the current cinema, which is now the same
                                // map as info.
                                if (stateManager.getCurCinema().get("citta") != null)
                                    txt = WordUtils.capitalize(info.get("citta").toLowerCase());
                                if (stateManager.getCurCinema().get("provincia") != null)
                                    txt += ", " + WordUtils.capitalize(info.get("provincia").toLowerCase());
                                TextView citta = (TextView) rootView.findViewById(R.id.citta);
                                citta.setText(txt);
                            }
                            // Runs in both modes so the phone line is filled once info arrives.
                            setCinemaInfo();
                        }
                    });

                }
            }

            @Override
            public void onAPIGetInfoCinemaError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any API error leads to the modal dialog in loadError.
                            loadError();
                        }
                    });
                }
            }
        });

        //richiedo i dati fulldata
        api.getFullData();
    }

    /**
     * Prefers "telefono" and falls back to "telefono_call_center" when the first is null or blank.
     * The text is a bold "Tel" label, a colon and the number rendered as HTML. With neither value
     * present the view keeps its layout text.
     */
    private void setCinemaInfo() {
        if (this.stateManager.getCurCinemaInfo() != null) {

            TextView tel = (TextView) rootView.findViewById(R.id.tel);

            if (stateManager.getCurCinemaInfo().get("telefono") != null && !stateManager.getCurCinemaInfo().get("telefono").trim().equals("")) {
                tel.setText(Html.fromHtml("<b>" + getString(R.string.Tel) + ":</b> " + stateManager.getCurCinemaInfo().get("telefono")));
            }
            else if (stateManager.getCurCinemaInfo().get("telefono_call_center") != null && !stateManager.getCurCinemaInfo().get("telefono_call_center").trim().equals("")) {
                tel.setText(Html.fromHtml("<b>" + getString(R.string.Tel) + ":</b> " + stateManager.getCurCinemaInfo().get("telefono_call_center")));
            }

        }
    }

    /**
     * A non-cancelable dialog with two buttons. Ok pops the current container fragment, leaving
     * this screen. Retry calls refreshAction again, so each further failure opens a new dialog.
     */
    private void loadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        stateManager.getCurFragment().popFragment();
                    }
                });
        builder.setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                refreshAction();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }
	
	/**
	 * Sets up the action bar each time the view is created. The null check covers an activity
	 * without a support action bar. The up arrow is shown only when several cinemas can be
	 * browsed.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		//SETTO LA ACTIONBAR
    	this.actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (this.actionBar != null) {
            if (!Constants.SingleCinema)
                this.actionBar.setDisplayHomeAsUpEnabled(true);
            else
                this.actionBar.setDisplayHomeAsUpEnabled(false);
            this.actionBar.setCustomView(R.layout.actionbar_title);
            this.actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#11476d")));
            this.actionBar.setDisplayShowTitleEnabled(false);
            this.actionBar.setDisplayShowCustomEnabled(true);
            this.actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            // The title view exists only after setCustomView above, which is why this lookup comes
            // after it.
            TextView actionBarTitle = (TextView) this.actionBar.getCustomView().findViewById(R.id.actionBarTitle);
            actionBarTitle.setText(getString(R.string.SchedaCinema));
        }
	}
	
	/**
	 * setup must run before addTab, since it binds the child fragment manager and the
	 * realtabcontent container that tab fragments are placed in. The change listener shows the
	 * tabSelected layout of the chosen tab and the tabUnselected layout of the others.
	 * getChildTabViewAt returns null for an index with no tab, which is why each lookup is
	 * checked.
	 */
	private void initView() {
		//TABHOST
        this.mTabHost = (FragmentTabHost)rootView.findViewById(android.R.id.tabhost);
        this.mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        this.mTabHost.getTabWidget().setDividerDrawable(null);
        this.mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals(TAG_1)) {
                    //tab 1 selezionato
				    RelativeLayout ll1 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(0);
				    if (ll1 != null) {
                        RelativeLayout lls = (RelativeLayout)ll1.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout)ll1.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.VISIBLE);
                        llu.setVisibility(View.GONE);
                    }
				    RelativeLayout ll2 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(1);
				    if (ll2 != null) {
                        RelativeLayout lls = (RelativeLayout)ll2.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout)ll2.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.GONE);
                        llu.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout ll3 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (ll3 != null) {
                        RelativeLayout lls = (RelativeLayout)ll3.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout)ll3.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.GONE);
                        llu.setVisibility(View.VISIBLE);
                    }
                } else if (tabId == TAG_2) {
                    //tab 2 selezionato
				    RelativeLayout ll1 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(0);
				    if (ll1 != null) {
                        RelativeLayout lls = (RelativeLayout)ll1.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout)ll1.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.GONE);
                        llu.setVisibility(View.VISIBLE);
                    }
				    RelativeLayout ll2 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(1);
				    if (ll2 != null) {
                        RelativeLayout lls = (RelativeLayout)ll2.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout)ll2.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.VISIBLE);
                        llu.setVisibility(View.GONE);
                    }
                    RelativeLayout ll3 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (ll3 != null) {
                        RelativeLayout lls = (RelativeLayout)ll3.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout)ll3.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.GONE);
                        llu.setVisibility(View.VISIBLE);
                    }
                } else if (tabId == TAG_3) {
                    //tab 3 selezionato
				    RelativeLayout ll1 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(0);
				    if (ll1 != null) {
                        RelativeLayout lls = (RelativeLayout)ll1.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout)ll1.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.GONE);
                        llu.setVisibility(View.VISIBLE);
                    }
				    RelativeLayout ll2 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(1);
				    if (ll2 != null) {
                        RelativeLayout lls = (RelativeLayout)ll2.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout)ll2.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.GONE);
                        llu.setVisibility(View.VISIBLE);
                    }
                    RelativeLayout ll3 = (RelativeLayout)mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (ll3 != null) {
                        RelativeLayout lls = (RelativeLayout)ll3.findViewById(R.id.tabSelected);
                        RelativeLayout llu = (RelativeLayout)ll3.findViewById(R.id.tabUnselected);
                        lls.setVisibility(View.VISIBLE);
                        llu.setVisibility(View.GONE);
                    }
                }
            }
        });
		

		// The same arguments bundle goes to both tab fragments, with "fromCinema" set to true.
		Bundle b = new Bundle();
        b.putBoolean("fromCinema", true);
		
		// Labels are upper-cased and their line breaks replaced with spaces so each tab title
		// stays on one line.
		mTabHost.addTab(mTabHost.newTabSpec(TAG_1).setIndicator(createTabIndicator(getString(R.string.FilmDiOggi).toUpperCase().replace("\n", " "))), FilmOggiFragment.class, b);
        mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.FilmsAZ).toUpperCase().replace("\n", " "))), FilmAZFragment.class, b);
	}
	
	/**
	 * Inflated with the tab widget as parent only for layout params, without attaching. Both title
	 * views receive the same label.
	 */
	private View createTabIndicator(String label) {
        View tabIndicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, this.mTabHost.getTabWidget(), false);
        TextView txtTitle1 = (TextView)tabIndicator.findViewById(R.id.text_view_tab_title1);
		txtTitle1.setText(label);

        TextView txtTitle2 = (TextView)tabIndicator.findViewById(R.id.text_view_tab_title2);
        txtTitle2.setText(label);

		return tabIndicator;
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Drawable mDrawable = getResources().getDrawable(R.drawable.icon_navigate);
		// A single item that is always shown in the action bar, with its icon recoloured by the
		// state manager.
		MenuItem item = menu.add(getString(R.string.ScegliNavigatore));
		item.setIcon(stateManager.setActionBarDrawableColor(getActivity(), mDrawable));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Coordinates may use a comma as decimal separator, so it is replaced before
				// parsing, e.g. "45,4642" becomes 45.4642. When either coordinate is missing
				// nothing happens. Without a navigation app a toast is shown instead.
				if (NavigationTool.CanNavigate(getActivity())) {
					if (stateManager.getCurCinema().get("latitudine") != null && stateManager.getCurCinema().get("longitudine") != null)
						NavigationTool.Navigate(getActivity(), Double.parseDouble(stateManager.getCurCinema().get("latitudine").replace(",",".")), Double.parseDouble(stateManager.getCurCinema().get("longitudine").replace(",",".")));
			    } else {
					Toast.makeText(getActivity(), R.string.missing_navigation_intent, Toast.LENGTH_LONG).show();
			   }
				// Returning false lets normal menu handling continue after this listener.
				return false;
			}
		});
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
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Destroys the banner with the fragment to stop its loading and release it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
        if (this.mAdView != null)
            this.mAdView.destroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
