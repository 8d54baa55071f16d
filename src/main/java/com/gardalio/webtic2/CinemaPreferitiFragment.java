/*
 * Shows the user's favourite cinemas in a swipe-to-refresh list and sends a tap on a cinema to one
 * of three next screens, chosen by where the fragment was opened from. onCreateView reads the two
 * origin flags from the arguments, builds the adapter once with its tap and remove handlers, wires
 * up the list, the swipe layout and the empty view, then calls refreshAction. refreshAction reads
 * the favourites from the shared state manager. When choosing a cinema, it asks the server for
 * cinemas and keeps only favourites; otherwise it shows the stored list as is. A server error
 * opens a dialog that offers to go back or retry.
 */
package com.gardalio.webtic2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CinemaPreferitiListAdapter;
import com.gardalio.helper.adapter.CommonAdapter;
import com.gardalio.helper.api.APIGetCinemasFromCoordinateAndFilm;

import java.util.ArrayList;
import java.util.HashMap;

public class CinemaPreferitiFragment extends Fragment {
	
    private SwipeRefreshLayout 						  swipeView;
    private TextView                                  title;
    private ActionBar                                 actionBar;
    private ListView                                  listView;
    private RelativeLayout 							  empty;
    private TextView								  emptyText;	
    private MyStateManager                            stateManager;
    /**
     * Set to false when the adapter is built in this instance and to true when the view is
     * recreated around an existing adapter; it only decides whether the parent tab switches on an
     * empty result.
     */
    private boolean                                   loaded = false;
	private CinemaPreferitiListAdapter<HashMap<String, String>> adapter = null;
	/**
	 * Both flags are set only from the arguments; if both are true, the tap handler gives
	 * precedence to fromScegliCinema.
	 */
	private boolean fromScegliCinema = false;
	private boolean fromTickets = false;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_cinemapreferiti, container, false);
        setHasOptionsMenu(false);
		// Options menu is switched off for this fragment, and the activity's menu is rebuilt so it
		// no longer shows items from the previous screen.
		getActivity().invalidateOptionsMenu();			
	    getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		

		if (getArguments() != null) {
			if (getArguments().containsKey("fromSceglicinema") && getArguments().getBoolean("fromSceglicinema")) {
				fromScegliCinema = true;
			}
			if (getArguments().containsKey("fromTickets") && getArguments().getBoolean("fromTickets")) {
				fromTickets = true;
			}
		}

		stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

		// The adapter field outlives view recreation, so the listeners are attached only the first
		// time the view is created.
		if (adapter == null)
		{
			adapter = new CinemaPreferitiListAdapter<HashMap<String, String>>(getActivity());
			adapter.setFParent(this);
		 	adapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() {
				@Override
			    public void onClick(View v) {
					// Row position comes from the PointsHolder set as the clicked view's tag.
					int position = ((CinemaPreferitiListAdapter.PointsHolder)v.getTag()).position;
					HashMap<String, String> item;
					
					if (adapter.getItem(position) != null)
					{
						item = (HashMap<String, String>) adapter.getItem(position);
						
						// Selection is stored in the shared state manager before any of the three
						// branches replaces the current fragment; only the tickets branch also
						// passes the cinema id in a bundle.
						stateManager.setCurCinema(item);
						
			    	    if (fromScegliCinema)
			    	    {
			    	    	OrariFragment fragment = new OrariFragment();
			    	    	stateManager.getCurFragment().replaceFragment(fragment, true);
			    	    }
			    	    else
			    	    if (fromTickets)
			    	    {
			    	    	Bundle bundle = new Bundle();
			    	    	// Value stored under "cinema" is the item's id_cinema string.
			    	    	bundle.putSerializable("cinema", item.get("id_cinema")); 
			    	    	MyPrenotazioniFragment fragment = new MyPrenotazioniFragment();
			    	    	fragment.setArguments(bundle);
			    	    	stateManager.getCurFragment().replaceFragment(fragment, true);
			    	    }
			    	    else
			    	    {		
			    	    	SchedaCinemaFragment fragment = new SchedaCinemaFragment();
			    	    	stateManager.getCurFragment().replaceFragment(fragment, true);
			    	    }
					}
			    }	 
			});
		 	adapter.setInfoActionClickListener(new CommonAdapter.OnItemActionClickListener() {
		 		@Override
			    public void onClick(View v) {
					int position = ((CinemaPreferitiListAdapter.PointsHolder)v.getTag()).position;
					HashMap<String, String> item;
					
					if (adapter.getItem(position) != null)
					{
						item = (HashMap<String, String>) adapter.getItem(position);
						
			    	    // Info button only removes a cinema; if the item is not a favourite,
			    	    // nothing happens. The refresh that follows repeats the server call in
			    	    // choose-cinema mode.
			    	    if (stateManager.isPreferito(getActivity(), item))
			    	    {
			    	    	stateManager.delPreferiti(getActivity(), item);
			    	    	refreshAction();
			    	    }
					}
			    }	 
			});
			loaded = false;
		}
		else
			loaded = true;

	    listView = (ListView) rootView.findViewById(R.id.cinema_ListView);
	    listView.setAdapter(adapter);
	    listView.setTextFilterEnabled(false);		

		swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
		swipeView.setColorScheme(android.R.color.holo_blue_dark,   android.R.color.holo_blue_light,
				              	 android.R.color.holo_green_light, android.R.color.holo_green_light);
		swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// refreshAction turns the spinner off again once its result or its error is shown.
				swipeView.setRefreshing(true);
				refreshAction();
			}
		});
		
		emptyText = (TextView) rootView.findViewById(R.id.empty);
		empty = (RelativeLayout) rootView.findViewById(R.id.cinema_empty);
	    empty.setVisibility(View.GONE);
	    if (fromScegliCinema)
		{
			// Local TextView shadows the field of the same name; it changes the empty message for
			// choose-cinema mode.
			TextView empty = (TextView) this.empty.findViewById(R.id.empty);
			empty.setText(getString(R.string.PreferitiScegliCinemaEmpty));
		}	    

	    // Runs on every view creation, so returning to this screen always reloads the favourites.
	    refreshAction();
	    
        return rootView;
    }

    private void refreshAction() {
		ArrayList<HashMap<String, String>> array = stateManager.getPreferiti(getActivity());
		// Server is contacted only in choose-cinema mode with at least one favourite. With zero
		// favourites, even in that mode, the else branch shows the general empty message and no
		// tab switch happens.
		if (fromScegliCinema && array.size() > 0)
		{
			// keep only the favourite cinemas among those returned by the server
			APIGetCinemasFromCoordinateAndFilm api = new APIGetCinemasFromCoordinateAndFilm(getActivity(), new APIGetCinemasFromCoordinateAndFilm.APIGetCinemasFromCoordinateAndFilmCallback(){
				
				@Override
				public void onAPIGetCinemasFromCoordinateAndFilmOk(final ArrayList<HashMap<String, String>> array) {						
					// Result is posted to the UI thread, and work is skipped once the fragment has
					// no activity or list.
					if (listView != null && listView.getAdapter() != null && getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A null or empty server result leaves the current list untouched
								// and only stops the spinner.
								if (array != null && array.size() > 0)
								{
									ArrayList<HashMap<String, String>> ll = new ArrayList<HashMap<String, String>>();
									// Example: if the server returns 5 cinemas and 2 of them are
									// favourites, the list shows just those 2 in the server's
									// order.
									for (int i = 0; i < array.size(); i++)
									{
										HashMap<String, String> itm = array.get(i);
										if (stateManager.isPreferito(getActivity(), itm))
											ll.add(itm);
									}										
								    if (ll != null && ll.size() != 0)
								    {
								    	adapter.setItem(ll);
								    	empty.setVisibility(View.GONE);
								    	listView.setVisibility(View.VISIBLE);
								    }
								    else
							    	{
								    	empty.setVisibility(View.VISIBLE);
										emptyText.setText(getString(R.string.PreferitiScegliCinemaEmpty));
										listView.setVisibility(View.GONE);
										// On a first load with no matching favourite, the parent,
										// which must be a ScegliCinemaFragment, is moved to tab 1.
										// A recreated view keeps the current tab.
										if (!loaded)
											((ScegliCinemaFragment) CinemaPreferitiFragment.this.getParentFragment()).mTabHost.setCurrentTab(1);
							    	}
								}
								
								swipeView.setRefreshing(false);
							}
						});
					}   		
				}
				
				@Override
				public void onAPIGetCinemasFromCoordinateAndFilmError(String error) {
					if (Constants.DEBUG) Log.d("APIGetCinemasFromCoordinateAndFilm", "Error: "+error);	
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
					        public void run() {
					        	// Dialog is shown before the spinner stops, so the user sees the
					        	// error immediately.
					        	loadError();
					        	swipeView.setRefreshing(false);
							}
						});
					}				
				}
			});
			// Starts the request; the two callbacks above handle success and failure.
			api.getFullData();		
		}
		else
		{
			// Stored favourites are shown directly, with no server call.
			if (array != null && array.size() != 0)
		    {
			    adapter.setItem(array);
			    empty.setVisibility(View.GONE);
			    listView.setVisibility(View.VISIBLE);
			}
			else
			{
				empty.setVisibility(View.VISIBLE);
				emptyText.setText(getString(R.string.PreferitiCinemaEmpty));
				listView.setVisibility(View.GONE);
			}
			swipeView.setRefreshing(false);
	    }
    }
    
	/**
	 * Dialog cannot be cancelled by tapping outside, so one of its two buttons must be chosen. Ok
	 * pops the current fragment through the state manager, and Retry runs refreshAction again,
	 * which repeats the server call if the mode still applies.
	 */
	private void loadError(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.ServerError))
		 	   .setCancelable(false)
			   .setTitle(getString(R.string.Errore))
		       .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener()
		       {
		    	   public void onClick(DialogInterface dialog, int id)
		    	   {
		    		   dialog.cancel();
		    		   stateManager.getCurFragment().popFragment();
		    	   }
		       })
		       .setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener()
		       {
		    	   public void onClick(DialogInterface dialog, int id)
		    	   {
		    		   dialog.cancel();
		    		   refreshAction();
		    	   }
		       });   		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
    /**
     * These lifecycle overrides only call through to the superclass and add no behaviour.
     */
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

    @Override
    public void onDestroy() {
		super.onDestroy();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	    
}
