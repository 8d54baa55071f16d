/*
 * Shows cinemas as markers on a Google map and, once a user position is known, as a list of at
 * most 20 rows sorted by distance, with a button that switches between map and list. onCreateView
 * reads two navigation flags from the arguments, builds the adapter and buttons, and asks for the
 * map asynchronously. setUpMap wires the map listeners, and the first map-loaded event calls
 * refreshAction, which fetches cinemas by group or by coordinate and film depending on
 * fromScegliCinema. The fetched rows fill list, markers and cinemaByTitle, which the camera
 * fitting, list filling and info-window handlers all read. Tapping a row or an info window stores
 * the cinema in the state manager and replaces the current screen with one of three fragments
 * chosen by the flags.
 */
package com.gardalio.webtic2;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CinemaListAdapter;
import com.gardalio.helper.adapter.CommonAdapter;
import com.gardalio.helper.api.APIGetCinemasFromCoordinateAndFilm;
import com.gardalio.helper.api.APIGetCinemasFromGroup;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.makeramen.segmented.SegmentedRadioGroup;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.WeakHashMap;

import org.apache.commons.lang3.text.WordUtils;

public class CinemaLocalizzaFragment extends Fragment {
	/**
	 * The view and the map are this instance's own (a later instance binds its own map fragment);
	 * setUpMapIfNeeded reuses the map while the view lives.
	 */
	private View rootView;
	/**
	 * Set by the getMapAsync callback and cleared in onDestroyView, so handlers that can run
	 * outside the map callbacks check it for null first.
	 */
	private GoogleMap mMap;
	private SegmentedRadioGroup chooser;
	/**
	 * loaded turns true after the first non-empty fetch, so later map-loaded events re-add saved
	 * markers instead of fetching again. listloaded stops the location listener from rebuilding
	 * the list after it has been filled once.
	 */
	private boolean loaded=false, listloaded=false;
	private MyStateManager stateManager;
	private ActionBar actionBar;
	private TextView title;
	/**
	 * Kept so the same markers can be re-added when the map loads again, and used to fit the
	 * camera when no user position is stored.
	 */
	private ArrayList<MarkerOptions> markers;
    /**
     * Maps a marker's displayed title back to its cinema row for info-window clicks; two cinemas
     * with the same title share one key, and the later row wins.
     */
    private WeakHashMap<String, HashMap<String,String>> cinemaByTitle;

	//Lista
	private ListView listView;
	/**
	 * Created only while null, so a rebuilt view of the same fragment instance reuses the adapter
	 * and its rows.
	 */
	private CinemaListAdapter<HashMap<String,String>> adapter = null;
	/**
	 * Rows as returned by the server, read through the keys latitudine, longitudine, cinema,
	 * indirizzo and id_cinema; distance code adds a "distance" key holding kilometres as a
	 * comma-decimal string.
	 */
	private ArrayList<HashMap<String,String>> list;
	private ImageView localizza,maplist;
	/**
	 * One decimal for kilometres, e.g. 2480 m gives 2.48 and then "2,5" once any dot separator is
	 * replaced by a comma.
	 */
	private DecimalFormat nf;
		
	/**
	 * When both flags are set, fromScegliCinema wins, because both navigation paths test it first.
	 */
	private boolean fromScegliCinema=false;
	private boolean fromTickets = false;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cinemalocalizza, container, false);
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	// Missing arguments or false values leave both flags false, so navigation falls back to
    	// the cinema detail screen.
    	if(this.getArguments()!=null) {
    		if(this.getArguments().containsKey("fromSceglicinema") && this.getArguments().getBoolean("fromSceglicinema"))
    			fromScegliCinema=true;
    		if(this.getArguments().containsKey("fromTickets") && this.getArguments().getBoolean("fromTickets"))
    			fromTickets=true;
    	}
    	
    	// Shared application state that carries the current cinema, the stored user coordinate and
    	// the container fragment used for screen changes.
    	stateManager = ((DataManager)this.getActivity().getApplicationContext()).getStateManager();
    	nf = new DecimalFormat("0.0");

        //Mappa
        setUpMapIfNeeded();

        //Chooser
        chooser = (SegmentedRadioGroup) rootView.findViewById(R.id.segment_text);
        chooser.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			// Switches between normal, hybrid and satellite map types; a change before the map is
			// ready is ignored.
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(mMap!=null) {
	        		if (checkedId == R.id.button_one) {
	                	mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	                } else if (checkedId == R.id.button_two) {
	                	mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
	                } else if (checkedId == R.id.button_three) {
	                	mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
	                }
				}
            }
        });
        
        if (adapter==null) {
			 adapter = new CinemaListAdapter<HashMap<String,String>>(getActivity());
			 adapter.setFParent(this);
			 adapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() {			
					public void onClick(View v) {
						// Each row view carries a holder whose position field indexes the adapter.
						CinemaListAdapter.PointsHolder holder = (CinemaListAdapter.PointsHolder) v.getTag();
						final int position = holder.position;
						
						if(adapter.getItem(position)!=null) {
							HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(position);
							
							// The chosen cinema is stored before the screen change, so the next
							// fragment can read it from the state manager.
							stateManager.setCurCinema(item);
							if(fromScegliCinema) {
								OrariFragment fragment = new OrariFragment();
								stateManager.getCurFragment().replaceFragment(fragment,true);
							} else if(fromTickets) {
								Bundle bundleTmp = new Bundle();
								// The bookings screen gets only the cinema id as an argument.
								bundleTmp.putSerializable("cinema", item.get("id_cinema"));
								MyPrenotazioniFragment fragment = new MyPrenotazioniFragment();
								fragment.setArguments(bundleTmp);
								stateManager.getCurFragment().replaceFragment(fragment,true);
							} else {
								SchedaCinemaFragment fragment = new SchedaCinemaFragment();
								stateManager.getCurFragment().replaceFragment(fragment,true);
							}
						}
									
					}
				});
		 }
        
        listView = (ListView) rootView.findViewById(R.id.cinema_ListView);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(false);
        // The map is shown first; the list appears only through the toggle button, which stays
        // hidden until rows exist.
        listView.setVisibility(View.GONE);
        
        localizza = (ImageView) rootView.findViewById(R.id.localizza);
    	final Drawable mDrawable = getResources().getDrawable(R.drawable.map_location);
    	// The state manager tints the icon with the primary colour.
    	localizza.setImageDrawable(stateManager.setPrimaryDrawableColor(this.getActivity(), mDrawable));
        localizza.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(mMap!=null)
    				mapToFitMarkers();
				
			}
		});
        
        maplist = (ImageView) rootView.findViewById(R.id.maplist);
    	final Drawable mDrawablelist = getResources().getDrawable(R.drawable.btn_list);
    	final Drawable mDrawableMap = getResources().getDrawable(R.drawable.btn_map);
        maplist.setImageDrawable(stateManager.setPrimaryDrawableColor(this.getActivity(), mDrawablelist));
        maplist.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The icon always shows the view the button switches to next. While the list
				// covers the map, the map-type chooser and the locate button are disabled and
				// dimmed to alpha 150, because they act on the hidden map; going back to the map
				// restores them to alpha 255.
				if(listView.getVisibility()==View.VISIBLE) {
					maplist.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), mDrawablelist));
					listView.setVisibility(View.GONE);
					((SupportMapFragment) getChildFragmentManager()
					        .findFragmentById(R.id.cinema_MapView)).getView().setVisibility(View.VISIBLE);
					chooser.setDisabled(false);
					chooser.changeAlpha(255);
					localizza.setEnabled(true);
					if(mDrawable!=null)
						mDrawable.setAlpha(255);
				} else {
					maplist.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), mDrawableMap));
					listView.setVisibility(View.VISIBLE);
					((SupportMapFragment) getChildFragmentManager()
					        .findFragmentById(R.id.cinema_MapView)).getView().setVisibility(View.GONE);
					chooser.setDisabled(true);
					chooser.changeAlpha(150);
					localizza.setEnabled(false);
					if(mDrawable!=null)
						mDrawable.setAlpha(150);
				}
			}
		});
        // Made visible later by the location listener, or by the map-loaded callback when a stored
        // coordinate exists.
        maplist.setVisibility(View.GONE);
        
        return rootView;
    }
	
	/**
	 * With no map yet, the child SupportMapFragment with id cinema_MapView must exist in the
	 * layout; setUpMap then runs inside the ready callback. With a map already held, setUpMap runs
	 * at once.
	 */
	private void setUpMapIfNeeded() {
	    if (mMap == null) {
	        ((SupportMapFragment) getChildFragmentManager()
	                .findFragmentById(R.id.cinema_MapView)).getMapAsync(new OnMapReadyCallback() {
				
				public void onMapReady(GoogleMap googleMap) {
					mMap = googleMap;
					if (mMap != null)
				        setUpMap();				
				}
			});
	    } else
	    	setUpMap();
	}

	private void setUpMap() {
	    // Reset so the next location fix can fill the list again.
	    listloaded=false;
		// The my-location layer is enabled only when fine location is granted; without it no fixes
		// reach the listener below, and the list depends on the stored coordinate alone.
		if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(true);
		} else if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(true);
		}
		// The built-in controls are turned off; the fragment's own locate button replaces them.
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.getUiSettings().setMapToolbarEnabled(false);
		
		mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			
			public void onMyLocationChange(Location location) {
				// Runs on location fixes only while the adapter is empty, data has arrived and the
				// list is not yet filled. Rows whose coordinates fail to parse get no distance
				// here and sort last.
				if (adapter.getCount()==0 && list!=null && !listloaded) {
					for(int i=0;i<list.size();i++) {
						HashMap<String,String> point = list.get(i);
						
						double lat = 0,lng=0;
						try {
							lat = Double.parseDouble(point.get("latitudine").replace(",","."));
							lng = Double.parseDouble(point.get("longitudine").replace(",","."));
						}catch(NumberFormatException nfe){
							continue;
						}
						
						Location cl = new Location("cinema");
						cl.setLatitude(lat);
						cl.setLongitude(lng);
						float dist = location.distanceTo(cl);
						point.put("distance", nf.format(dist/1000).replace(".",","));
					}
					Collections.sort(list,new DistanceComparator());
					// Caps the list at 20 rows: 35 cinemas give 20 rows, 7 give 7.
					int listlen=20;
					if(list.size()<20)
						listlen=list.size();
					// Copies the sublist into a new ArrayList, so the adapter's rows do not depend
					// on later changes to list.
					adapter.setItem(new ArrayList<HashMap<String, String>>(list.subList(0, listlen)));
					
					maplist.setVisibility(View.VISIBLE);
					
					// Uses the fresh fix rather than the stored coordinate, framing the user and
					// the nearest cinema.
					mapToFitMarkers(location);
					listloaded=true;
				}
			}
		});
		
		mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			
			public void onMapLoaded() {
				// The first load fetches from the server. Later loads only re-add the saved
				// markers, because the data is already in markers.
				if(!loaded)
					refreshAction();
				else if(mMap!=null && markers!=null && markers.size()>0) {
					for(int i=0;i<markers.size();i++) {
						mMap.addMarker(markers.get(i));
					}
					mapToFitMarkers();
				}
				// With a stored position, refreshAction fills the list from that position. Setting
				// listloaded keeps the location listener from replacing those rows, and the toggle
				// is shown.
				if(stateManager.getCoordCur()!=null) {
					maplist.setVisibility(View.VISIBLE);
					listloaded=true;
				}
			}
		});
		
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			public void onInfoWindowClick(Marker marker) {
				if(cinemaByTitle!=null) {
					// Looked up by the marker title, which is the same string used as the key when
					// the marker was built.
					final HashMap<String, String> point = cinemaByTitle.get(marker.getTitle());
					stateManager.setCurCinema(point);
					
					//Apro scheda
					try{
						// Navigation is posted to run 100 ms later on this thread's looper; if
						// posting throws, it runs at once.
						new Handler().postDelayed(new Runnable() {
				             @Override
				             public void run() {
				            	 next(point);
				            }
						 }, 100);
					}catch(Exception e) {
						Log.e("Exception", "Exception :: " + e.getMessage());
						 	next(point);
					}
				}
			}
		});
	}

    /**
     * Same three-way choice as the list row click, with fromScegliCinema tested before
     * fromTickets. The state manager is read again from the application context.
     */
    private void next(HashMap<String, String> point) {
    	stateManager = ((DataManager)this.getActivity().getApplicationContext()).getStateManager();
		if(fromScegliCinema) {
			OrariFragment fragment = new OrariFragment();
			stateManager.getCurFragment().replaceFragment(fragment,true);
		} else if(fromTickets) {
			Bundle bundleTmp = new Bundle();
			bundleTmp.putSerializable("cinema", point.get("id_cinema"));
			MyPrenotazioniFragment fragment = new MyPrenotazioniFragment();
			fragment.setArguments(bundleTmp);
			stateManager.getCurFragment().replaceFragment(fragment,true);
		} else {
			SchedaCinemaFragment fragment = new SchedaCinemaFragment();
			stateManager.getCurFragment().replaceFragment(fragment,true);
		}
    }

    /**
     * Picks the API by fromScegliCinema; the two success paths differ only in the title fix for
     * UCI names and in how parse failures in the distance loop are handled. A null or empty result
     * changes nothing and leaves loaded false, so the next map-loaded event fetches again.
     */
    private void refreshAction() {
    	if(!fromScegliCinema) {
			APIGetCinemasFromGroup api = new APIGetCinemasFromGroup(this.getActivity(), new APIGetCinemasFromGroup.APIGetCinemasFromGroupCallback() {
				
				public void onAPIGetCinemasFromGroupOk(final ArrayList<HashMap<String,String>> array) {
					// A result that arrives after the view or activity has gone is dropped.
					if(mMap==null || getActivity()==null)
						return;
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if(array!=null && array.size()>0){
								list=array;
			                			
								if(Constants.DEBUG)
									Log.d("CinemaLocalizzaFragment", "setItems: "+array.size());
								
								markers = new ArrayList<MarkerOptions>();
								cinemaByTitle = new WeakHashMap<String,HashMap<String,String>>();
								// Distances are computed only from a stored coordinate; without
								// one the location listener computes them on the first fix.
								if(stateManager.getCoordCur()!=null) {
									for(int i=0;i<list.size();i++) {
										HashMap<String,String> point = list.get(i);
										
										double lat = 0,lng=0;
										try {
											lat = Double.parseDouble(point.get("latitudine").replace(",","."));
											lng = Double.parseDouble(point.get("longitudine").replace(",","."));
										}catch(NumberFormatException nfe){
											continue;
										}
										
										if(stateManager.getCoordCur()!=null) {
											Location cl = new Location("cinema");
											cl.setLatitude(lat);
											cl.setLongitude(lng);
											float dist = stateManager.getCoordCur().distanceTo(cl);
											point.put("distance", nf.format(dist/1000).replace(".",","));
										}
									}
									// Nearest first, so list.get(0) is the cinema that
									// mapToFitMarkers frames next to the user.
									Collections.sort(list,new DistanceComparator());
								}

								// Rows with unparseable coordinates get no marker. Titles are
								// lowercased and then capitalised word by word, e.g. "UCI CINEMAS
								// ROMA" becomes "Uci Cinemas Roma" and then "UCI Cinemas Roma".
								for(int i=0;i<list.size();i++) {
									final HashMap<String,String> point = list.get(i);
									
									double lat = 0,lng=0;
									try {
										lat = Double.parseDouble(point.get("latitudine").replace(",","."));
										lng = Double.parseDouble(point.get("longitudine").replace(",","."));
									}catch(NumberFormatException nfe){
										continue;
									}
										
										MarkerOptions m = new MarkerOptions()
											.position(new LatLng(lat, lng))
											.title(WordUtils.capitalize(point.get("cinema").toLowerCase()).replace("Uci ","UCI "))
											.snippet(WordUtils.capitalize(point.get("indirizzo").toLowerCase()));
										mMap.addMarker(m);
										// The title key lets the info-window click find this row.
										cinemaByTitle.put(m.getTitle(), point);
										markers.add(m);
								}
								
								//center map
								mapToFitMarkers();
								
								// Without a stored coordinate the list is left empty here, which
								// lets the location listener fill it later.
								if(stateManager.getCoordCur()!=null) {
									int listlen=20;
									if(list.size()<20)
										listlen=list.size();
									adapter.setItem(new ArrayList<HashMap<String, String>>(list.subList(0, listlen)));
								}
								
								// Set only after a non-empty result, which switches later
								// map-loaded events to re-adding the saved markers.
								loaded=true;
							}
						}
					});
				}
				
				// Reports failure through a dialog on the UI thread, and only while the fragment
				// is still attached to an activity.
				public void onAPIGetCinemasFromGroupError(String errore) {
					if(Constants.DEBUG)
						Log.d("APIGetCinemasFromGroup", "Error: "+errore);
					if(getActivity()!=null) {
						getActivity().runOnUiThread(new Runnable() {
						      public void run(){
						    	  loadError();
						      }
						});
					}
				}
			});
			// Starts the request; the callbacks post their work with runOnUiThread, so they can be
			// invoked from any thread.
			api.getFullData();
    	} else {
		  // Variant used when the user came from cinema selection; the results carry the same keys
		  // as the group call.
		  APIGetCinemasFromCoordinateAndFilm api = new APIGetCinemasFromCoordinateAndFilm(this.getActivity(), new APIGetCinemasFromCoordinateAndFilm.APIGetCinemasFromCoordinateAndFilmCallback() {
		  
		  		public void onAPIGetCinemasFromCoordinateAndFilmOk(final ArrayList<HashMap<String,String>> array) {
		  			if(mMap==null || getActivity()==null)
		  				return;
		  			getActivity().runOnUiThread(new Runnable() {
		  				public void run() {
		  					if(array!=null && array.size()>0){
		  						list=array;
		  		    			
		  						if(Constants.DEBUG)
		  							Log.d("CinemaLocalizzaFragment", "setItems: "+array.size());
		  						
		  						markers = new ArrayList<MarkerOptions>();
		  		    			if(stateManager.getCoordCur()!=null) {
			  		    			for(int i=0;i<list.size();i++) {
			  		    				HashMap<String,String> point = list.get(i);
			  		    				
			  		    				// A parse failure here is swallowed, so that row keeps no
			  		    				// distance and the sort places it last.
			  		    				try {
										double lat = Double.parseDouble(point.get("latitudine").replace(",","."));
										double lng = Double.parseDouble(point.get("longitudine").replace(",","."));
										  if(stateManager.getCoordCur()!=null) {
												Location cl = new Location("cinema");
												cl.setLatitude(lat);
												cl.setLongitude(lng);
												float dist = stateManager.getCoordCur().distanceTo(cl);
												point.put("distance", nf.format(dist/1000).replace(".",","));
											}
			  		    			  	} catch (NumberFormatException nfe){
			  		    			  		
			  		    			  	}
			  		    			 
			  		    			}
			  		    			Collections.sort(list,new DistanceComparator());
		  		    			}

		  		    			// Rebuilt on each successful fetch, dropping the lookups of the
		  		    			// previous result.
		  		    			cinemaByTitle = new WeakHashMap<String,HashMap<String,String>>();
		  		    			for(int i=0;i<list.size();i++) {
		  		    				final HashMap<String,String> point = list.get(i);
		  		    				
		  		    				double lat = 0,lng=0;
									try {
										lat = Double.parseDouble(point.get("latitudine").replace(",","."));
										lng = Double.parseDouble(point.get("longitudine").replace(",","."));
									}catch(NumberFormatException nfe){
										continue;
									}
									
			  		    			MarkerOptions m = new MarkerOptions()
			  						.position(new LatLng(lat, lng))
			  						.title(WordUtils.capitalize(point.get("cinema").toLowerCase()))
			  						.snippet(WordUtils.capitalize(point.get("indirizzo").toLowerCase()));
			  		    			mMap.addMarker(m);
			  						cinemaByTitle.put(m.getTitle(), point);
			  						markers.add(m);
		  		    			}
		  		    			mapToFitMarkers();
		  		    			
		  		    			if(stateManager.getCoordCur()!=null) {
		  		    				int listlen=20;
		  		    				if(list.size()<20)
		  		    					listlen=list.size();
		  		    				adapter.setItem(new ArrayList<HashMap<String, String>>(list.subList(0, listlen)));
		  		    			}
		  						loaded=true;
		  					}	
		  				}
		  			});
				}
				
				public void onAPIGetCinemasFromCoordinateAndFilmError(String errore) {
					if(Constants.DEBUG)
						Log.d("APIGetCinemasFromCoordinateAndFilm", "Error: "+errore);
					if(getActivity()!=null) {
						getActivity().runOnUiThread(new Runnable() {
						      public void run(){
						    	  loadError();
						      }
						});
					}
				}
			});
			api.getFullData();
		}
    }
    
    /**
     * The dialog cannot be dismissed by back or outside taps: Ok pops the current screen, and
     * Retry runs refreshAction again with loaded still false.
     */
    private void loadError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setMessage(getString(R.string.ServerError))
			       .setCancelable(false)
			       .setTitle(getString(R.string.Errore))
			       .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			           public void onClick(final DialogInterface dialog, final int id) {
			                dialog.cancel();
			                stateManager.getCurFragment().popFragment();
			           }
			       })
			       .setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
				           public void onClick(final DialogInterface dialog, final int id) {
				                dialog.cancel();
				                refreshAction();
				           }
				       });
			AlertDialog alert = builder.create();
			alert.show();
    }
    
    /**
     * With a stored position, the bounds cover the user and list.get(0) with 120 px padding; a
     * parse failure on that row frames the user alone. Otherwise they cover every saved marker
     * with 30 px, so markers must hold at least one entry, since LatLngBounds.Builder.build throws
     * when nothing was included. mMap must already be set.
     */
    private void mapToFitMarkers() {
  		LatLngBounds.Builder builder = new LatLngBounds.Builder();
  		int padding = 30;
  		if(stateManager.getCoordCur()!=null) {
  			double lat = stateManager.getCoordCur().getLatitude();
  			double lng = stateManager.getCoordCur().getLongitude();
  			builder.include(new LatLng(lat, lng));
  			if(list!=null && list.size()>0) {
  				HashMap<String, String> point = list.get(0);
  				try {
					double latp = Double.parseDouble(point.get("latitudine").replace(",","."));
					double lngp = Double.parseDouble(point.get("longitudine").replace(",","."));
					builder.include(new LatLng(latp, lngp));
				} catch (NumberFormatException e) {}
  			}
  			padding=120;
  		}else {
  			for (MarkerOptions options : markers) {
  				builder.include(options.getPosition());
  			}
  		}
	    LatLngBounds bounds = builder.build();
	    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
	    mMap.moveCamera(cu);
  	}
    /**
     * Same framing as the method above, but takes the position from the given fix instead of the
     * state manager; the location listener calls it.
     */
    private void mapToFitMarkers(Location location) {
  		LatLngBounds.Builder builder = new LatLngBounds.Builder();
  		int padding = 30;
  		if(location!=null) {
  			double lat = location.getLatitude();
  			double lng = location.getLongitude();
  			builder.include(new LatLng(lat, lng));
  			if(list!=null && list.size()>0) {
  				HashMap<String, String> point = list.get(0);
  				try {
					double latp = Double.parseDouble(point.get("latitudine").replace(",","."));
					double lngp = Double.parseDouble(point.get("longitudine").replace(",","."));
					builder.include(new LatLng(latp, lngp));
				} catch (NumberFormatException e) {}
  			}
  			padding=120;
  		}else {
  			for (MarkerOptions options : markers) {
  				builder.include(options.getPosition());
  			}
  		}
	    LatLngBounds bounds = builder.build();
	    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
	    mMap.moveCamera(cu);
  	}
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// The map fragment goes with the view, so the next view binds a new map.
    	Fragment map = getChildFragmentManager().findFragmentById(R.id.cinema_MapView);
    	if (map != null)
    		getChildFragmentManager().beginTransaction().remove(map).commitNowAllowingStateLoss();
    	// Cleared so the next onCreateView goes through getMapAsync on the new map fragment
    	// instead of reusing a map bound to the removed one.
    	mMap = null;
    }

    @Override
    public void onResume() {
    	super.onResume();
    }
    
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
	}
    
    
    /** Distance Comparator */
    public class DistanceComparator implements Comparator<HashMap<String,String>> {
    
        @Override
		public int compare(HashMap<String,String> o1, HashMap<String,String> o2)
        {
                // Rows whose coordinates failed to parse have no "distance" entry; they sort last.
                Float uno = o1.get("distance") != null ? Float.parseFloat(o1.get("distance").replace(",",".")) : Float.MAX_VALUE;
                // Turns the comma string back into a number, e.g. "2,5" becomes 2.5.
                Float due = o2.get("distance") != null ? Float.parseFloat(o2.get("distance").replace(",",".")) : Float.MAX_VALUE;
                // Ascending order puts the nearest cinema first.
                return uno.compareTo(due);
        }

    }
}
