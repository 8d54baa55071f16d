/*
 * Lists the films programmed for today, with pull-to-refresh. refreshAction fetches film maps from
 * APIGetFilms when opened with a true fromCinema argument or when Constants.SingleCinema is set,
 * and from APIGetAllFilmsFromGroup otherwise. setItems keeps the films whose programming range
 * covers the current moment and hands them to the adapter. The adapter and the loaded flag are
 * fields that outlive the view, so a view recreated from the back stack reuses the earlier list
 * instead of fetching again. Item taps store the film as current in MyStateManager and push the
 * next screen through the current container fragment; load errors show a retry-or-back dialog.
 */
package com.gardalio.webtic2;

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
import com.gardalio.helper.adapter.CommonAdapter;
import com.gardalio.helper.adapter.FilmsOggiAdapter;
import com.gardalio.helper.api.APIGetAllFilmsFromGroup;
import com.gardalio.helper.api.APIGetFilms;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class FilmOggiFragment extends Fragment {

    private MyStateManager stateManager;
    /**
     * Survives onCreateView calls; null means it must be built and the films fetched.
     */
    private FilmsOggiAdapter<HashMap<String,String>> adapter = null;
    private TextView title;
    private RelativeLayout empty;
    private ListView listView;
    private SwipeRefreshLayout swipeView;

    /**
     * Says whether the previous onCreateView reused an existing adapter.
     */
    private boolean loaded = false;

    /**
     * Stays false unless the arguments carry fromCinema set to true; it picks both the API and the
     * screen opened on tap.
     */
    private boolean fromCinema;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_filmoggi, container, false);

        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        //Set orientation to portrait
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        stateManager = ((DataManager)getActivity().getApplicationContext()).getStateManager();

        if (getArguments() != null) {
            if (getArguments().containsKey("fromCinema")) {
                if (getArguments().getBoolean("fromCinema")) {
                    fromCinema = true;
                }
            }
        }

        //Check empty
        if (loaded && adapter != null && adapter.getCount() == 0) {
            loaded = false;
            adapter = null;
        }

        if (adapter == null) {

            //Set adapter
            adapter = new FilmsOggiAdapter<HashMap<String,String>>(getActivity());
            adapter.setFParent(this);
            adapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter must store a PointsHolder as the clicked view's tag; its
                    // position indexes the adapter.
                    FilmsOggiAdapter.PointsHolder holder = (FilmsOggiAdapter.PointsHolder)v.getTag();
                    int position = holder.position; // Get position from holder
                    if (adapter.getItem(position) != null) {
                        // The film is stored in the state manager before navigating, so the next
                        // fragment can read it from there.
                        HashMap<String,String> item = (HashMap<String,String>) adapter.getItem(position);
                        //Set current film
                        stateManager.setCurFilm(item);
                        //Next fragment ... OrariFragment
                        if (fromCinema || Constants.SingleCinema) {
                            //Open new fragment
                            OrariFragment fragment = new OrariFragment();
                            // The condition is the same one refreshAction uses to choose its API.
                            // When true, OrariFragment opens directly; otherwise
                            // ScegliCinemaFragment opens.
                            stateManager.getCurFragment().replaceFragment(fragment, true);
                        } else {
                            //Open new fragment
                            ScegliCinemaFragment fragment = new ScegliCinemaFragment();
                            stateManager.getCurFragment().replaceFragment(fragment, true);
                        }
                    }
                }
            });
            adapter.setInfoActionClickListener(new CommonAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View v) {
                    FilmsOggiAdapter.PointsHolder holder = (FilmsOggiAdapter.PointsHolder)v.getTag();
                    int position = holder.position; // Get position from holder
                    if (adapter.getItem(position) != null) {
                        HashMap<String,String> item = (HashMap<String,String>) adapter.getItem(position);
                        //Set current film
                        stateManager.setCurFilm(item);
                        //Next fragment ... SchedaFilmFragment
                        //Open new fragment
                        SchedaFilmFragment fragment = new SchedaFilmFragment();
                        //Send bundle
                        Bundle bundle = new Bundle();
                        // The bundle is always attached, even when empty; fromFilm is added only
                        // outside the cinema flow.
                        if (!fromCinema) {
                            bundle.putBoolean("fromFilm", true);
                        }
                        fragment.setArguments(bundle);
                        stateManager.getCurFragment().replaceFragment(fragment, true);
                    }
                }
            });
            // A new adapter is empty, so the fetch below is required; a reused one is marked
            // loaded.
            loaded = false;
        } else {
            loaded = true;
        }

        //Set adapter
        listView = (ListView)rootView.findViewById(R.id.films_ListView);
        // A reused adapter still holds its earlier items, so the list refills without a request.
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(false);

        //Set swipe
        swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
        // The four colours cycle in the refresh spinner.
        swipeView.setColorScheme(
                android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_green_light
        );

        // Set refresh listener
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped only inside the API callbacks, on success or error.
                swipeView.setRefreshing(true);
                refreshAction();
            }
        });

        // Set empty message
        empty = (RelativeLayout) rootView.findViewById(R.id.films_empty);
        // Hidden until a result shows the list is empty.
        empty.setVisibility(View.GONE);

        //Check loaded
        if (!loaded) {
            refreshAction();
        } else {
            if (loaded) {
                // A reused adapter gets its visibility back from its current count.
                if (adapter.getCount() == 0) {
                    empty.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    empty.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        }

        return rootView;
    }

    private void refreshAction() {
        // Both branches post their results with runOnUiThread before touching views, and both stop
        // the spinner on success and on error.
        if (fromCinema || Constants.SingleCinema) {

            //API con parametri
            APIGetFilms api = new APIGetFilms(getActivity(), new APIGetFilms.APIGetFilmsCallback() {
                @Override
                public void onAPIGetFilmsOk(ArrayList<HashMap<String, String>> array) {
                    //Aggiorno la view
                    if (listView != null && listView.getAdapter() != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setItems(array);
                                //Stop refresh
                                swipeView.setRefreshing(false);
                            }
                        });
                    }
                }

                @Override
                public void onAPIGetFilmsError(String error) {
                    if (Constants.DEBUG) {
                        // Errors are logged only in debug builds; the user sees the dialog from
                        // loadError.
                        Log.d("APIGetFilms", "Error: "+error);
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //error
                                loadError();
                                //Stop refresh
                                swipeView.setRefreshing(false);
                            }
                        });
                    }
                }
            });

            // Starts the request; the callbacks above fire when it completes.
            api.getFullData();

        } else {

            APIGetAllFilmsFromGroup api = new APIGetAllFilmsFromGroup(getActivity(), new APIGetAllFilmsFromGroup.APIGetAllFilmsFromGroupCallback() {
                @Override
                public void onAPIGetAllFilmsFromGroupOk(ArrayList<HashMap<String, String>> array) {
                    if (listView != null && listView.getAdapter() != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //Aggiorno la view
                                setItems(array);
                                //Stop refresh
                                swipeView.setRefreshing(false);
                            }
                        });
                    }
                }

                @Override
                public void onAPIGetAllFilmsFromGroupError(String error) {
                    if (Constants.DEBUG) {
                        Log.d("APIGetAllFilmsFromGroup", "Error: "+error);
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //error
                                loadError();
                                //Stop refresh
                                swipeView.setRefreshing(false);
                            }
                        });
                    }
                }
            });

            api.getFullData();

        }
    }


    private void setItems(ArrayList<HashMap<String,String>> array) {
        // A null array leaves the current list and visibility unchanged.
        if (array != null) {

            // Locale.US keeps parsing independent of the device locale; the device's default time
            // zone is used.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US); //Formattazione base

            ArrayList<HashMap<String,String>> ll = new ArrayList<HashMap<String,String>>();

            for (int i=0; i<array.size(); i++) {
                HashMap<String,String> itm = array.get(i);

                Date dateStart = null;
                Date dateEnd = null;

                //Oggi
                Date today = new Date(System.currentTimeMillis());

                // Both fields must hold a date and a time separated by a space; any other item is
                // skipped.
                if (itm.get("InizioProgrammazione") != null && itm.get("InizioProgrammazione").contains(" ")
                    && itm.get("FineProgrammazione") != null && itm.get("FineProgrammazione").contains(" ")) {

                    String[] start = itm.get("InizioProgrammazione").split(" ");
                    String[] end = itm.get("FineProgrammazione").split(" ");
                    // The times are widened to whole days. A run from day D1 at 21:00 to day D2 at
                    // 18:30 becomes D1 00:00 to D2 23:59, so the film is listed at any hour of D1
                    // and D2.
                    String newStart = start[0]+" 00:00";
                    String newEnd = end[0]+" 23:59";

                    try {
                        //Converto in data
                        dateStart = df.parse(newStart);
                        dateEnd = df.parse(newEnd);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    //Confronto per data
                    if (dateStart != null && dateEnd != null) {
                        // Both ends are inclusive, so the start and end instants themselves count
                        // as today.
                        if (
                                (dateStart.before(today) || dateStart.equals(today))
                                        && (dateEnd.after(today) || dateEnd.equals(today))) {
                            ll.add(itm);
                        }
                    }

                }
            }

            if (Constants.DEBUG) {
                Log.d("FilmOggiFragment", "setItems: "+ll.size());
            }

            // The adapter receives only the filtered films.
            adapter.setItem(ll);

            //Show empty message if no films
            if (ll == null || ll.size() == 0) {
                empty.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                empty.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }

        }
    }

    private void loadError() {
        // Reached only after the callers confirmed getActivity() is non-null. The dialog cannot be
        // cancelled, so the user must pick OK or Retry.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Pops the current container fragment, leaving this screen.
                        stateManager.getCurFragment().popFragment();
                    }
                })
                .setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Starts the same request again; the callbacks will stop the spinner as
                        // before.
                        refreshAction();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The remaining overrides only forward to Fragment. Adapter reuse depends on this fragment
     * instance being kept, not on saved instance state.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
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
