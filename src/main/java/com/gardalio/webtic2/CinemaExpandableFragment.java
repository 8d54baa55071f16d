/*
 * Shows cinemas grouped under collapsible province headings and sends a tap on a cinema to one of
 * three follow-up fragments, chosen by flags read from the arguments. onCreateView builds the
 * adapter once, attaches it and a pull-to-refresh control, and loads data only when the adapter
 * was just created. refreshAction calls one of two API classes depending on fromScegliCinema.
 * Their success callbacks move to the UI thread, rebuild the header list and the
 * province-to-cinemas map, and hand both to the adapter. Failures show a dialog that either leaves
 * this screen or retries. The chosen cinema is passed on through the state manager taken from the
 * application context.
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
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CinemaExpandableAdapter;
import com.gardalio.helper.api.APIGetCinemasFromCoordinateAndFilm;
import com.gardalio.helper.api.APIGetCinemasFromGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class CinemaExpandableFragment extends Fragment {

    /**
     * Becomes true when onCreateView finds an adapter already built, as when the view is recreated
     * on the same fragment instance, so the list is not fetched again.
     */
    private boolean loaded = false;
    private ExpandableListView listView;
    /**
     * Created once per fragment instance and kept across view recreations; its contents are
     * replaced through setItems after each successful load.
     */
    private CinemaExpandableAdapter adapter=null;
    private TextView title;
    private ActionBar actionBar;
    private MyStateManager stateManager;
    /**
     * Sorted, distinct province names used as group headers; null until the first successful load,
     * so the adapter is first built with null data.
     */
    private List<String> listDataHeader;
    /**
     * Maps each header to the cinemas whose normalised provincia equals it, in the order the
     * response listed them.
     */
    private HashMap<String, List<HashMap<String, String>>>  listDataChild;
    /**
     * Set only when the argument is present and true; it picks the API used by refreshAction and,
     * in the click handler, wins over fromTickets when both are set.
     */
    private boolean fromScegliCinema=false;
    private boolean fromTickets=false;

    private SwipeRefreshLayout swipeView;

    public CinemaExpandableFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cinemaexpandable, container, false);

        //nascondiamo l'action bar menu
        setHasOptionsMenu(false);
        // Asks the activity to rebuild its menu now, so items contributed earlier disappear
        // straight away instead of on the next menu change.
        getActivity().invalidateOptionsMenu();

        //lo blocchiamo in portrait
        getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        // Both keys are optional; a missing key or a false value leaves the matching flag at
        // false.
        if (getArguments() != null)
        {
            if (getArguments().containsKey("fromSceglicinema") && getArguments().getBoolean("fromSceglicinema")) {
                fromScegliCinema=true;
            }
            if (getArguments().containsKey("fromTickets") && getArguments().getBoolean("fromTickets")) {
                fromTickets=true;
            }
        }
        // The cast requires the application object to be a DataManager; the state manager it
        // returns is shared by the click handler and the load callbacks.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        // A non-null adapter means this instance already loaded once, so it is reused with its
        // current data instead of being rebuilt.
        if(adapter==null){
            //init adapter
            adapter = new CinemaExpandableAdapter(getActivity(),listDataHeader,listDataChild);
            adapter.setItemActionClickListener(new CinemaExpandableAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View v) {
                    // Relies on the adapter tagging each clickable view with that cinema's field
                    // map.
                    final HashMap<String,String> item = (HashMap<String,String>) v.getTag();
                    //qui abbiamo il cinema premuto
                    stateManager.setCurCinema(item);
                    // The cinema is stored in the state manager before branching, so every target
                    // fragment can read it there. The checks run in order, so fromScegliCinema
                    // goes to OrariFragment even if fromTickets is also true.
                    if(fromScegliCinema){
                        //Upadate MainFrame
                        Fragment fragment = new OrariFragment();
                        stateManager.getCurFragment().replaceFragment(fragment, true);
                    }else if(fromTickets){
                        Bundle b = new Bundle();
                        // Only the tickets path also passes the cinema id as a fragment argument,
                        // under the key "cinema".
                        b.putSerializable("cinema", item.get("id_cinema"));
                        //Upadate MainFrame
                        Fragment f = new MyPrenotazioniFragment();
                        f.setArguments(b);
                        stateManager.getCurFragment().replaceFragment(f, true);
                    }else {
                        //Upadate MainFrame
                        Fragment fragment = new SchedaCinemaFragment();
                        stateManager.getCurFragment().replaceFragment(fragment, true);
                    }
                }
            });
            loaded=false;
        }else {
            loaded=true;
        }

        listView = (ExpandableListView) rootView.findViewById(R.id.cinema_ListView);
        // Attaching the kept adapter to the new list view shows the previously loaded data without
        // another request.
        listView.setAdapter(adapter);

        listView.setTextFilterEnabled(false);

        //SwipeRefresh
        swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
        swipeView.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_green_light);
        swipeView.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Keeps the spinner showing until a callback turns it off.
                        swipeView.setRefreshing(true);
                        refreshAction();
                    }
                }
        );
        // Only the first creation loads automatically; after later recreations the user has to
        // swipe to reload.
        if(!loaded){
            refreshAction();
        }
        return rootView;
    }

    /**
     * Starts an asynchronous load: the group list normally, or the cinemas for coordinate and film
     * when fromScegliCinema is set. Both APIs are started with getFullData and report back through
     * the callbacks defined here.
     */
    private void refreshAction(){
        if(!fromScegliCinema) {
            APIGetCinemasFromGroup api = new APIGetCinemasFromGroup(getActivity(), new APIGetCinemasFromGroup.APIGetCinemasFromGroupCallback() {
                @Override
                public void onAPIGetCinemasFromGroupOk(final ArrayList<HashMap<String, String>> array) {
                    // The response is ignored when the list view or its adapter is gone or the
                    // fragment no longer has an activity, because the updates below need both.
                    if (listView != null && listView.getAdapter() != null) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null or empty result changes nothing: the old lists stay,
                                    // the spinner is not turned off and no pending cinema request
                                    // is handled.
                                    if(array!=null && array.size()>0){
                                        //un distinct per rimuovere le provincie doppie
                                        if (Constants.DEBUG) {
                                            Log.d("CinemaListFragment", "setItems: " + array.size());
                                        }
                                        //fare qui la conversione
                                        listDataHeader=new ArrayList<>();
                                        listDataChild=new HashMap<>();
                                        for (int i = 0; i < array.size(); i++) {
                                            HashMap<String, String> itm = array.get(i);
                                            // Province names are lowercased and then each word is
                                            // capitalised, so "ROMA", "roma" and "Roma" all become
                                            // "Roma" and share one header, and "reggio emilia"
                                            // becomes "Reggio Emilia"; the contains check keeps
                                            // each header once.
                                            if (!listDataHeader.contains(WordUtils.capitalize(itm.get("provincia").toLowerCase()))) {
                                                listDataHeader.add(WordUtils.capitalize(itm.get("provincia").toLowerCase()));
                                            }
                                        }
                                        // Plain String.compareTo orders by character code, which
                                        // for these capitalised names gives alphabetical order,
                                        // e.g. "Milano" before "Roma".
                                        Collections.sort(listDataHeader, new Comparator<String>() {
                                            @Override
                                            public int compare(final String object1, final String object2) {
                                                return object1.compareTo(object2);
                                            }
                                        });
                                        // Each header scans the whole response again, so grouping
                                        // takes headers times cinemas comparisons; a cinema lands
                                        // under the header its normalised province matches.
                                        for (int i = 0; i < listDataHeader.size(); i++) {
                                            String prov = listDataHeader.get(i);
                                            ArrayList<HashMap<String,String>> arr = new ArrayList<>();
                                            for (int e = 0; e < array.size(); e++) {
                                                HashMap<String, String> itm = array.get(e);
                                                if(WordUtils.capitalize(itm.get("provincia").toLowerCase()).equals(prov)){
                                                    arr.add(itm);
                                                }
                                            }
                                            listDataChild.put(prov,arr);
                                        }
                                        adapter.setItems(listDataHeader,listDataChild);
                                        swipeView.setRefreshing(false);
                                        // Static fields on MyStateManager can ask for one cinema
                                        // to open as soon as the list arrives. An all-digit value
                                        // is matched against id_cinema, e.g. "42"; any other value
                                        // is matched against the cinema name ignoring case.
                                        if(MyStateManager.showCinema && !MyStateManager.showCinemaId.equals("")){
                                            //cerca il cinema richiesto per id o per nome
                                            for(int i=0;i<array.size();i++){
                                                if(TextUtils.isDigitsOnly(MyStateManager.showCinemaId)){
                                                    if(array.get(i).containsKey("id_cinema") && array.get(i).get("id_cinema").equals(MyStateManager.showCinemaId)){
                                                        //apro il cinema
                                                        stateManager.setCurCinema(array.get(i));
                                                        Fragment fragment = new SchedaCinemaFragment();
                                                        stateManager.getCurFragment().replaceFragment(fragment, true);
                                                        //reset
                                                        MyStateManager.showCinema = false;
                                                        MyStateManager.showCinemaId="";
                                                        break;
                                                    }
                                                }else{
                                                    if(array.get(i).containsKey("cinema") && array.get(i).get("cinema").toLowerCase().equals(MyStateManager.showCinemaId.toLowerCase())){
                                                        //apro il cinema
                                                        stateManager.setCurCinema(array.get(i));
                                                        Fragment fragment = new SchedaCinemaFragment();
                                                        stateManager.getCurFragment().replaceFragment(fragment, true);
                                                        //reset
                                                        MyStateManager.showCinema = false;
                                                        MyStateManager.showCinemaId="";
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
                }
                @Override
                public void onAPIGetCinemasFromGroupError(String error) {
                    Log.d("APIGetCinemasFromGroup", "Error: " + error);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is shown before the spinner stops, both on the UI
                                // thread, because the callback may arrive on another thread.
                                loadError();
                                swipeView.setRefreshing(false);
                            }
                        });
                    }
                }
            });
            api.getFullData();
        }else {
            // This branch builds the same province grouping but does not handle the static
            // open-cinema request.
            APIGetCinemasFromCoordinateAndFilm api = new APIGetCinemasFromCoordinateAndFilm(getActivity(), new APIGetCinemasFromCoordinateAndFilm.APIGetCinemasFromCoordinateAndFilmCallback() {
                @Override
                public void onAPIGetCinemasFromCoordinateAndFilmOk(final ArrayList<HashMap<String, String>> array) {
                    if (listView != null && listView.getAdapter() != null) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(array!=null && array.size()>0){
                                        //un distinct per rimuovere le provincie doppie
                                        if (Constants.DEBUG) {
                                            Log.d("CinemaListFragment", "setItems: " + array.size());
                                        }
                                        //fare qui la conversione
                                        listDataHeader=new ArrayList<>();
                                        listDataChild=new HashMap<>();
                                        for (int i = 0; i < array.size(); i++) {
                                            HashMap<String, String> itm = array.get(i);
                                            if (!listDataHeader.contains(WordUtils.capitalize(itm.get("provincia").toLowerCase()))) {
                                                listDataHeader.add(WordUtils.capitalize(itm.get("provincia").toLowerCase()));
                                            }
                                        }
                                        Collections.sort(listDataHeader, new Comparator<String>() {
                                            @Override
                                            public int compare(final String object1, final String object2) {
                                                return object1.compareTo(object2);
                                            }
                                        });
                                        for (int i = 0; i < listDataHeader.size(); i++) {
                                            String prov = listDataHeader.get(i);
                                            ArrayList<HashMap<String,String>> arr = new ArrayList<>();
                                            for (int e = 0; e < array.size(); e++) {
                                                HashMap<String, String> itm = array.get(e);
                                                if(WordUtils.capitalize(itm.get("provincia").toLowerCase()).equals(prov)){
                                                    arr.add(itm);
                                                }
                                            }
                                            listDataChild.put(prov,arr);
                                        }
                                        adapter.setItems(listDataHeader,listDataChild);
                                        swipeView.setRefreshing(false);
                                    }
                                }
                            });
                        }
                    }
                }
                @Override
                public void onAPIGetCinemasFromCoordinateAndFilmError(String error) {
                    // Unlike the group branch, this error is logged only in debug builds.
                    if (Constants.DEBUG) {
                        Log.d("APIGetCinemasFromCoordinateAndFilm", "Error: " + error);
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadError();
                                swipeView.setRefreshing(false);
                            }
                        });
                    }
                }
            });
            api.getFullData();
        }
    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside it. OK closes it and pops the
     * current fragment through the state manager's fragment container. Retry runs refreshAction
     * again, which can bring this dialog back if the next load also fails.
     */
    private void loadError(){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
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
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * These lifecycle overrides only call the superclass and add no behaviour.
     */
    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Nothing from this fragment is written to the bundle, so the flags, the loaded state and the
     * lists are not restored from it if the fragment is rebuilt from saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
