/*
 * Shows the showtimes of the current film at the current cinema, grouped into date sections, and
 * lets the user choose how to proceed with a chosen showing. onCreateView builds the screen and
 * loads the poster. Unless a list from an earlier view is still held by the fragment, it starts
 * refreshAction, which fetches cinema info first and then one of two schedule requests, handing
 * the rows to setItems on the UI thread. setItems groups rows by their "sDataSolare" day into
 * sorted sections for the adapter. A row click checks cinema and event flags to offer booking or
 * purchase options before nextFrame moves on. The shared state manager carries the current film,
 * cinema, cinema info, event and chosen mode between these steps.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.ProgrammazioneAdapter;
import com.gardalio.helper.api.APIGetInfoCinema;
import com.gardalio.helper.api.APIGetProgrammazione;
import com.gardalio.helper.api.APIGetProgrammazioneFromFilm;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

/**
 * The list and adapter are instance fields, not view state, so when the view is recreated while
 * the fragment instance lives on, the stored rows are shown again without a new request.
 */
public class OrariFragment extends Fragment {

	private View rootView;
	private MyStateManager stateManager;
	private TextView title;
	private ListView listView;
	/**
	 * Set in onCreateView: true when stored rows were reused, false when a fresh load was started.
	 */
	private boolean loaded = false;
	private ActionBar actionBar;
	private AdView mAdView;

	private SwipeRefreshLayout swipeView;

	private ProgrammazioneAdapter adapter = null;
	/**
	 * Holds the last array given to setItems, assigned even when it is null or empty.
	 */
	private ArrayList<HashMap<String, String>> list = null;
	private String locUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// itself.
		rootView = inflater.inflate(R.layout.fragment_orari, container, false);

		setHasOptionsMenu(false);
		getActivity().invalidateOptionsMenu();

		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The state manager lives on the application object, so values set here are visible to the
		// screens opened afterwards.
		stateManager = ((DataManager) getActivity()
				.getApplicationContext()).getStateManager();

		listView = (ListView) rootView.findViewById(R.id.orari_ListView);
		listView.setTextFilterEnabled(false);

		swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
        swipeView.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_green_light);
        // Pull-to-refresh reruns the whole load chain; the spinner is switched off only inside the
        // success and error callbacks of refreshAction.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	swipeView.setRefreshing(true);
            	refreshAction();
            }
        });

		if (list != null) {
			setItems(list);
			loaded = true;
		} else {
			refreshAction();
			loaded = false;
		}

		final ImageView loc = (ImageView) rootView.findViewById(R.id.locandina);
		final ProgressBar locBar = (ProgressBar) rootView.findViewById(R.id.locandinaProgress);

		// Defaults are an empty hash and ids of "0". A non-blank film hash wins and leaves both
		// ids at "0". Otherwise a chosen cinema supplies id_cinema and the film its iCodFilm. With
		// no cinema in single-cinema mode, only the film code is filled. For example, no hash,
		// cinema "12" and film "345" give idcinema=12&idevento=345&hash= in the URL.
		String hash = "";
		String idcinema = "0";
		String icodfilm = "0";
		if (stateManager.getCurFilm().containsKey("HashTitoloFilm")
				&& stateManager.getCurFilm().get("HashTitoloFilm") != null
				&& !stateManager.getCurFilm().get("HashTitoloFilm").trim()
						.equals("")) {
			hash = stateManager.getCurFilm().get("HashTitoloFilm");
		} else {
			if (stateManager.getCurCinema() != null) {
				idcinema = stateManager.getCurCinema().get("id_cinema");
				icodfilm = stateManager.getCurFilm().get("iCodFilm");
			} else {
				if (Constants.SingleCinema) {
					idcinema = "0";
					icodfilm = stateManager.getCurFilm().get("iCodFilm");
				}
			}
		}

		locUrl = "http://mobile.cinema-tickets.example/iphone/HandlerLocandina.ashx?idcinema="+idcinema+"&idevento="+ icodfilm + "&t=0&i=png-l&hash=" + hash;
		// Picasso loads asynchronously; both callbacks hide the progress bar, and on error the
		// bundled placeholder poster is shown instead.
		Picasso.with(getActivity()).load(locUrl).into(loc, new com.squareup.picasso.Callback() {
					@Override
					public void onSuccess() {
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

		if (stateManager.getCurFilm() != null
				&& stateManager.getCurFilm().get("TitoloFilm") != null) {
			TextView titolo = (TextView) rootView.findViewById(R.id.titolo);
			titolo.setText(stateManager.getCurFilm().get("TitoloFilm")
					.toUpperCase());
		}

		// The name is lowercased and then each word capitalized, so "UCI CINEMAS" becomes "Uci
		// Cinemas", and the replace restores the acronym to give "UCI Cinemas".
		if (stateManager.getCurCinema() != null
				&& stateManager.getCurCinema().get("cinema") != null) {
			TextView cinema = (TextView) rootView.findViewById(R.id.cinema);
			cinema.setText(WordUtils.capitalize(stateManager.getCurCinema()
					.get("cinema").toLowerCase()).replace("Uci ", "UCI "));
		}

		// Any AdView from an earlier view is destroyed before the one in the new layout is taken.
		// When an ad loads, the list gets bottom padding equal to the ad height so the last rows
		// are not covered. When loading fails, the padding is reset to zero.
		if (Constants.HaveBanner) {
			
			// Look up the AdView as a resource and load a request.
			if (mAdView != null) mAdView.destroy();
			mAdView = (AdView) rootView.findViewById(R.id.adView);
			
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			
			mAdView.setAdListener(new AdListener() {
			    @Override
			    public void onAdLoaded() {
			        super.onAdLoaded();
			        if (listView!=null && getActivity()!=null)
			        	listView.setPadding(0, 0, 0, mAdView.getAdSize().getHeightInPixels(getActivity()));
			    }
			    
			    @Override
			    public void onAdFailedToLoad(int errorCode) {
			        super.onAdFailedToLoad(errorCode);
			        if (listView!=null){
			        	listView.setPadding(0, 0,0, 0);
			        }
			    }
			});
			
		}
		
		// The screen name carries the film title, so each film's showtimes page is tracked as its
		// own screen.
		Tracker tracker = stateManager.getTracker();
        tracker.setScreenName("/orari/"+stateManager.getCurFilm().get("TitoloFilm"));
        tracker.send(new HitBuilders.AppViewBuilder().build());

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// Styles the activity's action bar with a custom title view, a fixed background colour and
		// a transparent icon, then sets the title text inside that custom view.
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

		if (actionBar != null) {

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_title);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color
					.parseColor("#11476d")));

			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(
					android.R.color.transparent)));

			TextView title = (TextView) actionBar.getCustomView()
					.findViewById(R.id.actionBarTitle);
			title.setText(getString(R.string.ScegliDataOra));
		}

	}

	/**
	 * Runs two requests in sequence: cinema info first, then the schedule. Every callback checks
	 * getActivity before posting to the UI thread, so no UI work is done once the fragment is
	 * detached. Success paths for the schedule also require listView.
	 */
	private void refreshAction() {

		APIGetInfoCinema api = new APIGetInfoCinema(getActivity(),
				new APIGetInfoCinema.APIGetInfoCinemaCallback() {

					@Override
					public void onAPIGetInfoCinemaOk(final HashMap<String, String> info) {
						if (getActivity() != null)
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									// Cinema info is stored before the schedule request because
									// the row click handler in setItems reads its "prenotazioni",
									// "acquisti" and "cinecard" flags.
									stateManager.setCurCinemaInfo(info);
									if (Constants.SingleCinema){
                                        // In single-cinema mode the info map gains a "cinema" key
                                        // copied from "nome" and is set as the current cinema, so
                                        // the header and later screens treat it like a cinema
                                        // picked from a list.
                                        info.put("cinema", info.get("nome"));
                                        stateManager.setCurCinema(info);

                                        TextView cinema = (TextView) rootView.findViewById(R.id.cinema);
                                        cinema.setText(WordUtils.capitalize(info.get("nome").toLowerCase()));

                                    }
									// Same non-blank hash test used for the poster. A film
									// identified by hash uses the film-based schedule request;
									// otherwise the general schedule request is used.
									if (stateManager.getCurFilm() != null && stateManager.getCurFilm().get("HashTitoloFilm") != null && !stateManager.getCurFilm().get("HashTitoloFilm").trim().equals("")){

										APIGetProgrammazioneFromFilm api = new APIGetProgrammazioneFromFilm(getActivity(), new APIGetProgrammazioneFromFilm.APIGetProgrammazioneFromFilmCallback(){

											@Override
											public void onAPIGetProgrammazioneFromFilmOk(final ArrayList<HashMap<String, String>> array) {
												if (listView != null && getActivity()!=null)
													getActivity().runOnUiThread(new Runnable() {
														public void run() {
                                                            setItems(array);
                                                            swipeView.setRefreshing(false);
														}
													});
												
											}

											@Override
											public void onAPIGetProgrammazioneFromFilmError(String error) {
												if (getActivity()!=null)
													getActivity().runOnUiThread(new Runnable() {
														public void run() {
                                                            loadError();
                                                            swipeView.setRefreshing(false);
														}
													});
											}

										});
										// getFullData starts the request; results arrive only
										// through the callbacks above.
										api.getFullData();
									}else{
										APIGetProgrammazione api = new APIGetProgrammazione(getActivity(),
												new APIGetProgrammazione.APIGetProgrammazioneCallback() {

                                                    @Override
													public void onAPIGetProgrammazioneOk(final ArrayList<HashMap<String, String>> array) {
														if (listView != null && getActivity()!=null)
															getActivity().runOnUiThread(new Runnable() {
																public void run() {
                                                                    setItems(array);
                                                                    swipeView.setRefreshing(false);
																}
															});
														
													}

													@Override
                                                    public void onAPIGetProgrammazioneError(String error) {
														if (getActivity()!=null)
															getActivity().runOnUiThread(new Runnable() {
																public void run() {
                                                                    loadError();
                                                                    swipeView.setRefreshing(false);
																}
															});
													}

												});
										api.getFullData();
									

									}
								}
							});
					}

					@Override
					public void onAPIGetInfoCinemaError(String error) {
						// A failure of the first request stops the chain; the schedule is not
						// requested and the error dialog offers a retry.
						if (getActivity()!=null)
							getActivity().runOnUiThread(new Runnable() {
						public void run() {
						loadError();
                            swipeView.setRefreshing(false);
						}
						});
					}

				});
		api.getFullData();

	}
	
	/**
	 * Builds sections in two passes: first it collects each distinct day and sorts them, then for
	 * every day it collects the matching rows in their original order. Rows dated B, A, B give
	 * sections [A, B] and child lists [[second], [first, third]]. A null or empty array leaves the
	 * current adapter and list untouched.
	 */
	private void setItems(ArrayList<HashMap<String, String>> array) {
		list = array;
		if (array != null && array.size() > 0) {
			if (Constants.DEBUG)
				Log.d("OrariFragment", "setItems: " + array.size());

			// Local ArrayList<ArrayList<HashMap<String, String>>> storing the
			// child items
			ArrayList<ArrayList<HashMap<String, String>>> lists = new ArrayList<ArrayList<HashMap<String, String>>>();
			// Local ArrayList<Date> storing the group items
			ArrayList<Date> sections = new ArrayList<Date>();

			// Only day, month and year are parsed, so every row of the same day yields an equal
			// Date at midnight.
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			// Collect the distinct dates as sections
			for (int i = 0; i < array.size(); i++) {
				HashMap<String, String> item = array.get(i);
				Date data = null;
				try {
					data = df.parse(item.get("sDataSolare").toString());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// contains relies on Date.equals, which compares milliseconds, so each day appears
				// only once.
				if (!sections.contains(data)) {
					sections.add(data);
				}
			}

			// Sorts ascending, so the earliest day is the first section.
			Collections.sort(sections, new DateComparator());

			if (Constants.DEBUG)
				Log.d("OrariFragment", "setSections: " + sections.size());

			for (int z = 0; z < sections.size(); z++) {
				Date sec = sections.get(z);
				ArrayList<HashMap<String, String>> tmp = new ArrayList<HashMap<String, String>>();
				// Every row is parsed again for each section, so the work grows with rows times
				// sections.
				for (int i = 0; i < array.size(); i++) {
					HashMap<String, String> item = array.get(i);
					Date data = null;
					try {
						data = df.parse(item.get("sDataSolare").toString());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// A row is placed under a section only when its parsed day is equal to that
					// section's day.
					if (data.equals(sec)) {
						tmp.add(item);
					}
				}
				lists.add(tmp);
			}

			if (Constants.DEBUG)
				Log.d("OrariFragment", "setItems: " + lists.size());

			// The sections list and the lists list are parallel: index z of lists holds the rows
			// for the day at index z of sections.
			adapter = new ProgrammazioneAdapter(getActivity(), getActivity()
					.getLayoutInflater(), // Layout Inflater
					R.layout.fragment_orari_cell, // Layout for the row view
					R.id.orari_section, // ID of TextView to which the section
										// names are to be set
					R.id.cell_itemHolder, // ID of the view holding the child items
					0,
					lists, // array of ArrayList where the child items are to be set
					sections); // list of Date where the section items are
								// to be set

			adapter.setInfoActionClickListener(new ProgrammazioneAdapter.OnItemActionClickListener() {
				// Each option needs both the cinema-level flag to parse as "true"
				// (case-insensitively) and the event flag to equal exactly "1". With no option
				// available a warning dialog is shown; otherwise a chooser lists the options in
				// fixed order: booking, card purchase, cinecard.
				public void onClick(View v, final HashMap<String, String> item) {

					// The event is stored first because the flag checks below read it back from
					// the state manager.
					stateManager.setCurEvento(item);

					Boolean prenota = false;
					Boolean acquista = false;
					Boolean cinecard = false;
					if (Boolean.parseBoolean(stateManager.getCurCinemaInfo().get("prenotazioni"))
							&& stateManager.getCurEvento().get("PrenEnabled").equals("1")) {
						prenota = true;
					}
                    if (Boolean.parseBoolean(stateManager.getCurCinemaInfo().get("acquisti"))
							&& stateManager.getCurEvento().get("CreditCardEnabled").equals("1")) {
						acquista = true;
					}
					if (Boolean.parseBoolean(stateManager.getCurCinemaInfo().get("cinecard"))
							&& stateManager.getCurEvento().get("CinecardEnabled").equals("1")) {
						cinecard = true;
						}
					if (!prenota && !acquista && !cinecard) {

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(getString(R.string.NoAcquistaPrenota)).setCancelable(false).setTitle(getString(R.string.Attenzione))
								.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();

					} else {

						List<String> arrlist = new ArrayList<String>();
						if (prenota)
							arrlist.add(getString(R.string.Prenota));

						if (acquista)
							arrlist.add(getString(R.string.AcquistaCC));
						
						if (cinecard)
							arrlist.add(getString(R.string.AcquistaCinecard));

						// AlertDialog.Builder.setItems takes an array, so the labels are copied
						// into one; the final array is also what the click listener indexes.
						final String[] items = new String[arrlist.size()];

						for (int i = 0; i < arrlist.size(); i++) {
							items[i] = arrlist.get(i);
						}

						// Creating and Building the Dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getResources().getString(R.string.ScegliMetodo));
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {

								// The chosen label is matched back to its resource string to pick
								// the mode saved in the state manager before nextFrame runs.
								if (items[item].equals(getString(R.string.Prenota))) {
									stateManager.setAcquistaprenota("prenota");
									nextFrame();
								} else if (items[item].equals(getString(R.string.AcquistaCinecard))) {
									stateManager.setAcquistaprenota("cinecard");
									nextFrame();
								} else if (items[item].equals(getString(R.string.AcquistaCC))) {
                                    stateManager.setAcquistaprenota("acquista");
									nextFrame();
                                }

							}
						});
						// The cancel button only dismisses the dialog; no state has been changed
						// by then except the current event.
						builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								/* User clicked Cancel */
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			});

			// Setting a new adapter replaces any earlier one, so a refresh shows only the latest
			// rows.
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

		}
	}

	/**
	 * Logged-in users go straight to MappaFragment. Others go to LoginFragment, whose "fromOrari"
	 * argument is set so that screen can tell where it was opened from.
	 */
	private void nextFrame() {
		if (stateManager.getIsLogged()) {
			MappaFragment fragment = new MappaFragment();
			stateManager.getCurFragment().replaceFragment(fragment, true);
		} else {
			LoginFragment fragment = new LoginFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("fromOrari", true);
			fragment.setArguments(bundle);
			stateManager.getCurFragment().replaceFragment(fragment, true);
		}

	}

	/**
	 * Orders dates ascending by Date.compareTo; a null date here would throw.
	 */
	public class DateComparator implements Comparator<Date> {
	@Override
	public int compare(Date o1, Date o2) {
	    return o1.compareTo(o2); 
	}
	}
	
	/**
	 * The dialog cannot be dismissed by back or outside touches. OK leaves the screen by popping
	 * the fragment, and Retry reruns the full load chain from the cinema info request.
	 */
	private void loadError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.ServerError))
				.setCancelable(false).setTitle(getString(R.string.Errore))
				.setNegativeButton(getString(R.string.Ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								stateManager.getCurFragment()
										.popFragment();
							}
						})
				.setNeutralButton(getString(R.string.Retry),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								refreshAction();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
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
	 * Destroys the banner with the fragment, since onCreateView only destroys a previous AdView
	 * when building a new view.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		if (mAdView!=null)
			mAdView.destroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
