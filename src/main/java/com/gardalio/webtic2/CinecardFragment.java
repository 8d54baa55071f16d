package com.gardalio.webtic2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.api.APISetCardReservation;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

public class CinecardFragment extends Fragment {
	private MyStateManager stateManager;
	private View rootView;
	private ActionBar actionBar;
	private boolean loaded = false;
	private EditText numero;
	private EditText pin;
	private TextView title;
	private String locUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_cinecard, container, false);
		setHasOptionsMenu(false);
		getActivity().invalidateOptionsMenu();
		((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// accesso ad oggetti comuni (stato e tracker)
		stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

		// nascondo la tastiera quando tocco sullo scrollview
		setupUI(rootView.findViewById(R.id.scrollview));

		// texfields
		numero = (EditText)rootView.findViewById(R.id.numero);
		pin = (EditText)rootView.findViewById(R.id.pin);

		// gestione tap acquista
		Button acquista = (Button)rootView.findViewById(R.id.acquista);
		acquista.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick (View arg0) {
				// validazione campi prima della richiesta al server
				if ((numero.getText().length() > 0) && (pin.length() > 0)) {
					// Only checks that both fields are non-empty; the card number and PIN go to
					// the server exactly as typed, with no trimming or format check, so
					// whitespace-only input still makes a request.
					APISetCardReservation api = new APISetCardReservation(
							getActivity(),
							new APISetCardReservation.APISetCardReservationCallback() {
								@Override
								public void onAPISetCardReservationOk(final HashMap<String, String> array) {

									// The callback can arrive after the fragment is detached;
									// getActivity() is then null and the result is silently
									// dropped, with no dialog.
									if (getActivity()!=null) {
										getActivity().runOnUiThread(new Runnable() {
											public void run() {

												// Only an exact "OK" status counts as success; a
												// missing status or any other value falls through to
												// the error branch.
												if ( ( array.get("status")!=null ) && (array.get("status").equals("OK")) ) {
													// creo un builder x alert
													AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

													// imposto alcuni parametri dell'alert
													builder.setMessage(array.get("message"))
													   .setCancelable(false)
													   .setTitle(getString(R.string.Conferma))
													   .setNegativeButton(getString(R.string.Ok),
													   new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
														   // chiudo l'alert
														   dialog.cancel();

															((MainActivity) getActivity()).mTabHost.setCurrentTab(3);
															Bundle bundle = new Bundle();
															// A single-cinema build may have no current cinema:
															// its bookings are cinema "0", as on the tickets tab.
															bundle.putSerializable("cinema", stateManager.getCurCinema() != null ? stateManager.getCurCinema().get("id_cinema") : "0");
															// se è un'applicazione con UN solo cinema si carica MyPrenotazionFragment
															if (Constants.SingleCinema) {
																MyPrenotazioniFragment mpf = new MyPrenotazioniFragment();
																mpf.setArguments(bundle);
																// creo un nuovo Fragment e rimpiazzo il fragment corrente
																stateManager.getCurFragment().replaceFragment(mpf, false);
															} else {
																TicketsFragment tf = new TicketsFragment();
																tf.setArguments(bundle);
																// creo un nuovo Fragment e rimpiazzo il fragment corrente
																stateManager.getCurFragment().replaceFragment(tf, false);
															}

														}
													   });
													AlertDialog alert = builder.create();
													alert.show();
												} else {
													// A non-blank server message is shown as is; with no
													// usable message, the generic server error from
													// loadError() is shown instead.
													if ( ( array.get("message")!=null ) && (!array.get("message").trim().equals("")) ) {
														// creo un builder x alert
														AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

														// imposto alcuni parametri dell'alert
														builder.setMessage(array.get("message"))
														   .setCancelable(false)
														   .setTitle(getString(R.string.Errore))
														   .setNegativeButton(getString(R.string.Ok),
														   new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int id) {
															   // chiudo l'alert
															   dialog.cancel();
															}
														   });
														AlertDialog alert = builder.create();
														alert.show();
													} else {
														loadError();
													}
												}
											}
										});
									}
								}

								@Override
								public void onAPISetCardReservationError(String error) {
									if (getActivity()!=null) {
										getActivity().runOnUiThread(new Runnable() {
											public void run() {
												loadError();
											}
										});
									}
								}
							});
					api.getFullData(numero.getText().toString(),pin.getText().toString());

				} else {
					// creo un builder x alert
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					// imposto alcuni parametri dell'alert
					builder.setMessage(getString(R.string.CinecardMissing))
					   .setCancelable(false)
					   .setTitle(getString(R.string.Errore))
					   .setNegativeButton(getString(R.string.Ok),
					   new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						   // chiudo l'alert
						   dialog.cancel();
						}
					   });
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});

		// carico la locandina
		final ImageView loc = (ImageView) rootView.findViewById(R.id.locandina);
		final ProgressBar locBar = (ProgressBar) rootView.findViewById(R.id.locandinaProgress);

		// hash + idevento + t + i + idcinema
		String hash = "";
		String idcinema = "0";
		String icodfilm = "0";
		// The poster handler takes either the title hash or the cinema/film id pair; when a
		// non-blank hash exists, idcinema and idevento stay at "0".
		if ((stateManager.getCurFilm().containsKey("HashTitoloFilm")) &&
		   (stateManager.getCurFilm().get("HashTitoloFilm")!=null) &&
		   (!stateManager.getCurFilm().get("HashTitoloFilm").trim().equals(""))) {
			hash = stateManager.getCurFilm().get("HashTitoloFilm");
		} else {
			// With no hash and no current cinema in a multi-cinema build, both ids stay "0" and
			// the hash is empty, so the request carries no film identity and normally ends in
			// onError.
			if(stateManager.getCurCinema() != null){
				// se c'è un cinema scelto si manda il suo id
				idcinema = stateManager.getCurCinema().get("id_cinema");
				icodfilm = stateManager.getCurFilm().get("iCodFilm");
			} else {
				if (Constants.SingleCinema) {
					// single cinema: id cinema a 0
					idcinema = "0";
					icodfilm = stateManager.getCurFilm().get("iCodFilm");
				}
			}
		}
		// For example, with no hash, id_cinema "12" and iCodFilm "345", the query becomes
		// idcinema=12&idevento=345&t=0&i=png-l&hash=.
		locUrl = "http://mobile.posters.example/iphone/HandlerLocandina.ashx?idcinema="+idcinema+"&idevento="+icodfilm+"&t=0&i=png-l&hash="+hash;
		// The image starts hidden behind the progress bar; both callbacks hide the bar and show
		// the image, with a placeholder on failure.
		Picasso.with(getActivity()).load(locUrl).into(loc, new Callback() {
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
		
		// The title is upper-cased and the cinema name lower-cased and then capitalized word by
		// word, so stored casing never reaches the screen.
		if ((stateManager.getCurFilm() != null) && (stateManager.getCurFilm().get("TitoloFilm") != null)){
			// carico il titolo film
			TextView titolo = (TextView) rootView.findViewById(R.id.titolo);
			titolo.setText(stateManager.getCurFilm().get("TitoloFilm").toUpperCase());
		}

		if ((stateManager.getCurCinema() != null) && (stateManager.getCurCinema().get("cinema") != null)){
			// carico il nome del cinema
			TextView cinema = (TextView) rootView.findViewById(R.id.cinema);
			cinema.setText(WordUtils.capitalize(stateManager.getCurCinema().get("cinema").toLowerCase()));
		}

		// ga_track screen
		Tracker t = stateManager.getTracker();
		// Unlike the title block above, this reads getCurFilm() without a null check, so a current
		// film is required; a missing title shows up in the path as "null".
		t.setScreenName("/cinecard/"+stateManager.getCurFilm().get("TitoloFilm"));
		t.send(new HitBuilders.AppViewBuilder().build());

		return rootView;
	}

	@Override
	public void onViewCreated(View view,Bundle savedInstanceState) {
		// accesso ai metodi dell'actionbar di android
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

		// carico la actionbar custom se esiste
		if (actionBar != null) {
			// imposto il back button
			actionBar.setDisplayHomeAsUpEnabled(true);
			// carico la l'actionbar custom che ho creato
			actionBar.setCustomView(R.layout.actionbar_title);
			// definisco il colore dell'actionbar
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#11476d")));
			// spengo il titolo standard nell'actionbar
			actionBar.setDisplayShowTitleEnabled(false);
			// abilito l'opzione per visualizzare il titolo custom
			actionBar.setDisplayShowCustomEnabled(true);

			// carico l'logo trasparente
			actionBar.setIcon( new ColorDrawable(getResources().getColor(android.R.color.transparent)));

			// imposto il nome del pannello in alto a sinistra
			TextView t = (TextView)actionBar.getCustomView().findViewById(R.id.actionBarTitle);
			t.setText(getString(R.string.Cinecard));
		}
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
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

	/**
	 * Used both for transport errors and for failed replies with no message, so both cases show
	 * the same generic server error text.
	 */
	private void loadError() {
		// creo un builder x alert
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// imposto alcuni parametri dell'alert
		builder.setMessage(getString(R.string.ServerError))
		   .setCancelable(false)
		   .setTitle(getString(R.string.Errore))
		   .setNegativeButton(getString(R.string.Ok),
		   new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			   // chiudo l'alert
			   dialog.cancel();

			}
		   });
		AlertDialog alert = builder.create();
		alert.show();
	 }

	// gestione nascondi tastiera senza campi sensibili su tap sullo sfondo
	public void setupUI(View view) {
		//Set up touch listener for non-text box views to hide keyboard.
		if(!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					hideKeyb();
					// Returning false leaves the touch unconsumed, so scrolling and button clicks
					// still work normally.
					return false;
				}
			});
		}
		//If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}
	// nascondo la tastiera
	private void hideKeyb() {
		InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		View focused = getActivity().getCurrentFocus();
		// With nothing focused there is no window token to pass, so there is nothing to hide.
		if (focused == null) {
			return;
		}
		inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
	}

}
