/*
 * Shows the detail sheet of the film held as current in MyStateManager. The view is first filled
 * from that cached film record; refreshAction then asks APIGetInfoFilm for fuller data, and
 * setInfo overwrites the fields the reply carries. A failed request opens a dialog that either
 * leaves the sheet or retries the same request. The showtimes and trailer buttons lead on to other
 * screens through the current tab container.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.api.APIGetInfoFilm;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Film detail sheet: poster, title, length, description and trailer of the current film, loaded
 * with APIGetInfoFilm, and a button on to the showtimes.
 */
public class SchedaFilmFragment extends Fragment {
	private MyStateManager stateManager;
	private View rootView;
	private ActionBar actionBar;
	/**
	 * Set by the "fromFilm" argument; decides whether the showtimes button asks for a cinema
	 * first.
	 */
	private boolean fromFilm = false;
	/**
	 * Stays null until a reply or the cached film has a non-blank iCodTrailer; the trailer button
	 * does nothing while it is null.
	 */
	private String trailerUrl = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_schedafilm, container, false);
		setHasOptionsMenu(false);
		getActivity().invalidateOptionsMenu();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

		if (getArguments() != null) {
			fromFilm = getArguments().getBoolean("fromFilm");
		}

		ScegliCinemaFragment.showPoster(this, rootView, stateManager);

		// An empty map makes every field fall back to the cached film, so the sheet shows data
		// before the server answers.
		setInfo(new HashMap<String, String>());

		Button orari = (Button) rootView.findViewById(R.id.orari);
		orari.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only when opened with fromFilm in multi-cinema mode does the cinema picker come
				// first; every other case opens the showtimes directly.
				if (fromFilm && !Constants.SingleCinema) {
					stateManager.getCurFragment().replaceFragment(new ScegliCinemaFragment(), true);
				} else {
					stateManager.getCurFragment().replaceFragment(new OrariFragment(), true);
				}
			}
		});

		Button trailer = (Button) rootView.findViewById(R.id.trailer);
		trailer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (trailerUrl != null)
					ScegliCinemaFragment.playMovie(getActivity(), trailerUrl);
			}
		});

		refreshAction();

		Tracker tracker = stateManager.getTracker();
		tracker.setScreenName("/schedafilm/" + stateManager.getCurFilm().get("TitoloFilm"));
		tracker.send(new HitBuilders.AppViewBuilder().build());
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_title);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#11476d")));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

			TextView actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
			actionBarTitle.setText(getString(R.string.SchedaFilm));
		}
	}

	private void refreshAction() {
		APIGetInfoFilm api = new APIGetInfoFilm(getActivity(), new APIGetInfoFilm.APIGetInfoFilmCallback() {
			@Override
			public void onAPIGetInfoFilmOk(final HashMap<String, String> infoFilm) {
				// The reply may arrive after the fragment has left its activity; it is then
				// dropped, since getString and the dialog need an attached fragment.
				if (getActivity() != null)
					setInfo(infoFilm);
			}

			@Override
			public void onAPIGetInfoFilmError(String status) {
				if (getActivity() != null)
					loadError();
			}
		});

		String hash = stateManager.getCurFilm().get("HashTitoloFilm");
		// A hash of only spaces counts as absent: "  " trims to empty, so the lookup goes by
		// cinema id and iCodFilm instead.
		if (hash != null && !hash.trim().equals("")) {
			api.getInfoFromHash(hash);
		} else {
			// With no current cinema the id sent is "0".
			String idcinema = stateManager.getCurCinema() != null ? stateManager.getCurCinema().get("id_cinema") : "0";
			api.getInfoFromIdCinemaAndFilm(idcinema, stateManager.getCurFilm().get("iCodFilm"));
		}
	}

	/**
	 * Shows the film fields (same names as the film records); a field the reply lacks is taken
	 * from the current film.
	 */
	private void setInfo(HashMap<String, String> info) {
		String titolo = field(info, "TitoloFilm");
		if (titolo != null)
			((TextView) rootView.findViewById(R.id.titolo)).setText(titolo.toUpperCase());

		String descrizione = field(info, "Descrizione");
		if (descrizione != null)
			((TextView) rootView.findViewById(R.id.descr)).setText(descrizione);

		String durata = field(info, "Durata");
		if (durata != null)
			((TextView) rootView.findViewById(R.id.durata)).setText(Html.fromHtml("<b>" + getString(R.string.Durata) + ":</b> " + durata));

		String trailer = field(info, "iCodTrailer");
		// A blank trailer code leaves trailerUrl and the button as they were, so a code set from
		// the cached film survives a reply without one.
		if (trailer != null && !trailer.trim().equals("")) {
			trailerUrl = trailer;
			rootView.findViewById(R.id.trailer).setVisibility(View.VISIBLE);
		}
	}

	private String field(HashMap<String, String> info, String key) {
		// The reply wins whenever its key is present, even with an empty value: {"Durata": ""}
		// shows an empty duration rather than the film's.
		return info.get(key) != null ? info.get(key) : stateManager.getCurFilm().get(key);
	}

	private void loadError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Not cancelable, so the user must choose: OK pops the sheet off the container, Retry
		// repeats refreshAction, which opens a fresh dialog if it fails again.
		builder.setMessage(getString(R.string.ServerError))
				.setCancelable(false).setTitle(getString(R.string.Errore))
				.setNegativeButton(getString(R.string.Ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								stateManager.getCurFragment().popFragment();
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

}
