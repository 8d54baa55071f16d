/*
 * Builds the booking confirmation screen for the event the user picked and sends the reservation
 * when the user confirms. All data comes from the application's shared state manager: current
 * event, price, seats, film and cinema fill the labels, and the film or cinema keys build the
 * poster request. The confirm button calls prenota, whose API callback moves back to the UI thread
 * and shows a result dialog. On success the app switches to the tickets tab; a generic failure
 * offers a retry that calls prenota again.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.SeatMap;
import com.gardalio.helper.api.APISetReservation;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Holds no booking data of its own: every value is read from the state manager when the view is
 * built, and nothing is written to the saved-instance bundle.
 */
public class PrenotaFragment extends Fragment {

    private ActionBar actionBar;
    private TextView title;
    private View rootView;
    /**
     * Set in onCreateView and also read by the dialog callbacks in prenota, so the confirm flow
     * depends on onCreateView having run first.
     */
    private MyStateManager stateManager;
    private boolean loaded = false;
    /**
     * Poster address built in onCreateView from the film or cinema keys.
     */
    private String locUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_prenota, container, false);

        setHasOptionsMenu(false); //disable options menu
        // Makes the activity rebuild its menu now that this fragment has switched its own menu
        // off.
        getActivity().invalidateOptionsMenu();

        //enable tabs
        ((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

        //blocco lo schermo in verticale
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // state manager
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        // Data e ora
        TextView data_label = (TextView) rootView.findViewById(R.id.data_label);
        // Adds a colon to the label's layout text; the view is freshly inflated each time, so the
        // colon is added only once.
        data_label.setText(data_label.getText() + ":");
        TextView data_value = (TextView) rootView.findViewById(R.id.data_value);

        // sDataSolare is expected as dd/MM/yyyy. If parsing fails, data stays null and the value
        // label keeps its layout text.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        Date data = null;
        try {
            data = df.parse(stateManager.getCurEvento().get("sDataSolare").toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (data != null) {
            // Uses default-locale names, e.g. "05/03/2015" becomes "THURSDAY 05 MARCH 2015" in an
            // English locale.
            SimpleDateFormat df2 = new SimpleDateFormat("EEEE dd MMMM yyyy");
            data_value.setText(df2.format(data).toUpperCase());
        }
        TextView ora_label = (TextView) rootView.findViewById(R.id.ora_label);
        ora_label.setText(ora_label.getText() + ":");
        TextView ora_value = (TextView) rootView.findViewById(R.id.ora_value);
        ora_value.setText(stateManager.getCurEvento().get("sOraInizio"));

        // Sala
        TextView sala_label = (TextView) rootView.findViewById(R.id.sala_label);
        sala_label.setText(sala_label.getText() + ":");
        TextView sala_value = (TextView) rootView.findViewById(R.id.sala_value);
        // When a hall name is present, the "SALA " prefix is dropped, e.g. "SALA 3" shows as "3";
        // otherwise the raw hall code is shown.
        if (stateManager.getCurEvento().get("sala") != null && !stateManager.getCurEvento().get("iCodSala").equals("")) {
            sala_value.setText(stateManager.getCurEvento().get("sala").replace("SALA ", ""));
        } else {
            sala_value.setText(stateManager.getCurEvento().get("iCodSala"));
        }

        // Prezzo
        TextView prezzo_label = (TextView) rootView.findViewById(R.id.prezzo_label);
        prezzo_label.setText(prezzo_label.getText() + ":");
        TextView prezzo_value = (TextView) rootView.findViewById(R.id.prezzo_value);
        DecimalFormat nf = new DecimalFormat("0.00");
        // "0.00" always gives two decimals, and any dot becomes a decimal comma, e.g. 7.5 gives
        // "7,50 €".
        prezzo_value.setText(nf.format(stateManager.getCurPrezzo()).replace(".", ",") + " €");


        //posti
        TextView posti_label = (TextView) rootView.findViewById(R.id.posti_label);
        posti_label.setText(posti_label.getText() + ":");
        TextView posti_value = (TextView) rootView.findViewById(R.id.posti_value);
        String posti = "";

        // Joins the seat ids with " - " and no trailing separator, e.g. a12 and a13 give "A12 -
        // A13". An empty seat list leaves the label empty.
        for (int i = 0; i < stateManager.getCurPosti().size(); i++) {
            posti = posti + stateManager.getCurPosti().get(i).getPosto().get("idposto");
            if (i < stateManager.getCurPosti().size() - 1)
                posti = posti + " - ";
        }
        posti_value.setText(posti.toUpperCase());

        //picasso
        final ImageView loc = (ImageView) rootView.findViewById(R.id.locandina);
        final ProgressBar locBar = (ProgressBar) rootView.findViewById(R.id.locandinaProgress);

        // Defaults used when no hash is available: an empty hash and "0" for both ids.
        String hash = "";
        String idcinema = "0";
        String icodfilm = "0";

        // A non-blank title hash takes priority and leaves both ids at "0". Otherwise the cinema
        // id and film code are used; with no current cinema in a multi-cinema build, all three
        // values stay at their defaults.
        if (stateManager.getCurFilm().containsKey("HashTitoloFilm") && stateManager.getCurFilm().get("HashTitoloFilm") != null && !stateManager.getCurFilm().get("HashTitoloFilm").trim().equals("")) {
            hash = stateManager.getCurFilm().get("HashTitoloFilm");
        } else {
            if (stateManager.getCurCinema() != null) {
                idcinema = stateManager.getCurCinema().get("id_cinema");
                icodfilm = stateManager.getCurFilm().get("iCodFilm");
            } else if (Constants.SingleCinema) {
                idcinema = "0";
                icodfilm = stateManager.getCurFilm().get("iCodFilm");
            }
        }
        locUrl = "http://mobile.app-server.example/iphone/HandlerLocandina.ashx?idcinema=" + idcinema + "&idevento=" + icodfilm + "&t=0&i=png-l&hash=" + hash;

        // Picasso loads the poster asynchronously. Either callback hides the progress bar and
        // shows the image view; on failure the bundled placeholder poster is shown instead.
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

        //titolo
        if (stateManager.getCurFilm() != null && stateManager.getCurFilm().get("TitoloFilm") != null) {
            TextView titolo = (TextView) rootView.findViewById(R.id.titolo);
            titolo.setText(stateManager.getCurFilm().get("TitoloFilm").toUpperCase());
        }

        //cinema
        if (stateManager.getCurCinema() != null && stateManager.getCurCinema().get("cinema") != null) {
            TextView cinema = (TextView) rootView.findViewById(R.id.cinema);
            // Lowercases first so capitalize gives title case, e.g. "CINEMA ROMA" becomes "Cinema
            // Roma".
            cinema.setText(WordUtils.capitalize(stateManager.getCurCinema().get("cinema").toLowerCase()));
        }

        //click su button
        Button conferma = (Button) rootView.findViewById(R.id.conferma);
        // Each click starts a new reservation request through prenota.
        conferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prenota();
            }
        });

        //analytics
        Tracker tracker = stateManager.getTracker();
        // Sends an app-view hit named after the film title each time this view is created.
        tracker.setScreenName("/prenota/" + stateManager.getCurFilm().get("TitoloFilm"));
        tracker.send(new HitBuilders.AppViewBuilder().build());

        return rootView;
    }

    /**
     * Sends the reservation by building an APISetReservation with the activity and a callback,
     * then calling getFullData. Both callbacks switch to the UI thread before touching views and
     * do nothing if the fragment is no longer attached, so no dialog is built without an activity.
     */
    private void prenota() {
        //invio la prenotazione
        APISetReservation api = new APISetReservation(getActivity(), new APISetReservation.APISetReservationCallback() {
            @Override
            public void onAPISetReservationOk(final HashMap<String, String> array) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // There are three outcomes: status "OK" shows the confirmation
                            // message; any other response with a non-blank message shows that
                            // message as an error; anything else falls back to the generic retry
                            // dialog.
                            if (array.get("status") != null && array.get("status").equals("OK")) {
                                //risposta ok, mostra messaggio di conferma
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(array.get("message"))
                                        .setCancelable(false)
                                        .setTitle(getString(R.string.Conferma))
                                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                //vado alla pagina My Tickets
                                                ((MainActivity) getActivity()).mTabHost.setCurrentTab(3);
                                                Bundle bundle = new Bundle();
                                                // A single-cinema build may have no current cinema: its bookings are cinema "0".
                                                bundle.putSerializable("cinema", stateManager.getCurCinema() != null ? stateManager.getCurCinema().get("id_cinema") : "0");

                                                // Single-cinema builds open MyPrenotazioniFragment,
                                                // others open TicketsFragment; both receive the same
                                                // bundle holding the cinema id.
                                                if (Constants.SingleCinema) {
                                                    MyPrenotazioniFragment fragobj = new MyPrenotazioniFragment();
                                                    fragobj.setArguments(bundle);
                                                    stateManager.getCurFragment().replaceFragment(fragobj, false);
                                                } else {
                                                    TicketsFragment fragobj = new TicketsFragment();
                                                    fragobj.setArguments(bundle);
                                                    stateManager.getCurFragment().replaceFragment(fragobj, false);
                                                }

                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else if (array.get("message") != null && !array.get("message").trim().equals("")) {
                                //risposta KO, mostro il messaggio
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                // The dialog cannot be dismissed without tapping OK, and it offers
                                // no retry, unlike loadError.
                                builder.setMessage(array.get("message"))
                                        .setCancelable(false)
                                        .setTitle(getString(R.string.Errore))
                                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();

                            } else {
                                //messaggio di errore
                                loadError();
                            }

                        }
                    });
                }
            }

            @Override
            public void onAPISetReservationError(final String error) {
                // The error text is not shown; the user always gets the generic server-error
                // dialog.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadError();
                        }
                    });
                }
            }
        });
        api.getFullData();
    }

    //mostra l'errore del server e offre la possibilità di riprovare
    private void loadError() {
        //visualizzo l'alert per la ripetizione
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Shows a generic server-error dialog that cannot be cancelled. OK only closes it; Retry
        // closes it and calls prenota again, so each retry sends a fresh request and may end back
        // here.
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        prenota();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sets up the action bar once the view exists; the null check covers an activity with no
        // support action bar.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#11476d")));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            // A transparent drawable hides the icon so that only the custom title view shows.
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle)).setText(getString(R.string.Prenota));

        }
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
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
    public void onSaveInstanceState(Bundle outstate) {
        // No state is saved here, so a recreated fragment rebuilds everything from the state
        // manager in onCreateView.
        super.onSaveInstanceState(outstate);

    }
}
