/*
 * Shows a film list grouped into alphabetical sections, with a clickable letter index beside it.
 * onCreateView builds the row adapter and its two tap listeners once per fragment instance. It
 * then either fetches data through refreshAction or rebinds the section adapter kept from an
 * earlier view. Each API callback moves back to the UI thread and calls setItems, which rebuilds
 * the section adapter and the letter index. It may then open a film requested through the static
 * MyStateManager fields showFilm, showSchedaFilm and showFilmId. A failed load shows a dialog that
 * either pops this fragment or retries.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CommonAdapter;
import com.gardalio.helper.adapter.FilmsAZAdapter;
import com.gardalio.helper.api.APIGetAllFilmsFromGroup;
import com.gardalio.helper.api.APIGetFilms;
import com.mobsandgeeks.adapters.Sectionizer;
import com.mobsandgeeks.adapters.SimpleSectionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Holds its list data in instance fields, so a later onCreateView on the same instance reuses the
 * rows instead of fetching them again.
 */
public class FilmAZFragment extends Fragment {

    /**
     * Set in onCreateView: true when the adapters already existed, meaning the rows can be rebound
     * without a network call.
     */
    private boolean loaded = false;
    /**
     * Starts false and becomes true only when the "fromCinema" argument is true. It picks
     * APIGetFilms over APIGetAllFilmsFromGroup and decides which screen a tapped row opens.
     */
    private boolean fromCinema;
    private MyStateManager stateManager;

    private ListView listView;
    private SwipeRefreshLayout swipeView;
    private RelativeLayout empty;
    /**
     * Flat adapter over the film rows. The positions in its PointsHolder tags index into this
     * adapter, not into the sectioned list.
     */
    private FilmsAZAdapter<HashMap<String, String>> adapter = null;
    private Sectionizer<HashMap<String, String>> alphabetSectionizer = null;
    /**
     * Wraps adapter and inserts a header row per section. Its positions are the ones the ListView
     * and setSelection use.
     */
    private SimpleSectionAdapter<HashMap<String, String>> sectionAdapter = null;
    /**
     * The last non-null array passed to setItems, kept so the letter index can be rebuilt when the
     * view is recreated.
     */
    private ArrayList<HashMap<String, String>> fullList;
    private LinearLayout mIndexerLayout;
    private TextView title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_filmaz, container, false);

        // The fragment offers no menu items, and invalidating makes the activity rebuild its
        // options menu without them.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The cast requires the application object to be a DataManager; any other application
        // class fails here with ClassCastException.
        stateManager =  ((DataManager) getActivity().getApplicationContext()).getStateManager();

        // All three checks must pass; with no arguments, or a false value, fromCinema keeps its
        // current value.
        if (getArguments() != null && getArguments().containsKey("fromCinema") && getArguments().getBoolean("fromCinema")){
            fromCinema = true;
        }

        // The adapter and its listeners are created only the first time; a later onCreateView on
        // the same instance finds them set and marks the data as loaded.
        if(adapter == null || sectionAdapter == null){

            adapter =  new FilmsAZAdapter<HashMap<String,String>>(getActivity());
            adapter.setFParent(this);
            adapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View v) {

                    // The tapped view's tag carries the row position in the flat adapter, which is
                    // why adapter.getItem is used rather than the ListView's adapter.
                    FilmsAZAdapter.PointsHolder holder = (FilmsAZAdapter.PointsHolder)v.getTag();
                    int position = holder.position;
                    if(adapter.getItem(position) != null){
                        HashMap<String,String> item = (HashMap<String,String>) adapter.getItem(position);
                        stateManager.setCurFilm(item);
                        // The current film is stored first. OrariFragment follows when the list
                        // came from a cinema or the app runs in single-cinema mode, and
                        // ScegliCinemaFragment otherwise.
                        if(fromCinema || Constants.SingleCinema){
                            OrariFragment fragment = new OrariFragment();
                            stateManager.getCurFragment().replaceFragment(fragment, true);
                        }else{
                            ScegliCinemaFragment fragment = new ScegliCinemaFragment();
                            stateManager.getCurFragment().replaceFragment(fragment, true);
                        }

                    }
                }
            });
            adapter.setInfoActionClickListener(new CommonAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View v) {

                    FilmsAZAdapter.PointsHolder holder = (FilmsAZAdapter.PointsHolder)v.getTag();
                    int position = holder.position;
                    if(adapter.getItem(position) != null){
                        HashMap<String,String> item = (HashMap<String,String>) adapter.getItem(position);
                        stateManager.setCurFilm(item);
                        SchedaFilmFragment fragment = new SchedaFilmFragment();
                        Bundle bundle = new Bundle();
                        // The bundle is always attached, but it carries "fromFilm" = true only
                        // when this list was not opened from a cinema.
                        if(!fromCinema){
                            bundle.putBoolean("fromFilm",true);
                        }
                        fragment.setArguments(bundle);
                        stateManager.getCurFragment().replaceFragment(fragment, true);
                    }
                }
            });

            loaded = false;

        } else {
            loaded = true;
        }

        // Rebuilt on every onCreateView. The cached sectionAdapter on the loaded path still holds
        // the earlier instance, which applies the same rule.
        alphabetSectionizer = new Sectionizer<HashMap<String,String>>() {

            @Override
            public String getSectionTitleForItem(HashMap<String, String> hashMap) {

                Pattern p = Pattern.compile("[A-Z]");

                // The first character of TitoloFilm2 is upper-cased only for the test. "300" gives
                // "3", which fails [A-Z], so the title is "#". "Zorro" gives "Z", which passes, so
                // the original "Z" is returned. Rows need a non-null, non-empty TitoloFilm2, or
                // substring throws.
                String ch = hashMap.get("TitoloFilm2").substring(0,1).toUpperCase();
                String title;
                if (!p.matcher(ch).matches()){
                    title = "#";
                }else{
                    // The title is the original first character, not the upper-cased one, so
                    // "avatar" passes the test as "A" but is titled "a".
                    title = hashMap.get("TitoloFilm2").substring(0,1);
                }

                return title;
            }
        };

        mIndexerLayout = (LinearLayout) rootView.findViewById(R.id.indexer_layout);

        listView = (ListView)rootView.findViewById(R.id.films_ListView);

        // Typing does not filter the rows; jumping to a letter goes through the index bar instead.
        listView.setTextFilterEnabled(false);

        swipeView = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe1);

        // The refresh spinner cycles through these four colours; green light appears twice.
        swipeView.setColorScheme(android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_green_light);

        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // Shows the spinner at once; both the success and the error callback turn it off
                // again.
                swipeView.setRefreshing(true);
                refreshAction();
            }
        });

        empty = (RelativeLayout)rootView.findViewById(R.id.films_empty);
        // Kept hidden until a result says whether there are any rows.
        empty.setVisibility(View.GONE);

        // A first creation fetches from the network. Otherwise the cached section adapter is
        // attached to the new ListView and the index is rebuilt from fullList.
        if(!loaded){

            refreshAction();
        }else if (loaded){

            listView.setAdapter(sectionAdapter);
            createIndexer(fullList);
            // Emptiness is judged from the flat adapter, so header rows in sectionAdapter do not
            // count.
            if(adapter.getCount() == 0){
                empty.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }else{
                empty.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    private void refreshAction(){

        // Cinema-scoped or single-cinema mode asks APIGetFilms; otherwise the group-wide film list
        // is requested. Both callbacks handle results the same way.
        if(fromCinema || Constants.SingleCinema){

            APIGetFilms api = new APIGetFilms(getActivity(), new APIGetFilms.APIGetFilmsCallback() {

                @Override
                public void onAPIGetFilmsOk(final ArrayList<HashMap<String, String>> array) {

                    // Results that arrive after the view or activity is gone are dropped. The list
                    // is not updated and the spinner is left as it is.
                    if(listView != null && getActivity() != null){
                        getActivity().runOnUiThread(new Runnable() {


                            @Override
                            public void run() {

                                // The list is filled first, so it is populated even when the
                                // lookup below immediately navigates away.
                                setItems(array);

                                swipeView.setRefreshing(false);

                                // A pending film request exists when either flag is set and
                                // showFilmId is not "". A digits-only id such as "1234" is
                                // compared exactly with iCodFilm. Any other id, such as "avatar",
                                // is compared case-insensitively with TitoloFilm, then with
                                // HashTitoloFilm. The first matching row wins. If nothing matches,
                                // the flags stay set and the next successful load checks again.
                                if((MyStateManager.showFilm || MyStateManager.showSchedaFilm) && !MyStateManager.showFilmId.equals("")){

                                    for(int i = 0;i<array.size();i++){

                                        if(TextUtils.isDigitsOnly(MyStateManager.showFilmId)){

                                            if( array.get(i).containsKey("iCodFilm") && array.get(i).get("iCodFilm").equals(MyStateManager.showFilmId)){

                                                stateManager.setCurFilm(array.get(i));
                                                // A detail request takes precedence. It clears
                                                // showSchedaFilm and showFilmId but leaves showFilm
                                                // as it was, and the return leaves the Runnable.
                                                if(MyStateManager.showSchedaFilm){
                                                    SchedaFilmFragment fragment = new SchedaFilmFragment();
                                                    Bundle bundle = new Bundle();
                                                    if(!fromCinema){
                                                        bundle.putBoolean("fromFilm",true);
                                                    }
                                                    fragment.setArguments(bundle);
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                    MyStateManager.showSchedaFilm = false;
                                                    MyStateManager.showFilmId = "";
                                                    return;
                                                }
                                                // A plain film request routes like a tapped row,
                                                // then clears showFilm and the id so the jump
                                                // happens only once.
                                                if(fromCinema || Constants.SingleCinema){
                                                    OrariFragment fragment = new OrariFragment();
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                }else{
                                                    ScegliCinemaFragment fragment = new ScegliCinemaFragment();
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                }
                                                MyStateManager.showFilm = false;
                                                MyStateManager.showFilmId = "";
                                                return;
                                            }
                                        }else{

                                            // Both sides are lower-cased, so "AVATAR" in the data
                                            // matches an id of "Avatar".
                                            if(array.get(i).containsKey("TitoloFilm") && array.get(i).get("TitoloFilm").toLowerCase().equals(MyStateManager.showFilmId.toLowerCase())){
                                                stateManager.setCurFilm(array.get(i));
                                                if(MyStateManager.showSchedaFilm){
                                                    SchedaFilmFragment fragment = new SchedaFilmFragment();
                                                    Bundle bundle = new Bundle();
                                                    if(!fromCinema){
                                                        bundle.putBoolean("fromFilm",true);
                                                    }
                                                    fragment.setArguments(bundle);
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                    MyStateManager.showSchedaFilm = false;
                                                    MyStateManager.showFilmId = "";
                                                    return;
                                                }
                                                if(fromCinema || Constants.SingleCinema){
                                                    OrariFragment fragment = new OrariFragment();
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                }else{
                                                    ScegliCinemaFragment fragment = new ScegliCinemaFragment();
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                }
                                                MyStateManager.showFilm = false;
                                                MyStateManager.showFilmId = "";
                                                return;
                                            }else if(array.get(i).containsKey("HashTitoloFilm") && array.get(i).get("HashTitoloFilm").toLowerCase().equals(MyStateManager.showFilmId.toLowerCase())){
                                                stateManager.setCurFilm(array.get(i));
                                                if(MyStateManager.showSchedaFilm){
                                                    SchedaFilmFragment fragment = new SchedaFilmFragment();
                                                    Bundle bundle = new Bundle();
                                                    if(!fromCinema){
                                                        bundle.putBoolean("fromFilm",true);
                                                    }
                                                    fragment.setArguments(bundle);
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                    MyStateManager.showSchedaFilm = false;
                                                    MyStateManager.showFilmId = "";
                                                    return;
                                                }
                                                if(fromCinema || Constants.SingleCinema){
                                                    OrariFragment fragment = new OrariFragment();
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                }else{
                                                    ScegliCinemaFragment fragment = new ScegliCinemaFragment();
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                }
                                                MyStateManager.showFilm = false;
                                                MyStateManager.showFilmId = "";
                                                return;
                                            }

                                        }

                                    }

                                }

                            }

                        });
                    }

                }

                // A failure is logged only in debug builds. The dialog is shown only while an
                // activity is attached, and the spinner is stopped after the dialog is created.
                @Override
                public void onAPIGetFilmsError(final String error) {

                    if (Constants.DEBUG)Log.d("APIGetFilms", "Error: "+error);
                    if(getActivity() != null){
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
        } else {

            // Used when the list is neither cinema-scoped nor in single-cinema mode. The success
            // path applies the same fill-then-lookup steps as the APIGetFilms branch.
            APIGetAllFilmsFromGroup api = new APIGetAllFilmsFromGroup(getActivity(), new APIGetAllFilmsFromGroup.APIGetAllFilmsFromGroupCallback() {

                @Override
                public void onAPIGetAllFilmsFromGroupOk(final ArrayList<HashMap<String, String>> array) {

                    if(listView != null && getActivity() != null){
                        getActivity().runOnUiThread(new Runnable() {


                            @Override
                            public void run() {

                                setItems(array);

                                swipeView.setRefreshing(false);

                                // Same pending-film lookup and precedence rules as in the
                                // APIGetFilms callback: ids, then titles, then HashTitoloFilm,
                                // with the first match winning.
                                if((MyStateManager.showFilm || MyStateManager.showSchedaFilm) && !MyStateManager.showFilmId.equals("")){

                                    for(int i = 0;i<array.size();i++){

                                        if(TextUtils.isDigitsOnly(MyStateManager.showFilmId)){

                                            if( array.get(i).containsKey("iCodFilm") && array.get(i).get("iCodFilm").equals(MyStateManager.showFilmId)){

                                                stateManager.setCurFilm(array.get(i));
                                                if(MyStateManager.showSchedaFilm){
                                                    SchedaFilmFragment fragment = new SchedaFilmFragment();
                                                    Bundle bundle = new Bundle();
                                                    if(!fromCinema){
                                                        bundle.putBoolean("fromFilm",true);
                                                    }
                                                    fragment.setArguments(bundle);
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                    MyStateManager.showSchedaFilm = false;
                                                    MyStateManager.showFilmId = "";
                                                    return;
                                                }
                                                if(fromCinema || Constants.SingleCinema){
                                                    OrariFragment fragment = new OrariFragment();
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                }else{
                                                    ScegliCinemaFragment fragment = new ScegliCinemaFragment();
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                }
                                                MyStateManager.showFilm = false;
                                                MyStateManager.showFilmId = "";
                                                return;
                                            }
                                        }else{

                                            if(array.get(i).containsKey("TitoloFilm") && array.get(i).get("TitoloFilm").toLowerCase().equals(MyStateManager.showFilmId.toLowerCase())){
                                                stateManager.setCurFilm(array.get(i));
                                                if(MyStateManager.showSchedaFilm){
                                                    SchedaFilmFragment fragment = new SchedaFilmFragment();
                                                    Bundle bundle = new Bundle();
                                                    if(!fromCinema){
                                                        bundle.putBoolean("fromFilm",true);
                                                    }
                                                    fragment.setArguments(bundle);
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                    MyStateManager.showSchedaFilm = false;
                                                    MyStateManager.showFilmId = "";
                                                    return;
                                                }
                                                if(fromCinema || Constants.SingleCinema){
                                                    OrariFragment fragment = new OrariFragment();
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                }else{
                                                    ScegliCinemaFragment fragment = new ScegliCinemaFragment();
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                }
                                                MyStateManager.showFilm = false;
                                                MyStateManager.showFilmId = "";
                                                return;
                                            }else if(array.get(i).containsKey("HashTitoloFilm") && array.get(i).get("HashTitoloFilm").toLowerCase().equals(MyStateManager.showFilmId.toLowerCase())){
                                                stateManager.setCurFilm(array.get(i));
                                                if(MyStateManager.showSchedaFilm){
                                                    SchedaFilmFragment fragment = new SchedaFilmFragment();
                                                    Bundle bundle = new Bundle();
                                                    if(!fromCinema){
                                                        bundle.putBoolean("fromFilm",true);
                                                    }
                                                    fragment.setArguments(bundle);
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                    MyStateManager.showSchedaFilm = false;
                                                    MyStateManager.showFilmId = "";
                                                    return;
                                                }
                                                if(fromCinema || Constants.SingleCinema){
                                                    OrariFragment fragment = new OrariFragment();
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                }else{
                                                    ScegliCinemaFragment fragment = new ScegliCinemaFragment();
                                                    stateManager.getCurFragment().replaceFragment(fragment, true);
                                                }
                                                MyStateManager.showFilm = false;
                                                MyStateManager.showFilmId = "";
                                                return;
                                            }

                                        }

                                    }

                                }

                            }

                        });
                    }

                }

                // Same error handling as APIGetFilms: a debug log, then the dialog and spinner
                // reset on the UI thread.
                @Override
                public void onAPIGetAllFilmsFromGroupError(final String error) {

                    if (Constants.DEBUG)Log.d("APIGetAllFilmsFromGroup", "Error: "+error);
                    if(getActivity() != null){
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
     * Null input is ignored, so the current rows, index and visibility stay as they were; the
     * caller still stops the spinner.
     */
    private void setItems(ArrayList<HashMap<String, String>> array) {
        if(array != null){

            if (Constants.DEBUG)Log.d("FilmAZFragment","setItems: "+array.size());

            // Keeps the reference passed in, not a copy, so later changes to that list show up in
            // the rebuilt index.
            fullList = array;

            adapter.setItem(array);

            // A new section adapter is built on every call. It wraps the same flat adapter and
            // draws headers with fragment_film_header, putting titles in cell_section.
            sectionAdapter= new SimpleSectionAdapter<HashMap<String,String>>(getActivity(), adapter, R.layout.fragment_film_header, R.id.cell_section, alphabetSectionizer);

            listView.setAdapter(sectionAdapter);

            createIndexer(fullList);

            // An empty result swaps the list for the empty view; both views are set explicitly
            // because earlier calls may have left either one visible.
            if(array.size() == 0){
                empty.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }else{
                empty.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it or pressing back, so the user must pick
     * Ok or Retry.
     */
    private void loadError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        // Ok leaves the screen by popping the current fragment through the state
                        // manager.
                        stateManager.getCurFragment().popFragment();
                    }
                }).setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        // Retry repeats the same API branch; the spinner is not turned on again
                        // for this attempt.
                        refreshAction();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Creates the index bar from the first letters of the film titles.
     * @param items
     */
    private void createIndexer(ArrayList<HashMap<String, String>> items) {

        // Holds each section letter once, in order of first appearance, so ["Batman", "Alien",
        // "2012", "Avatar"] gives ["B", "A", "#"]. The bar is alphabetical only if the rows arrive
        // sorted.
        ArrayList<String> mSections = new ArrayList<String>();

        for(int i=0; i<items.size(); ++i) {

            HashMap<String,String> item = items.get(i);

            // Applies the same rule as alphabetSectionizer, so every index entry matches a header
            // title.
            Pattern p = Pattern.compile("[A-Z]");

            String ch = item.get("TitoloFilm2").substring(0,1).toUpperCase();
            String section;
            if (!p.matcher(ch).matches()){
                section = "#";
            }else{
                section = item.get("TitoloFilm2").substring(0,1);
            }

            if(!mSections.contains(section)) {
                mSections.add(section);

            }
        }

        // Clears the old letters first, because this runs after every load and on each view
        // recreation.
        mIndexerLayout.removeAllViews();

        // Create the TextView's and add the onclick listener
        for(int i=0; i<mSections.size(); ++i) {
            TextView txt = new TextView(getActivity());
            txt.setText(mSections.get(i));
            txt.setTextSize(12);
            txt.setTextColor(getResources().getColor(R.color.white_color));
            txt.setGravity(Gravity.CENTER);
            // A tap scans the ListView's current adapter (the sectioned one) from the top. It
            // compares the tapped label with each row's upper-cased first letter, or "#", and
            // scrolls to the first match. That position is in the sectioned adapter's numbering,
            // which is what setSelection expects.
            txt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String currentLetter = ((TextView)v).getText().toString();

                    for(int i=0; i<listView.getAdapter().getCount(); ++i) {

                        // Every entry of the sectioned adapter is cast to a film map, header rows
                        // included.
                        HashMap<String,String> item = (HashMap<String,String>) listView.getAdapter().getItem(i);

                        String ch = item.get("TitoloFilm2").substring(0,1).toUpperCase();
                        if (!ch.matches("[A-Z]"))
                            ch = "#";

                        if(currentLetter.equals(ch)) {
                            listView.setSelection(i);
                            break;
                        }
                    }
                }
            });

            mIndexerLayout.addView(txt);
        }
    }

    /**
     * Returns the live row view when the position is on screen. Otherwise it asks the adapter for
     * a fresh, unattached view. For example, with the first visible position 10 and 5 children,
     * on-screen positions run 10 to 14: pos 12 gives getChildAt(2), and pos 20 gives getView(20,
     * null, listView).
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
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

    /**
     * Nothing is saved. A fragment instance recreated by the system starts with a null adapter, so
     * onCreateView fetches the films again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }


}
