/*
 * Shows the seat map of the current event, lets the user pick up to eight seats with a fare each,
 * and hands the choice to the next step of the flow. The first time the view is built,
 * refreshAction asks APIGetMappaEvento for the map, sending a mode code taken from
 * stateManager.getAcquistaprenota(). prepareMap then turns the returned sectors and seats into
 * SeatMap objects, with drawables chosen per sector, for MapCustom. Taps come back through the
 * MapCustom callback into seatSelected. It either adds a seat (checkSeatPosition, then
 * selectPriceFromSeat and updateSeatWithPrice) or removes one (canCancelPosition), and keeps
 * selected, the running total prezzo, the seat list text and the confirm button in step. The
 * confirm button stores the total and the seats in the state manager and swaps in the fragment for
 * the current mode.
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
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MapCustom;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.SeatMap;
import com.gardalio.helper.api.APIGetMappaEvento;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class MappaFragment extends Fragment {
	private View rootView;
	private ActionBar actionBar;
	private TextView title;
	private MyStateManager stateManager;
	private DecimalFormat nf;
	private TextView prezzo_value;
	/**
	 * Sum of the price of every seat in selected. updateSeatWithPrice adds to it and the removal
	 * branch of seatSelected subtracts from it.
	 */
	private float prezzo = 0;
	private TextView posti_value;
	/**
	 * Last dictionary given to prepareMap. checkSeatPosition and canCancelPosition scan its raw
	 * settori and posti lists, whose server status values this class never writes.
	 */
	private HashMap<String,Object> map = null;
	/**
	 * Sector names in colour-slot order. Index i selects the drawables whose names end in i+1.
	 */
	private ArrayList<String> setImgMap = null;
	private ArrayList<SeatMap> seats = null;
	/**
	 * Seats currently chosen, in the order they were picked. seatSelected caps the list at eight.
	 */
	private ArrayList<SeatMap> selected = null;
	private MapCustom mapView = null;
	private Button conferma = null;
	private QuickAction quickAction;
	/**
	 * Set only by a successful prepareMap. onCreateView reads it to skip the network call when the
	 * same instance builds its view again, finding map, selected and prezzo still set.
	 */
	private boolean loaded = false;

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_mappa, container, false);
		setHasOptionsMenu(true);
		this.getActivity().invalidateOptionsMenu();
		((MainActivity)this.getActivity()).mTabHost.getTabWidget().setVisibility(View.INVISIBLE);
		//blocca alla portrait
		this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		//ottieni datamanager
		stateManager = ((DataManager)this.getActivity().getApplicationContext()).getStateManager();
		//formatter
		nf = new DecimalFormat("0.00");
		//carica view informazioni evento
		TextView titolo_label = (TextView) rootView.findViewById(R.id.titolo_label);
		// Each label gets a colon appended to its layout text. The value fields are filled from
		// the film, cinema and event maps held by the state manager.
		titolo_label.setText(titolo_label.getText() + ":");
		TextView titolo_value = (TextView) rootView.findViewById(R.id.titolo_value);
		titolo_value.setText(stateManager.getCurFilm().get("TitoloFilm").toUpperCase());
		TextView cinema_label = (TextView) rootView.findViewById(R.id.cinema_label);
		cinema_label.setText(cinema_label.getText() + ":");
		TextView cinema_value = (TextView) rootView.findViewById(R.id.cinema_value);
		cinema_value.setText(stateManager.getCurCinema().get("cinema").toUpperCase());
		TextView data_label = (TextView) rootView.findViewById(R.id.data_label);
		data_label.setText(data_label.getText() + ":");
		TextView data_value = (TextView) rootView.findViewById(R.id.data_value);
		data_value.setText(stateManager.getCurEvento().get("sDataSolare") + " - " + stateManager.getCurEvento().get("sOraInizio"));
		TextView prezzo_label = (TextView) rootView.findViewById(R.id.prezzo_label);
		prezzo_label.setText(prezzo_label.getText() + ":");
		prezzo_value = (TextView) rootView.findViewById(R.id.prezzo_value);
		// DecimalFormat with pattern 0.00 gives two decimals, and the dot is then swapped for a
		// comma, so a total of 12.5 shows as 12,50 €. The same formatting is repeated wherever
		// prezzo changes.
		prezzo_value.setText(nf.format(prezzo).replace(".", ",") + " \u20ac");
		TextView posti_label = (TextView) rootView.findViewById(R.id.posti_label);
		posti_label.setText(posti_label.getText() + ":");
		posti_value = (TextView) rootView.findViewById(R.id.posti_value);
		//custom map
		mapView = (MapCustom) rootView.findViewById(R.id.mappa);
		// MapCustom reports seat taps here, and all selection logic runs from seatSelected.
		mapView.setCallback(new MapCustom.MapCustomCallback() {
            @Override
            public void onPostoSelected(SeatMap s) {
                if(Constants.DEBUG)Log.d("SELEZIONATO", s.getPosto().toString());
                seatSelected(s);
            }
		});
		//button conferma
		conferma = (Button) rootView.findViewById(R.id.conferma);
		conferma.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Total and seat list are stored before the swap so the next fragment can read
				// them from the state manager. A mode other than the three handled leaves the
				// screen as it is.
				stateManager.setCurPrezzo(prezzo);
				stateManager.setCurPosti(selected);
				if(stateManager.getAcquistaprenota().equals("prenota")){
					Fragment fragment = new PrenotaFragment(); 				
					stateManager.getCurFragment().replaceFragment(fragment, true);
				}
				else if (stateManager.getAcquistaprenota().equals("cinecard")){
					Fragment fragment = new CinecardFragment();					
					stateManager.getCurFragment().replaceFragment(fragment, true);
				}
				else if (stateManager.getAcquistaprenota().equals("acquista")){
					Fragment fragment = new AcquistaFragment(); 				
					stateManager.getCurFragment().replaceFragment(fragment, true);
				}
			}});
		
		// On the first build, start an empty selection and fetch the map. When the same instance
		// builds its view again, redraw from the stored map, mark the kept seats as selected and
		// enable confirm.
		if(!loaded){
			selected = new ArrayList<SeatMap>();
			refreshAction();
		}
		else{
			prepareMap(map);
			mapView.reloadSelected(selected);
			conferma.setEnabled(true);
			updateListaPosti();
		}
		//tracking
        Tracker t = stateManager.getTracker();
        // The screen name carries the film title, so each film is reported as its own screen view.
        t.setScreenName("/mappa/" + stateManager.getCurFilm().get("TitoloFilm"));
        t.send(new HitBuilders.AppViewBuilder().build());
		return rootView;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {    	
		// The action bar is styled with a custom title view. The styling is skipped when the host
		// activity has no support action bar.
		actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_title);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#11476d")));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			title = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
			title.setText(getString(R.string.SelezionaPosti));
		}
    }
    
	
	//refresh action
	private void refreshAction(){
		// The API may answer off the main thread, so both callbacks move to it with runOnUiThread.
		// They do nothing once the fragment is detached, since getActivity() then returns null.
		APIGetMappaEvento api = new APIGetMappaEvento(this.getActivity(), new APIGetMappaEvento.APIGetMappaEventoCallback() {
			@Override
			public void onAPIGetMappaEventoOk(final HashMap<String, Object> dict) {
				if(MappaFragment.this.getActivity() != null){
					MappaFragment.this.getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// The map is kept in the state manager as well as in the map field
							// that prepareMap sets.
							stateManager.setCurMap(dict);
							prepareMap(dict);
						}
					});
				}
			}
			@Override
			public void onAPIGetMappaEventoError(String error) {
				if(MappaFragment.this.getActivity() != null){
					MappaFragment.this.getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							loadError();
						}
					});
				}
			}
		});
		// Mode codes sent to the server are prenota 1, cinecard 2 and acquista 3. With any other
		// mode no request is made and the map stays empty.
		if(stateManager.getAcquistaprenota().equals("prenota")){
			api.getFullData("1");
		}
		else if(stateManager.getAcquistaprenota().equals("cinecard")){
			api.getFullData("2");
		}
		else if(stateManager.getAcquistaprenota().equals("acquista")){
			api.getFullData("3");
		}
	}
	
	private void prepareMap(HashMap<String,Object> dict){
		// Stored before validation, so the field holds the dictionary even when loadError is
		// shown.
		map = dict;
		// Needs a non-empty settori list and a values map. Otherwise the error dialog with retry
		// is shown and loaded stays false.
		if((ArrayList<HashMap<String,Object>>)dict.get("settori") != null && ((ArrayList<HashMap<String,Object>>)dict.get("settori")).size() > 0 && dict.get("values") != null){
			//settings
			int max_colonna = Integer.parseInt((String)((HashMap<String,Object>)dict.get("values")).get("max_colonna"));
			int max_fila = Integer.parseInt((String)((HashMap<String,Object>)dict.get("values")).get("max_fila"));
			//seats
			ArrayList<HashMap<String,Object>> settori = (ArrayList<HashMap<String,Object>>)dict.get("settori");
			setImgMap = new ArrayList<String>();
			// sidx counts the special sectors present. It starts at 1 and gains one when NORMALE
			// is first seen and one when VIP is first seen, so 1 means neither, 2 one of them and
			// 3 both. settoriTmp keeps each sector name once, in first-seen order.
			int sidx = 1;
			ArrayList<String> settoriTmp = new ArrayList<String>();
			for(int i=0; i < settori.size(); i ++){
				HashMap<String,Object> section = settori.get(i);
				if(!settoriTmp.contains(((HashMap<String,String>)section.get("attributes")).get("nome"))){
					settoriTmp.add(((HashMap<String,String>)section.get("attributes")).get("nome"));
					if(((HashMap<String,String>)section.get("attributes")).get("nome").equals("NORMALE"))sidx++;
					if(((HashMap<String,String>)section.get("attributes")).get("nome").equals("VIP"))sidx++;
				}
			}
			// setImgMap fixes the colour slot of each sector: its position plus one picks
			// seat_free_N, seat_occupied_N, seat_booking_N and seat_legend_N. NORMALE and VIP,
			// those of them present, always come first. For example, sectors GOLD, VIP, NORMALE give
			// [NORMALE, VIP, GOLD], so GOLD seats use seat_free_3.
			if(sidx > 2){
				setImgMap.add("NORMALE");
				setImgMap.add("VIP");
			}
			else if(sidx == 2){
				setImgMap.add(settoriTmp.contains("NORMALE") ? "NORMALE" : "VIP");
			}
			// Remaining names are appended in first-seen order, skipping NORMALE and VIP when they
			// were already placed at the front.
			for(int i=0; i < settoriTmp.size(); i ++){
				if(sidx <= 1 || (!settoriTmp.get(i).equals("NORMALE") && !settoriTmp.get(i).equals("VIP"))){
					setImgMap.add(settoriTmp.get(i));
				}
			}
			seats = new ArrayList<SeatMap>();
			int idxImg = 0;
			Drawable image = null;
			// The second pass builds one SeatMap per seat. A sector name can repeat in settori,
			// and every occurrence maps to the same colour slot.
			for(int i=0; i < settori.size(); i ++){
				HashMap<String,Object> settore = settori.get(i);
				// Every sector name is in setImgMap, so idxImg is always set for the current
				// sector before its seats are drawn.
				for(int e=0; e < setImgMap.size(); e ++){
					if(setImgMap.get(e).equals(((HashMap<String,String>)settore.get("attributes")).get("nome"))){
						idxImg = e;
					}
				}
				ArrayList<HashMap<String,String>> prezzi = (ArrayList<HashMap<String,String>>)settore.get("prezzi");
				ArrayList<HashMap<String,String>> posti = (ArrayList<HashMap<String,String>>)settore.get("posti");
				for(int p=0; p < posti.size(); p ++){
					HashMap<String,String> posto = posti.get(p);
					boolean isDX = false;
					boolean isSX = false;
					// The drawable depends on tipologia and status, where status 0 is free and any
					// other value is occupied. Disabled, companion and reserved seats have fixed
					// images, love seats have left and right halves, and all other seats use the
					// sector colour slot.
					if(posto.get("tipologia").equals("DISABILE")){
						if(posto.get("status").equals("0"))image = getResources().getDrawable(R.drawable.seat_h_free);
						else image = getResources().getDrawable(R.drawable.seat_h_occupied);
					}
					else if (posto.get("tipologia").equals("ACCOMPAGNATORE")){
						if(posto.get("status").equals("0"))image = getResources().getDrawable(R.drawable.seat_a_free);
						else image = getResources().getDrawable(R.drawable.seat_h_occupied);
					}
					else if (posto.get("tipologia").equals("RISERVATO") || posto.get("tipologia").equals("NON VENDIBILE")){
						if(posto.get("status").equals("0"))image = getResources().getDrawable(R.drawable.seat_disabled_free);
						else image = getResources().getDrawable(R.drawable.seat_disabled_occupied);
					}
					else {
						// Only LOVE_SEAT L and LOVE_SEAT R with status 0 or 1 set an image and a
						// side flag. isSX and isDX mark which half of the pair the seat is.
						if(posto.get("tipologia").contains("LOVE_SEAT")){
							if(posto.get("status").equals("0") && posto.get("tipologia").equals("LOVE_SEAT L")){
								image = getResources().getDrawable(R.drawable.seat_love_sx_free);
								isSX = true;
							}
							else if(posto.get("status").equals("0") && posto.get("tipologia").equals("LOVE_SEAT R")){
								image = getResources().getDrawable(R.drawable.seat_love_dx_free);
								isDX = true;
							}
							else if(posto.get("status").equals("1") && posto.get("tipologia").equals("LOVE_SEAT L")){
								image = getResources().getDrawable(R.drawable.seat_love_sx_occupied);
								isSX = true;
							}
							else if(posto.get("status").equals("1") && posto.get("tipologia").equals("LOVE_SEAT R")){
								image = getResources().getDrawable(R.drawable.seat_love_dx_occupied);
								isDX = true;
							}
						}
						else{
							String seatname = "";
							if(posto.get("status").equals("0"))seatname = "seat_free_" + (idxImg+1);
			    			else seatname = "seat_occupied_" + (idxImg+1);
							// The drawable is looked up by name at run time, so a free seat in the
							// sector at setImgMap index 2 resolves seat_free_3.
							int resId = getResources().getIdentifier(seatname, "drawable", getActivity().getPackageName());
			    			image = getResources().getDrawable(resId);
						}
					}
	
					// The seat keeps the raw posto map, the sector attributes and the sector's
					// full price list, which selectPriceFromSeat later offers as fares.
					SeatMap seat = new SeatMap();
					seat.setPosto(posto);
					seat.setStatus(posto.get("status"));
					seat.setSettore((HashMap)settore.get("attributes"));
					seat.setPrezzo(prezzi);
					seat.setIsDx(isDX);
					seat.setIsSx(isSX);
					seat.setImage(image);
					seats.add(seat);
				}
			}
			//genera mappa
			mapView.setMappa(seats, max_colonna, max_fila);
			setLegenda();
			//fine caricamento
			loaded = true;
		}
		else{
			//errore
			loadError();
		}
	}
	
	/**
	 * isBooking chooses the path: a seat not yet selected goes through the checks to be added, and
	 * a selected one is removed.
	 */
	private void seatSelected(SeatMap seat){
		if(!seat.isBooking){
			// At most eight seats. A further tap on a free seat does nothing and shows no message.
			if(selected.size() != 8){
	        	ArrayList<HashMap<String,String>> prezzi = seat.getPrezzo();
	        	// A seat whose sector has no fares cannot be chosen, except in cinecard mode,
	        	// where seats carry no price.
	        	if(prezzi.size() == 0 && !stateManager.getAcquistaprenota().equals("cinecard")){
					AlertDialog.Builder builder = new AlertDialog.Builder(MappaFragment.this.getActivity());
					builder.setMessage(getString(R.string.NoPriceTicket))
					.setCancelable(false)
					.setTitle(getString(R.string.Attenzione))
					.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }});
					AlertDialog alert = builder.create();
					alert.show();
        		}
	        	else if(selected.size() < 8 && (prezzi.size() > 0 || stateManager.getAcquistaprenota().equals("cinecard"))){
	        		// Cinecard mode refuses any sector whose name contains VIP.
	        		if(((String)seat.getSettore().get("nome")).contains("VIP") && stateManager.getAcquistaprenota().equals("cinecard")){
						AlertDialog.Builder builder = new AlertDialog.Builder(MappaFragment.this.getActivity());
						builder.setMessage(getString(R.string.NoCinecardVip))
						.setCancelable(false)
						.setTitle(getString(R.string.Attenzione))
						.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }});
						AlertDialog alert = builder.create();
						alert.show();
	        		}
	        		else{
	        			// Disabled and companion seats first show a warning. Only the Prosegui
	        			// button goes on to the adjacency check and fare choice; Cancel drops the
	        			// tap.
	        			if(seat.getPosto().get("tipologia").equals("DISABILE")){
	       					AlertDialog.Builder builder = new AlertDialog.Builder(MappaFragment.this.getActivity());
	       					builder.setMessage(getString(R.string.DisabileWarning))
	       					.setCancelable(false)
	       					.setTitle(getString(R.string.Attenzione))
	       					.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
	       				           public void onClick(DialogInterface dialog, int id) {
	       				                dialog.cancel();
	       				           }
	       					})
	       					.setNeutralButton(getString(R.string.Prosegui), new DialogInterface.OnClickListener() {
	       				           public void onClick(DialogInterface dialog, int id) {
	       				        	   dialog.cancel();
	       				        	   if(checkSeatPosition(seat))selectPriceFromSeat(seat);
      				        		   else postiAdiacentiError();
	       				           }});
	       					AlertDialog alert = builder.create();
	       					alert.show();						
	        			}
	        			else if(seat.getPosto().get("tipologia").equals("ACCOMPAGNATORE")){
	       					AlertDialog.Builder builder = new AlertDialog.Builder(MappaFragment.this.getActivity());
	       					builder.setMessage(getString(R.string.AccompagnatoreWarning))
	       					.setCancelable(false)
	       					.setTitle(getString(R.string.Attenzione))
	       					.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
	       				           public void onClick(DialogInterface dialog, int id) {
	       				                dialog.cancel();
	       				           }
	       					})
	       					.setNeutralButton(getString(R.string.Prosegui), new DialogInterface.OnClickListener() {
	       				           public void onClick(DialogInterface dialog, int id) {
	       				        	   dialog.cancel();
	       				        	   if(checkSeatPosition(seat))selectPriceFromSeat(seat);
      				        		   else postiAdiacentiError();
	       				           }});
	       					AlertDialog alert = builder.create();
	       					alert.show();						
	        			}
	        			else if (seat.getPosto().get("tipologia").equals("RISERVATO") || seat.getPosto().get("tipologia").equals("NON VENDIBILE")){
	    					AlertDialog.Builder builder = new AlertDialog.Builder(MappaFragment.this.getActivity());
	    					builder.setMessage(getString(R.string.PostoRiservato))
	    					.setCancelable(false)
	    					.setTitle(getString(R.string.Attenzione))
	    					.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
	    				           public void onClick(DialogInterface dialog, int id) {
	    				                dialog.cancel();
	    				           }});
	    					AlertDialog alert = builder.create();
	    					alert.show();
	        			}
	        			else{
	        				// Other seats go straight to the adjacency check, then to fare choice.
	        				if(checkSeatPosition(seat))selectPriceFromSeat(seat);
	        				else postiAdiacentiError();
	        			}
	        		}
	        	}
			}
		}
		else{
			// Removal path. With an empty selection there is nothing to remove; otherwise
			// canCancelPosition must first allow the removal.
			Drawable image = null;
			if(selected.size() > 0){
				if(!canCancelPosition(seat)){
					postiAdiacentiError();
					return;
				}
				// Colour slot of the seat's sector, used to rebuild its free image. It defaults to
				// slot 0 when the name is not in setImgMap.
				String settore = (String)seat.getSettore().get("nome");
				int idxImg = 0;
				for(int i=0; i < setImgMap.size(); i ++){
					if(setImgMap.get(i).equals(settore)){
						idxImg = i;
						break;
					}
				}
				if(seat.getPosto().get("tipologia").equals("DISABILE")){
	    			image = getResources().getDrawable(R.drawable.seat_h_free);
				}
				else if(seat.getPosto().get("tipologia").equals("ACCOMPAGNATORE")){
	    			image = getResources().getDrawable(R.drawable.seat_a_free);
				}
				else if(seat.getPosto().get("tipologia").contains("LOVE_SEAT")){
					if(seat.getPosto().get("tipologia").equals("LOVE_SEAT R"))image = getResources().getDrawable(R.drawable.seat_love_dx_free);
					else if(seat.getPosto().get("tipologia").equals("LOVE_SEAT L"))image = getResources().getDrawable(R.drawable.seat_love_sx_free);
				}
				else{
					String seatname = "seat_free_" + (idxImg+1);
					int resId = getResources().getIdentifier(seatname, "drawable", getActivity().getPackageName());
	    			image = getResources().getDrawable(resId);
				}
				// The fare is taken back from the total only when the sector has prices. Cinecard
				// seats without prices were booked at 0.
				if(seat.getPrezzo().size() > 0){
					prezzo = prezzo - seat.price;
					prezzo_value.setText(nf.format(prezzo).replace(".", ",") + " \u20ac");
				}
				// The seat is found by idposto and removed. updateSeatWithPrice with booking false
				// then resets its price, fare id and image without touching selected or the total.
				for(int i=0; i < selected.size(); i ++){
					SeatMap se = selected.get(i);
					if(seat.getPosto().get("idposto").equals(se.getPosto().get("idposto"))){
						selected.remove(i);
						updateSeatWithPrice(seat, image, 0, false, "0");
						updateListaPosti();
						break;
					}
				}
			}
			// Confirm is disabled once the last seat is gone.
			if(selected.size() <= 0){
				conferma.setEnabled(false);
			}
		}
	}

	/**
	 * Operator precedence groups this test as (list present and non-empty) or cinecard mode.
	 */
	private void selectPriceFromSeat(SeatMap seat){
    	ArrayList<HashMap<String,String>> prezzi = seat.getPrezzo();
    	if(prezzi != null && prezzi.size() != 0 || stateManager.getAcquistaprenota().equals("cinecard")){
    		//cinecard: posto senza prezzo
    		if(stateManager.getAcquistaprenota().equals("cinecard")){
    			// Cinecard seats are booked at price 0 with fare id 0.
    			updateSeatWithPrice(seat, null, 0, true, "0");
    			updateListaPosti();
    		}
    		//1 prezzo
    		else if(prezzi.size() == 1 && !stateManager.getAcquistaprenota().equals("cinecard")){
    			HashMap<String,String> prez = prezzi.get(0);
    			// A single fare is applied without asking. The price is prezzo plus supplemento,
    			// so "7.50" and "1.00" give 8.5.
    			updateSeatWithPrice(seat, null, Float.parseFloat(prez.get("prezzo")) + Float.parseFloat(prez.get("supplemento")), true, prez.get("idbiglietto"));
    			updateListaPosti();
    			seat.setTariffa(prez);
    		}
    		//piu di un prezzo
    		else{
    			// With several fares, the dialog lists each fare's biglietto label and the pick is
    			// matched back by label text, so with duplicate labels the first one in the list
    			// wins. Cancel leaves the seat unselected.
    			String[] items = new String[prezzi.size()];
    			for(int i=0; i < prezzi.size(); i ++){
    		    	items[i] = prezzi.get(i).get("biglietto");
    		    }
    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	       	builder.setTitle(getString(R.string.ScegliTariffa));
    	       	builder.setItems(items, new DialogInterface.OnClickListener() {
    	       		public void onClick(DialogInterface dialog, int item) {
    	           		for(int i=0; i < prezzi.size(); i ++){
    	           			HashMap<String,String> prez = prezzi.get(i);
    		           		if(prez.get("biglietto").equals(items[item])){
    		           			updateSeatWithPrice(seat, null, Float.parseFloat(prez.get("prezzo"))+Float.parseFloat(prez.get("supplemento")), true, prez.get("idbiglietto"));
    	   		    	       	updateListaPosti();
    	   		    	       	seat.setTariffa(prez);
	    	           			break;
    	           			}
    	               	}
    	           }
    	       	});
    	       	builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {    		           
    	       		public void onClick(DialogInterface dialog, int whichButton) {
    	           }});
    	       	AlertDialog alert = builder.create();
    			alert.show();	
    		}
    	}
    	else{
			// Reached only when there are no fares outside cinecard mode; it shows the same
			// message as seatSelected.
			AlertDialog.Builder builder = new AlertDialog.Builder(MappaFragment.this.getActivity());
			builder.setMessage(getString(R.string.NoPriceTicket))
			.setCancelable(false)
			.setTitle(getString(R.string.Attenzione))
			.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }});
			AlertDialog alert = builder.create();
			alert.show();
    	}		
	}
	
	/**
	 * Applies a fare to a seat and redraws it. A null image means the booking image: the love-seat
	 * half, or seat_booking_N for the sector's slot, so disabled and companion seats also take the
	 * sector colour while selected.
	 */
	private void updateSeatWithPrice(SeatMap seat, Drawable image, float price, boolean booking, String idbiglietto){
		Drawable newImage = image;
		if(newImage == null){
			String settore = (String)seat.getSettore().get("nome");
			int idxImg = 0;
			for(int i=0; i < setImgMap.size(); i ++){
				if(setImgMap.get(i).equals(settore)){
					idxImg = i;
					break;
				}
			}
			if(seat.getPosto().get("tipologia").contains("LOVE_SEAT")){
				if(seat.getPosto().get("tipologia").equals("LOVE_SEAT R"))newImage = getResources().getDrawable(R.drawable.seat_love_dx_booking);
				else if(seat.getPosto().get("tipologia").equals("LOVE_SEAT L"))newImage = getResources().getDrawable(R.drawable.seat_love_sx_booking);
			}
			else{
				String seatname = "seat_booking_" + (idxImg+1);
				int resId = getResources().getIdentifier(seatname, "drawable", getActivity().getPackageName());
				newImage = getResources().getDrawable(resId);
			}
		}
		// These fields are set on the seat before the redraw. booking true also appends the seat
		// to selected and adds its price to the total, while removal from selected is left to the
		// caller.
		seat.price = price;
		seat.isBooking = booking;
		seat.setImage(newImage);
		seat.idbiglietto = idbiglietto;
		if(booking){
			selected.add(seat);
			prezzo = prezzo + seat.price;
			prezzo_value.setText(nf.format(prezzo).replace(".", ",") + " \u20ac");
			conferma.setEnabled(true);
		}
		// MapCustom gets the same values to redraw that seat.
		mapView.updateSeatImage(seat, newImage, price, booking, idbiglietto);
	}
	
	/**
	 * Decides whether a selected seat may be removed. With one seat selected it always may.
	 * Otherwise the seat must be the first or last selected one in map order, and the run of
	 * selected seats plus one seat either side is then checked for occupied seats.
	 */
	private boolean canCancelPosition(SeatMap seat){
		boolean ret = false;
		ArrayList<HashMap<String,String>> fila = new ArrayList<HashMap<String,String>>();
		ArrayList<HashMap<String,String>> all = new ArrayList<HashMap<String,String>>();
		int min = 999;
		int max = 0;
		int min2 = 999;
		int max2 = 0;
		if(selected.size() > 1){
			ArrayList<HashMap<String,Object>> settori = (ArrayList<HashMap<String,Object>>)map.get("settori");
			// One pass over every seat of every sector in map order. fila collects the selected
			// seats and the occupied ones (server status 1), with min and max as the fila
			// positions of the first and last selected seat. all collects every seat, with min2
			// and max2 as the positions of the first and last selected seat.
			for(int i=0; i < settori.size(); i ++){
				HashMap<String,Object> settore = settori.get(i);
				ArrayList<HashMap<String,String>> posti = (ArrayList<HashMap<String,String>>)settore.get("posti");
				for(int p=0; p < posti.size(); p ++){
					HashMap<String,String> posto = posti.get(p);
					boolean ok = false;
					for(int e=0; e < selected.size(); e ++){
						SeatMap se = selected.get(e);
						if(posto.get("idposto").equals(se.getPosto().get("idposto"))){
							fila.add(posto);
							if(fila.size() - 1 > max)max = fila.size() - 1;
							if(fila.size() - 1 < min)min = fila.size() - 1;
							ok = true;
						}
					}
					if(!ok && posto.get("status").equals("1")){
						fila.add(posto);
					}
					else if(ok){
						if(all.size() > max2)max2 = all.size();
						if(all.size() < min2)min2 = all.size();
					}
					all.add(posto);
				}
			}
			HashMap<String,String> first = fila.get(min);
			HashMap<String,String> last = fila.get(max);
			// A seat in the middle of the selection is refused at once, and ret stays false.
			if(seat.getPosto().get("idposto").equals(first.get("idposto")) || seat.getPosto().get("idposto").equals(last.get("idposto"))){
				
				// The window runs from one seat before the first selected seat to one after the
				// last, clamped to the ends of all.
				int start = 0;
				if(min2 == 0)start = 0;
				else start = min2 - 1;
				int end = 0;
				if(max2 == all.size() - 1)end = max2;
				else end = max2 + 1;
				//check se adiacente
				int curIdx = -1;
				for(int e=0; e < all.size(); e ++){
					HashMap<String,String> tmp = all.get(e);
					if(tmp.get("idposto").equals(seat.getPosto().get("idposto"))){
						curIdx = e;
					}
				}
				// With no occupied seat in the window, removal is allowed.
				ret = true;
				for(int e=start; e <= end; e ++){
					HashMap<String,String> tmp = all.get(e);
					if(tmp.get("status").equals("1")){
						ret = false;
						break;
					}
				}
				if(ret){
					return true;
				}
				// An occupied seat lies in the window. Example with statuses 0,1,0,0,0,0 and seats
				// 2 to 4 selected: removing seat 4 returns true at e = 1, since seat 1 is occupied
				// and not beside index 4. Removing seat 2 matches no case and falls through to
				// false.
				for(int e=start; e <= end; e ++){
					HashMap<String,String> tmp = all.get(e);					
					if(e > 0){
						HashMap<String,String> tmp2 = all.get(e-1);
						if(tmp2.get("status").equals("1") && !tmp2.get("idposto").equals(seat.getPosto().get("idposto")) && e > curIdx){
							return true;
						}
					}
					if(e < all.size() - 1){
						HashMap<String,String> tmp2 = all.get(e+1);
						if(tmp2.get("status").equals("1") && !tmp2.get("idposto").equals(seat.getPosto().get("idposto")) && e < curIdx){
							return true;
						}
					}
					if(tmp.get("status").equals("1") && !tmp.get("idposto").equals(seat.getPosto().get("idposto")) && e != curIdx - 1 && e != curIdx + 1){
						return true;
					}
				}
			}
		}
		else{
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Decides whether a free seat may be added.
	 */
	private boolean checkSeatPosition(SeatMap seat){
		boolean ret = false;
		ArrayList<HashMap<String,String>> occupied = new ArrayList<HashMap<String,String>>();
		ArrayList<HashMap<String,String>> fila = new ArrayList<HashMap<String,String>>();
		int curIdx = -1;
		//riempi array di posti liberi
		ArrayList<HashMap<String,Object>> settori = (ArrayList<HashMap<String,Object>>)map.get("settori");
		// With seats already chosen, fila lists every free seat (status 0) across sectors in map
		// order, and curIdx is the tapped seat's place in it. The new seat must sit directly
		// before the first or after the last chosen seat in that list. Occupied seats are skipped,
		// so seats on both sides of an occupied one count as neighbours. Example: with chosen
		// seats at fila positions 3 and 4, tapping position 2 or 5 is allowed and position 7 is
		// refused.
		if(selected.size() > 0){
			if(settori != null && settori.size() > 0){
				for(int i=0; i < settori.size(); i ++){
					HashMap<String,Object> section = settori.get(i);
					for(int p=0; p < ((ArrayList<HashMap<String,String>>)section.get("posti")).size(); p ++){
						HashMap<String,String> posto = ((ArrayList<HashMap<String,String>>)section.get("posti")).get(p);
						if(posto.get("status").equals("0")){
							if(posto.get("idposto").equals(seat.getPosto().get("idposto"))){
								curIdx = fila.size();
							}
							fila.add(posto);
						}
					}
				}
			}
			int min = 9999;
			int max = 0;
			// curIdx stays -1 when the tapped seat is not free in the map data, and the result is
			// then false.
			if(curIdx >= 0){
				for(int c=0; c < fila.size(); c ++){
					HashMap<String,String> posto = fila.get(c);
					for(int e=0; e < selected.size(); e ++){
						SeatMap se = selected.get(e);
						if(se.getPosto().get("idposto").equals(posto.get("idposto"))){
							if (c < min) min = c;
							if (c > max) max = c;
						}
					}
				}
				if(curIdx == min - 1 || curIdx == max + 1){
					ret = true;
				}
				else{
					ret = false;
				}
			}
		}
		else{
			// For a first seat, disabled and companion seats are always accepted.
			if(seat.getPosto().get("tipologia").equals("DISABILE") || seat.getPosto().get("tipologia").equals("ACCOMPAGNATORE")){
				ret = true;
			}
			else{
				// For other first seats, fila becomes every seat whose fila value equals the
				// tapped seat's, across all sectors in map order, and occupied collects the taken
				// ones among them.
				for(int i=0; i < settori.size(); i ++){
					HashMap<String,Object> section = settori.get(i);
					for(int p=0; p < ((ArrayList<HashMap<String,String>>)section.get("posti")).size(); p ++){
						HashMap<String,String> posto = ((ArrayList<HashMap<String,String>>)section.get("posti")).get(p);
						if(posto.get("fila").equals(seat.getPosto().get("fila"))){
							if(posto.get("idposto").equals(seat.getPosto().get("idposto"))){
								curIdx = fila.size();
							}
							if(posto.get("status").equals("1")){
								occupied.add(posto);
							}
							fila.add(posto);
						}
					}
				}
				// When the row has taken seats, the first pick must touch one: with row statuses
				// 0,1,0,0, positions 0 and 2 are allowed and position 3 is refused. A row with
				// nothing taken accepts any seat.
				if(occupied.size() > 0){
					HashMap<String,String> prev = null;
					if(curIdx - 1 >= 0){
						prev = fila.get(curIdx - 1);
					}
					HashMap<String,String> next = null;
					if(curIdx+1 <= fila.size() - 1){
						next = fila.get(curIdx + 1);
					}
					ret = false;
					if(prev != null && prev.get("status").equals("1") || (next != null && next.get("status").equals("1"))){
						ret = true;
					}
				}
				else{
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Seat ids are joined with " - ", so ids 12 and 13 give "12 - 13". An empty selection clears
	 * the text.
	 */
	private void updateListaPosti(){
		String lista = "";
		for(int i=0; i < selected.size(); i ++){
			lista+=selected.get(i).getPosto().get("idposto");
			if(i < selected.size()-1)lista+=" - ";
		}
		posti_value.setText(lista);
	}
	
	/**
	 * Refusal dialog shared by both adjacency checks.
	 */
	private void postiAdiacentiError(){
		AlertDialog.Builder builder = new AlertDialog.Builder(MappaFragment.this.getActivity());
		builder.setMessage(getString(R.string.PostiAdiacenti))
		.setCancelable(false)
		.setTitle(getString(R.string.Attenzione))
		.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shown for a failed request or an unusable map. Ok pops this fragment through the state
	 * manager, and Retry repeats the request with the same mode.
	 */
	private void loadError(){
		AlertDialog.Builder builder = new AlertDialog.Builder(MappaFragment.this.getActivity());
		builder.setMessage(getString(R.string.ServerError))
		.setCancelable(false)
		.setTitle(getString(R.string.Errore))
		.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	                stateManager.getCurFragment().popFragment();
	           }
		})
		.setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   dialog.cancel();
	        	   refreshAction();
	           }});
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	/**
	 * Set legenda
	 */
	private void setLegenda(){
        // The legend popup has a header and three seat-state items with ids 0 to 4, then one item
        // per sector from id 5 onward. The sector items use seat_legend_N in setImgMap order, so
        // their colours match the seat drawables.
        quickAction = new QuickAction(getActivity(), QuickAction.VERTICAL);
        quickAction.addActionItem(new ActionItem(0, getString(R.string.LegendaPosti).toUpperCase(), null));
        quickAction.addActionItem(new ActionItem(1, getString(R.string.PostoLibero).toUpperCase(), getResources().getDrawable(R.drawable.mapleg_freeseat)));
        quickAction.addActionItem(new ActionItem(2, getString(R.string.PostoSelezionato).toUpperCase(), getResources().getDrawable(R.drawable.mapleg_selseat)));
        quickAction.addActionItem(new ActionItem(3, getString(R.string.PostoOccupato).toUpperCase(), getResources().getDrawable(R.drawable.mapleg_occuseat)));
        quickAction.addActionItem(new ActionItem(4, getString(R.string.LegendaSettori).toUpperCase(), null));
        for(int i=0; i<setImgMap.size(); i++){
        	int resId = getResources().getIdentifier("seat_legend_"+(i+1), "drawable", getActivity().getPackageName());
	        quickAction.addActionItem(new ActionItem((i+5), setImgMap.get(i), getResources().getDrawable(resId)));
        }
	}
	
	/**
	 * The icon and click listener are set in a posted Runnable, so they run on a later pass of the
	 * main thread, after the menu is in place. The popup is anchored to the menu button and stays
	 * hidden until setLegenda has built it.
	 */
	@Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_legenda, menu);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                final View btn = MappaFragment.this.getActivity().findViewById(R.id.action_maplegenda);
                MenuItem item = menu.getItem(0);
                Drawable mDrawable = getResources().getDrawable(R.drawable.icon_info);
                item.setIcon(stateManager.setActionBarDrawableColor(MappaFragment.this.getActivity(), mDrawable));
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                		if(quickAction != null)quickAction.show(btn);
                        return false;
                    }
                });
            }
        });
	}

	/**
	 * These lifecycle overrides only call super. Nothing is written to outState, so the selection
	 * lives only in this instance's fields.
	 */
	@Override
	public void onResume(){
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
