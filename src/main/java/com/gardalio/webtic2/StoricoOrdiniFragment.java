/*
 * Shows the signed-in user's order history as an expandable list grouped by cinema. onCreateView
 * builds the view and registers the parent container fragment with the shared state manager. It
 * starts a load through refreshAction only when this fragment instance creates its adapter for the
 * first time. refreshAction fetches all transactions from APIGetAllTransactions and, on the UI
 * thread, groups them under normalised cinema names sorted by name, with each group ordered by
 * event date and time. A failed load opens loadError, whose buttons either leave the screen or
 * retry, and the logout icon asks for confirmation before the login screen is swapped in.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.StoricoOrdiniAdapter;
import com.gardalio.helper.api.APIGetAllTransactions;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Keeps the adapter and the grouped data in fields, so a later onCreateView on the same instance
 * reuses them instead of loading again.
 */
public class StoricoOrdiniFragment extends Fragment {

    private ExpandableListView listView;
    private TextView title;
    private ImageView logout;
    private RelativeLayout empty;
    private ActionBar actionBar;

    private MyStateManager stateManager;

    /**
     * Set to true when onCreateView finds an adapter left by an earlier view, which skips the
     * network reload.
     */
    private boolean loaded = false;
    private StoricoOrdiniAdapter adapter = null;

    /**
     * Cinema names used as group headers, in sorted order; null until the first successful load.
     */
    private List<String> listDataHeader;
    /**
     * Maps each header string in listDataHeader to its transactions, newest event first; keys
     * match the header strings exactly.
     */
    private HashMap<String, List<HashMap<String, Object>>> listDataChild;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_storicoordini, container, false);
        setHasOptionsMenu(false);
        // Rebuilds the activity menu so that items from the previous screen are dropped, since
        // this fragment adds none.
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

        // The application object is cast to DataManager, so the app's Application class must be
        // DataManager for this screen to open.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        // Records the enclosing container so that the dialogs can later pop or replace screens
        // through stateManager.getCurFragment(); the parent fragment must be a
        // BaseContainerFragment or this cast fails.
        stateManager.setCurFragment((BaseContainerFragment) getParentFragment());

        empty = (RelativeLayout) rootView.findViewById(R.id.storico_empty);

        logout = (ImageView) rootView.findViewById(R.id.logout);
        Drawable mLogout = getResources().getDrawable(R.drawable.logout);
        // Tints the logout icon with the primary colour through the state manager.
        logout.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), mLogout));
        logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logout();
            }
        });

        // On the first view both data fields are still null, so the adapter starts empty; a later
        // view on the same instance keeps the filled adapter and marks it loaded.
        if(adapter == null) {
            adapter = new StoricoOrdiniAdapter(getActivity(), listDataHeader, listDataChild);
            loaded = false;
        }
        else
            loaded = true;

        listView = (ExpandableListView) rootView.findViewById(R.id.storico_ListView);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(false);

        // Only a newly created adapter triggers a fetch, so coming back to this screen shows the
        // cached history without a new request.
        if(!loaded)
            refreshAction();

        // Sends a screen-view hit for this page to the analytics tracker each time the view is
        // built.
        Tracker tracker = stateManager.getTracker();
        tracker.setScreenName("/storicoordini");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        return rootView;
    }


    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // Replaces the action bar title with the custom logo layout on a black background and
        // hides the icon by making it transparent.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_logowebtic);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.WebticBlack)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }
    }

    public void refreshAction() {
        // Both callbacks hand their work to the UI thread with runOnUiThread before they touch any
        // view or the adapter.
        APIGetAllTransactions api = new APIGetAllTransactions(getActivity(), new APIGetAllTransactions.APIGetAllTransactionsCallback() {
            public void onAPIGetAllTransactionsOk(final ArrayList<HashMap<String, Object>> array) {
                // The result is dropped if the view or adapter is gone or the fragment is
                // detached, since there is nothing left to update.
                if(listView != null && listView.getAdapter() != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if(array != null && array.size() > 0) {
                                if (Constants.DEBUG)
                                    Log.d("APIGetAllTransactions", "setItems: " + array.size());

                                // Fresh collections are built on every successful load, so rows
                                // from an earlier load never mix with the new ones.
                                listDataHeader = new ArrayList<String>();
                                listDataChild = new HashMap<String, List<HashMap<String, Object>>>();

                                // Aggiungo l'header che mi serve
                                for(int i = 0; i < array.size(); i++) {
                                    final HashMap<String, Object> itm = array.get(i);

                                    // The name is lower-cased and then capitalised word by word,
                                    // so "NUOVO CINEMA" and "nuovo cinema" both become "Nuovo
                                    // Cinema" and share one header; the contains check keeps each
                                    // name once.
                                    if (!listDataHeader.contains(WordUtils.capitalize(((String) itm.get("cinema")).toLowerCase())))
                                        listDataHeader.add(WordUtils.capitalize(((String) itm.get("cinema")).toLowerCase()));
                                }
                                // String.compareTo compares character codes, so "Arcadia" sorts
                                // before "Odeon" and an uppercase letter sorts before any
                                // lowercase one.
                                Collections.sort(listDataHeader, new Comparator<String>() {
                                    public int compare(String o1, String o2) {
                                        return o1.compareTo(o2);
                                    }
                                });

                                for (int i = 0; i < listDataHeader.size(); i++) {
                                    final String cine = listDataHeader.get(i);

                                    // Metto tutti gli item relativi a quel cinema
                                    ArrayList<HashMap<String, Object>> arr = new ArrayList<HashMap<String, Object>>();
                                    // Each header rescans the whole result with the same
                                    // normalisation, so every transaction lands in the group whose
                                    // key it produced; the work grows with headers times
                                    // transactions.
                                    for (int e = 0; e < array.size(); e++) {
                                        final HashMap<String, Object> itm = array.get(e);
                                        if (WordUtils.capitalize(((String) itm.get("cinema")).toLowerCase()).equals(cine))
                                            arr.add(itm);
                                    }

                                    // The pattern expects data_evento as day-month-year with
                                    // dashes and ora_evento as hours and minutes, joined by one
                                    // space before parsing.
                                    final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                    Collections.sort(arr, new Comparator<HashMap<String, Object>>() {
                                        public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                                            Date date1 = new Date(0);
                                            try {
                                                // A missing field is concatenated as the text
                                                // "null", which fails to parse and leaves the epoch
                                                // default in place.
                                                date1 = df.parse(o1.get("data_evento") + " " + o1.get("ora_evento"));
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }

                                            Date date2 = new Date(0);
                                            try {
                                                date2 = df.parse(o2.get("data_evento") + " " + o2.get("ora_evento"));
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }

                                            // Newest events come first, because the comparison is
                                            // reversed. A value that fails to parse keeps the
                                            // epoch, so its order goes last.
                                            return date2.compareTo(date1);
                                        }
                                    });

                                    // Stores the sorted group under the same string that the
                                    // header list holds.
                                    listDataChild.put(cine, arr);
                                }

                                // Hides the empty-state view and hands the new headers and groups
                                // to the adapter.
                                empty.setVisibility(View.GONE);
                                adapter.setItems(listDataHeader, listDataChild);
                            }
                            else {
                                // A null or empty result clears the adapter and shows the
                                // empty-state view instead of an error dialog.
                                adapter.setItems(null, null);
                                empty.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }

            public void onAPIGetAllTransactionsError(String error) {
                if (Constants.DEBUG)
                    Log.d("APIGetAllTransactions", "Error: " + error);

                // Without an attached activity no dialog can be shown, so the error is then only
                // logged.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            loadError();
                        }
                    });
                }
            }
        });
        api.getFullData();
    }


    /**
     * The dialog is not cancelable, so the user must pick one of its two buttons.
     */
    private void loadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        // OK asks the container registered in onCreateView to pop, which leaves
                        // this screen.
                        stateManager.getCurFragment().popFragment();
                    }
                })
                .setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        // Retry sends a new request; a second failure opens this dialog again.
                        refreshAction();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Here the negative button carries "Si" and performs the logout, while the neutral "No" only
     * closes the dialog.
     */
    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.LogoutMessage))
                .setCancelable(false)
                .setTitle(getString(R.string.Logout))
                .setNegativeButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.cancel();
                        // The logged-in flag is cleared before the login screen is shown.
                        stateManager.setIsLogged(false);

                        LoginFragment fragment = new LoginFragment();
                        final Bundle bundle = new Bundle();
                        // Passed to LoginFragment in its arguments to mark this screen as the
                        // source of the login request.
                        bundle.putBoolean("fromWebtic", true);
                        fragment.setArguments(bundle);
                        // Swaps the login screen in through the container registered in
                        // onCreateView.
                        stateManager.getCurFragment().replaceFragment(fragment, false);
                    }
                })
                .setNeutralButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.cancel();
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
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * These lifecycle overrides only call the superclass, so nothing is written to the saved state
     * and the cached list lives only as long as this instance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
}
