/*
 * Shows a swipe-to-refresh list of cinemas and sends a tapped cinema to a screen chosen by the
 * fragment's arguments. The fromSceglicinema flag selects both the data source (cinemas by
 * coordinates and film, or all cinemas of the group) and the target, OrariFragment. The
 * fromTickets flag sends the tap to MyPrenotazioniFragment; with neither flag it opens
 * SchedaCinemaFragment. The adapter lives on the fragment instance, so data is fetched only when
 * the adapter is first created, on swipe, or on retry. API callbacks post their results to the UI
 * thread; a successful group load also carries out a pending MyStateManager request to open one
 * cinema's detail.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CinemaListAdapter;
import com.gardalio.helper.adapter.CommonAdapter;
import com.gardalio.helper.api.APIGetCinemasFromCoordinateAndFilm;
import com.gardalio.helper.api.APIGetCinemasFromGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class CinemaListFragment extends Fragment {

    private MyStateManager stateManager;
    // Your Views
    private SwipeRefreshLayout swipeView;
    private ListView listView;
    private TextView title;
    private ActionBar actionBar;
    /**
     * False right after the adapter is created, which triggers the first fetch; true when the view
     * is rebuilt with an existing adapter that already holds rows.
     */
    private boolean loaded = false;
    /**
     * Kept in a field so its rows survive view destruction, for example on returning from a detail
     * screen.
     */
    private CinemaListAdapter<HashMap<String, String>> adapter = null;
    /**
     * Set from the argument key "fromSceglicinema"; it chooses the API in refreshAction and the
     * screen opened on tap.
     */
    private boolean fromScegliCinema = false;
    private boolean fromTickets = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cinemalist, container, false);

        // No options menu for this fragment
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Verifica i parametri iniziali del frammento
        if (getArguments() != null)
        {
            // 1. Se è presente il flag "fromScegliCinema"
            if (getArguments().containsKey("fromSceglicinema") && getArguments().getBoolean("fromSceglicinema")) {
                fromScegliCinema = true;
            }

            // 2. Se è presente il flag "fromTickets"
            if (getArguments().containsKey("fromTickets") && getArguments().getBoolean("fromTickets")) {
                // Set from the argument key "fromTickets"; it changes only the screen opened on
                // tap, not the data source.
                fromTickets = true;
            }
        }

        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        // A null adapter means this fragment instance has never built its list, so the click
        // handler is wired only once.
        if (adapter == null)
        {
            adapter = new CinemaListAdapter<>(getActivity());
            adapter.setFParent(this);

            adapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View view) {
                    // Each row's tag is the adapter's PointsHolder, which carries the row
                    // position; a position with no item is ignored.
                    CinemaListAdapter.PointsHolder viewHolder = (CinemaListAdapter.PointsHolder) view.getTag();
                    int position = viewHolder.position;

                    if (adapter.getItem(position) != null)
                    {
                        // The chosen row is stored in the state manager before navigating, so the
                        // next screen can read the selected cinema from there.
                        HashMap<String, String> m = (HashMap<String, String>) adapter.getItem(position);

                        //registra la scelta del Cinema
                        stateManager.setCurCinema(m);

                        // fromScegliCinema is checked first, so if both flags are set the tap
                        // opens OrariFragment.
                        if (fromScegliCinema) {
                            OrariFragment nextFrag = new OrariFragment();
                            stateManager.getCurFragment().replaceFragment(nextFrag, true);
                        } else if (fromTickets) {
                            // Passa il cinema selezionato
                            Bundle args = new Bundle();
                            // Only the id_cinema value is passed, under the key "cinema"; the
                            // whole row is already in the state manager.
                            args.putSerializable("cinema", m.get("id_cinema"));

                            MyPrenotazioniFragment nextFrag = new MyPrenotazioniFragment();
                            nextFrag.setArguments(args);

                            stateManager.getCurFragment().replaceFragment(nextFrag, true);
                        } else {
                            SchedaCinemaFragment nextFrag = new SchedaCinemaFragment();
                            stateManager.getCurFragment().replaceFragment(nextFrag, true);
                        }
                    }
                }
            });

            loaded = false;
        } else {
            loaded = true;
        }

        //Find the ListView resource.
        listView = ((ListView) rootView.findViewById(R.id.cinema_ListView));
        // A reused adapter still holds the previous rows, so the list fills at once without a
        // fetch.
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(false);

        swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
        swipeView.setColorScheme(android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light, android.R.color.holo_green_light,
                android.R.color.holo_green_light);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Only a swipe shows the spinner; the first load from onCreateView runs without
                // it.
                swipeView.setRefreshing(true);
                refreshAction();
            }
        });

        // Initial fetch only for a freshly created adapter.
        if (!loaded) {
            refreshAction();
        }

        return rootView;
    }

    private void refreshAction() {
        // fromScegliCinema decides the endpoint: cinemas for the user's coordinates and film, or
        // all cinemas of the group.
        if (!fromScegliCinema) {
            //Tutti i cinema del gruppo
            APIGetCinemasFromGroup getcinemasapi = new APIGetCinemasFromGroup(getActivity(), new APIGetCinemasFromGroup.APIGetCinemasFromGroupCallback() {

                @Override
                public void onAPIGetCinemasFromGroupOk(final ArrayList<HashMap<String, String>> array) {
                    // The callback can arrive after the view or activity is gone; then the result
                    // is dropped. Work is posted with runOnUiThread because the adapter and views
                    // must be touched on the UI thread.
                    if ((listView != null) && (listView.getAdapter() != null) && (getActivity() != null)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null or empty result leaves the adapter's current rows in
                                // place.
                                if ((array != null) && (array.size() > 0)) {
                                    adapter.setItem(array);
                                    swipeView.setRefreshing(false);

                                    //Mostra un cinema specifico
                                    if (MyStateManager.showCinema && !MyStateManager.showCinemaId.equals("")) {
                                        for (int i = 0; i < array.size(); i++) {
                                            if (TextUtils.isDigitsOnly(MyStateManager.showCinemaId)) {
                                                if (array.get(i).containsKey("id_cinema")
                                                        && array.get(i).get("id_cinema").equals((MyStateManager.showCinemaId))) {
                                                    stateManager.setCurCinema(array.get(i));
                                                    SchedaCinemaFragment nextFrag = new SchedaCinemaFragment();
                                                    stateManager.getCurFragment().replaceFragment(nextFrag, true);

                                                    MyStateManager.showCinema = false;
                                                    MyStateManager.showCinemaId = "";

                                                    break;
                                                }
                                            } else {
                                                if (array.get(i).containsKey("cinema")
                                                        && array.get(i).get("cinema").toLowerCase().equals((MyStateManager.showCinemaId.toLowerCase()))) {
                                                    stateManager.setCurCinema(array.get(i));
                                                    SchedaCinemaFragment nextFrag = new SchedaCinemaFragment();
                                                    stateManager.getCurFragment().replaceFragment(nextFrag, true);

                                                    MyStateManager.showCinema = false;
                                                    MyStateManager.showCinemaId = "";

                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAPIGetCinemasFromGroupError(String error) {
                    // On error the list is left as it was; the dialog from loadError lets the user
                    // go back or retry.
                    Log.d("APIGetCinemasFromGroup", "Error: " + error);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                loadError();

                                // Stops a spinner started by a swipe; it has no effect after the
                                // initial load, which did not start one.
                                swipeView.setRefreshing(false);
                            }
                        });
                    }
                }

            });
            getcinemasapi.getFullData();
        } else {
            //Cinema disponibili rispetto alle coordinate dell'utente
            APIGetCinemasFromCoordinateAndFilm getcinemasapi = new APIGetCinemasFromCoordinateAndFilm(getActivity(), new APIGetCinemasFromCoordinateAndFilm.APIGetCinemasFromCoordinateAndFilmCallback() {

                @Override
                public void onAPIGetCinemasFromCoordinateAndFilmOk(final ArrayList<HashMap<String, String>> array) {
                    if ((listView != null) && (listView.getAdapter() != null) && (getActivity() != null)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This source does not check for a pending show-cinema request;
                                // only the group load does.
                                if ((array != null) && (array.size() > 0)) {
                                    if (Constants.DEBUG)
                                        Log.d("onAPIGetCinemasFromCoordinateAndFilmOk", "setItems: " + array.size());
                                    adapter.setItem(array);
                                    swipeView.setRefreshing(false);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAPIGetCinemasFromCoordinateAndFilmError(String error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Same dialog as the group load; Retry calls refreshAction again
                                // with the same flag, so it hits the same endpoint.
                                loadError();

                                swipeView.setRefreshing(false);
                            }
                        });
                    }
                }

            });
            getcinemasapi.getFullData();
        }
    }

    /**
     * Reached only from callbacks that have checked getActivity() is non-null. The dialog can't be
     * dismissed without a choice: Ok pops the current container fragment and leaves this screen,
     * while Retry fetches again.
     */
    private void loadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError)).setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        stateManager.getCurFragment().popFragment();
                    }
                }).setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
            @Override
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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
