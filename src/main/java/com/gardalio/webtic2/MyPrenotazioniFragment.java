/*
 * Shows the list returned by APIGetInfoPrenotazioni as a pull-to-refresh ListView, fetched for an
 * optional cinema given in the arguments. onCreateView registers the parent container with the
 * shared MyStateManager, builds the adapter once per fragment instance and starts the first fetch.
 * refreshAction's success callback merges adjacent rows that share CODICE_RITIRO, Titolo,
 * DataEvento and OraEvento into one entry with a seat list, a summed price and the grouped rows,
 * then sorts the entries by event time. Tapping an entry pushes TicketDetailsFragment with that
 * merged map. A failed fetch shows a retry dialog, and the logout icon swaps the container's
 * content to LoginFragment.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CommonAdapter2;
import com.gardalio.helper.adapter.MyPrenotazioniAdapter;
import com.gardalio.helper.api.APIGetInfoPrenotazioni;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class MyPrenotazioniFragment extends Fragment {


	private ActionBar       actionBar;
	private SwipeRefreshLayout swipeView;
	private MyStateManager  stateManager;
	/**
	 * True when onCreateView finds an adapter already built by this instance; the automatic fetch
	 * is then skipped, though a swipe still refreshes.
	 */
	private boolean         loaded          = false;
	/**
	 * Kept in a field so that when the same fragment instance recreates its view, the merged list
	 * is reused instead of fetched again. It holds the merged maps built in refreshAction.
	 */
	private MyPrenotazioniAdapter<HashMap<String, Object>>	adapter         = null;
	private ListView	    listView;
    private RelativeLayout  empty;

    /**
     * Read from the optional "cinema" argument. Without that argument it stays null, and it is
     * passed as is to getFullData.
     */
    private String          curCinema       = null;
    private ImageView       logout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_myprenotazioni, container, false);
        setHasOptionsMenu(false);
        // Rebuilds the activity menu now that setHasOptionsMenu(false) drops this fragment's
        // items; the next line locks the screen to portrait.
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ((MainActivity)getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

        if (getArguments() != null && getArguments().containsKey("cinema")) {
            curCinema = getArguments().getString("cinema");
        }

        // The application object must be a DataManager, or this cast throws ClassCastException.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        // Must run before any tap or logout, since both navigate through
        // stateManager.getCurFragment(). The parent fragment has to be a BaseContainerFragment.
        stateManager.setCurFragment((BaseContainerFragment) getParentFragment());

        empty = (RelativeLayout) rootView.findViewById(R.id.prenotazioni_empty);
        logout = (ImageView) rootView.findViewById(R.id.logout);
        Drawable mLogout = getResources().getDrawable(R.drawable.logout);
        // The logout icon is tinted through the state manager before it is shown.
        logout.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), mLogout));
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        // Only the first view creation of this instance builds the adapter and wires row taps;
        // later ones reuse both.
        if (adapter == null) {
            adapter = new MyPrenotazioniAdapter<HashMap<String, Object>>(getActivity());
            adapter.setFParent(this);
            // Captured because inside the anonymous listener, this refers to the listener and not
            // the fragment.
            final MyPrenotazioniFragment parentFragment = this;

            adapter.setItemActionClickListener(new CommonAdapter2.OnItemActionClickListener() {
                @Override
                public void onClick(View view) {
                    // The row view's tag must be the adapter's PointsHolder carrying the row
                    // position, or the cast fails.
                    MyPrenotazioniAdapter.PointsHolder holder = (MyPrenotazioniAdapter.PointsHolder) view.getTag();
                    int position = holder.position;

                    // Positions with no item are skipped, so a tap on a cleared list does nothing.
                    if (adapter.getItem(position) != null) {
                        HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(position);
                        TicketDetailsFragment tFragment  = new TicketDetailsFragment();
                        tFragment.parent = parentFragment;
                        Bundle bundle2 = new Bundle();
                        // The whole merged map is passed, including listaPosti, prezzoTotale and
                        // the ElencoBiglietti list of grouped rows. HashMap and ArrayList are both
                        // Serializable.
                        bundle2.putSerializable("ticket", item);
                        tFragment.setArguments(bundle2);
                        stateManager.getCurFragment().replaceFragment(tFragment, true);
                    }
                }
            });

            loaded = false;
        }
        else loaded = true;

		listView = (ListView)rootView.findViewById(R.id.prenotazioni_ListView);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(false);	/** Disabilitatila ricerca per primi caratteri */

        swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
		swipeView.setColorScheme(
                android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_green_light
        );
		swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				// Set explicitly so that it pairs with refreshAction's callbacks, which clear it
				// on both success and error.
				swipeView.setRefreshing(true);
				refreshAction();
			}
		});

        if (!loaded) {
            /**
             * Esegue refresh in automatico della lista a inizio fragment
             */
            refreshAction();
        }

        // Sends one screen-view hit each time the view is created, including when the cached
        // adapter is reused.
        Tracker t = stateManager.getTracker();
        t.setScreenName("/myprenotazioni/");
        t.send(new HitBuilders.AppViewBuilder().build());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        // Replaces the action bar content with the logo layout on a black background and hides the
        // title, the up arrow and the icon. Skipped when the activity has no support action bar.
        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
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
	 * Starts a fetch for curCinema whose result replaces the adapter's items through setItem. It
	 * runs on first view creation, on swipe, and from the error dialog's Retry.
	 */
	public void refreshAction() {
        APIGetInfoPrenotazioni api = new APIGetInfoPrenotazioni(getActivity(), new APIGetInfoPrenotazioni.APIGetInfoPrenotazioniCallback() {
			@Override
			public void onAPIGetInfoPrenotazioniOk(final ArrayList<HashMap<String, String>> array) {
                // Results are dropped if the list has not been set up or the fragment is detached
                // (getActivity() is then null); the spinner is left as it is.
                if (listView != null && listView.getAdapter() != null && getActivity() != null) {
                    // runOnUiThread keeps adapter and view updates on the UI thread, whatever
                    // thread the callback arrives on.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            if (array != null && array.size() > 0) {
                                if (Constants.DEBUG)
                                    Log.d("APIGetInfoPrenotazioni", "setItems: " + array.size());

                                /** ordina i biglietti */
                                final ArrayList<HashMap<String, Object>> finale = new ArrayList<HashMap<String, Object>>();
                                // last is the previous raw row, and grouping compares only against
                                // it. Equal rows merge only when adjacent; if another row sits
                                // between them, they stay separate entries.
                                HashMap<String, String> last = null;
                                float totale = 0;
                                String lista = "";
                                HashMap<String, Object> tmp = null;
                                ArrayList<HashMap<String, String>> tickets = new ArrayList<HashMap<String, String>>();

                                // Example: rows (IdPosto 1, Prezzo 7.5, Supplemento 1) and
                                // (IdPosto 2, 7.5, 1) with the same four keys, followed by
                                // (IdPosto 5, 6, 0) with another Titolo, give two entries. The
                                // first has listaPosti "1 - 2" and prezzoTotale "17.0"; the second
                                // has listaPosti "5" and prezzoTotale "6.0".
                                for (int i = 0; i < array.size(); i++) {
                                    HashMap<String, String> itm = array.get(i);
                                    if (last != null && last.get("CODICE_RITIRO").equals(itm.get("CODICE_RITIRO")) && last.get("Titolo").equals(itm.get("Titolo")) && last.get("DataEvento").equals(itm.get("DataEvento")) && last.get("OraEvento").equals(itm.get("OraEvento"))) {
                                        lista += itm.get("IdPosto") + " - ";
                                        float prezzo = Float.parseFloat(itm.get("Prezzo"));
                                        totale += prezzo + Float.parseFloat(itm.get("Supplemento"));    /** se gia' esiste aggiungi il prezzo */
                                        // tmp is updated on every merge, not only when the group
                                        // closes. The substring drops the trailing " - "
                                        // separator.
                                        tmp.put("listaPosti", lista.substring(0, lista.length() - 3));
                                        tmp.put("prezzoTotale", Float.toString(totale));
                                        tickets.add(itm);
                                        tmp.put("ElencoBiglietti", tickets);
                                    } else {
                                        // tmp is null only for the first row; on every later
                                        // mismatch the previous group is completed and saved
                                        // first.
                                        if (tmp != null) {
                                            tmp.put("listaPosti", lista.substring(0, lista.length() - 3));
                                            tmp.put("prezzoTotale", Float.toString(totale));
                                            tmp.put("ElencoBiglietti", tickets);
                                            finale.add(tmp); /** salva ticket */
                                        }

                                        // A new group starts as a copy of this row's fields, so
                                        // the merged entry keeps the first row's values plus the
                                        // three computed keys.
                                        tmp = new HashMap<String, Object>();
                                        tmp.putAll(itm);
                                        tickets = new ArrayList<HashMap<String, String>>();
                                        lista = itm.get("IdPosto") + " - ";
                                        totale = Float.parseFloat(itm.get("Prezzo")) + Float.parseFloat(itm.get("Supplemento"));
                                        tickets.add(itm);
                                    }
                                    last = itm;
                                }

                                // The loop never saves the group still open when it ends, so it is
                                // saved here. With a non-empty array, tmp is always set by this
                                // point.
                                if (tmp != null) {
                                    tmp.put("listaPosti", lista.substring(0, lista.length() - 3));
                                    tmp.put("prezzoTotale", Float.toString(totale));
                                    tmp.put("ElencoBiglietti", tickets);
                                    finale.add(tmp); /** salva ticket */
                                }

                                final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                // Entries are sorted by ascending event date and time (one that
                                // does not parse counts as the epoch). Sorting happens after
                                // grouping, so it does not affect which rows merge.
                                Collections.sort(finale, new Comparator<HashMap<String, Object>>() {
                                    @Override
                                    public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                                        Date d1=new Date(0);
                                        try {
                                            d1 = df.parse((String)o1.get("DataEvento") + " " + (String)o1.get("OraEvento"));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        Date d2=new Date(0);
                                        try {
                                            d2 = df.parse((String)o2.get("DataEvento") + " " + (String)o2.get("OraEvento"));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        return d1.compareTo(d2);
                                    }
                                });

                                // Hides the empty placeholder and hands the merged, sorted list to
                                // the adapter.
                                empty.setVisibility(View.GONE);

                                adapter.setItem(finale);
                                swipeView.setRefreshing(false);

                            }
                            else {
                                // A null or empty reply clears the adapter and shows the empty
                                // placeholder instead.
                                adapter.setItem(null);
                                empty.setVisibility(View.VISIBLE);
                                swipeView.setRefreshing(false);
                            }
                        }
                    });
                }
			}
			
			@Override
			public void onAPIGetInfoPrenotazioniError(String error) {
				if (Constants.DEBUG)
					Log.d("APIGetInfoPrenotazioni", "Error: " + error);

                // The error dialog and the spinner reset happen only while the fragment is
                // attached.
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() { loadError(); swipeView.setRefreshing(false); }
                    });
			}
		});
		api.getFullData(curCinema);
	}

    /**
     * The dialog cannot be cancelled and has two exits. Ok closes it and pops the current
     * container fragment. Retry closes it and fetches again, which can reopen this dialog if the
     * fetch fails again.
     */
    private void loadError() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks for confirmation. The Si button, set as the negative button, clears the logged-in flag
     * and replaces the container's content with LoginFragment flagged fromTickets; No only closes
     * the dialog.
     */
    private void logout() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.LogoutMessage))
                .setCancelable(false)
                .setTitle(getString(R.string.Logout))
                .setNegativeButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        stateManager.setIsLogged(false);
                        LoginFragment lFragment = new LoginFragment();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("fromTickets", true);
                        lFragment.setArguments(bundle);
                        stateManager.getCurFragment().replaceFragment(lFragment, false);
                    }
                })
                .setNeutralButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
	 * @see Fragment#onResume()
	 */
	@Override
	public void onResume() { super.onResume(); }

	
	/**
	 * @see Fragment#onActivityResult(int, int, Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); }

	
	/**
	 * @see Fragment#onPause()
	 */
	@Override
	public void onPause() {	super.onPause(); }

	
	/**
	 * @see Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() { super.onDestroy(); }

	
	/**
	 * @see Fragment#onSaveInstanceState(Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }

}
