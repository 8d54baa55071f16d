/*
 * Lists the items returned by APIGetOAC in a pull-to-refresh ListView. onCreateView builds the
 * adapter once per fragment instance and fetches on the first view creation, and refreshAction
 * replaces the adapter's items when data arrives. A row tap reads the row position from the view
 * tag and navigates through the container stored in MyStateManager. A failed fetch opens a dialog
 * offering to go back or to retry.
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
import com.gardalio.helper.adapter.OACAdapter;
import com.gardalio.helper.api.APIGetOAC;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the OAC list. A tapped row opens its HTML description in WebFragment.
 */
public class OACFragment extends Fragment {


    private ActionBar actionBar;
    private SwipeRefreshLayout swipeView;
    private MyStateManager stateManager;
    /**
     * True when onCreateView finds an adapter from an earlier view of this instance, which skips
     * the automatic fetch.
     */
    private boolean loaded = false;
    /**
     * Survives view recreation of the same instance, so returning to this screen shows the last
     * loaded items without a new request.
     */
    private OACAdapter<HashMap<String, String>> adapter = null;
    private ListView listView;
    private TextView title;
    private RelativeLayout empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_oac, container, false);
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // This fragment reads the container from MyStateManager but never sets it, so taps
        // navigate through whichever container was stored last.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        // Only the first view creation of this instance builds the adapter and the tap listener.
        if (adapter == null) {
            adapter = new OACAdapter<HashMap<String, String>>(getActivity());
            adapter.setFParent(this);

            adapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View view) {
                    // The row view's tag must be an OACAdapter.PointsHolder holding the row
                    // position, or the cast fails.
                    OACAdapter.PointsHolder holder = (OACAdapter.PointsHolder) view.getTag();
                    int position = holder.position;

                    /** apri OAC */
                    if (adapter.getItem(position) != null) {
                        HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(position);
                        WebFragment atFragment = new WebFragment();
                        Bundle bundle = new Bundle();
                        // Only the row's "description" value is passed, under the key "html"; a
                        // row without that key passes null.
                        bundle.putString("html", item.get("description"));
                        atFragment.setArguments(bundle);
                        stateManager.getCurFragment().replaceFragment(atFragment, true);
                    }
                }
            });

            loaded = false;
        } else
            loaded = true;

        listView = (ListView) rootView.findViewById(R.id.films_ListView);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(false);    /** Disabilita ricerca per primi caratteri */

        swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
        swipeView.setColorScheme(
                android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_green_light
        );
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Shows the spinner before fetching; both callbacks turn it off again.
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
        return rootView;
    }

    /**
     * Fetches with no filter argument. A reply with data replaces the adapter's items, while an
     * empty or null reply only stops the spinner and leaves the current items in place.
     */
    private void refreshAction() {
        APIGetOAC api = new APIGetOAC(getActivity(), new APIGetOAC.APIGetOACCallback() {
            @Override
            public void onAPIGetOACOk(final ArrayList<HashMap<String, String>> array) {
                // Results are dropped when the list is not set up or the fragment is detached,
                // since getActivity() would be null.
                if (listView != null && listView.getAdapter() != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (array != null && array.size() > 0) {
                                if (Constants.DEBUG)
                                    Log.d("FilmOACFragment", "setItems: " + array.size());

                                adapter.setItem(array);
                                swipeView.setRefreshing(false);
                            } else {
                                swipeView.setRefreshing(false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onAPIGetOACError(String error) {
                if (Constants.DEBUG)
                    Log.d("APIGetOAC", "Error: " + error);

                // Both the error dialog and the spinner reset happen only while the fragment is
                // attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            loadError();
                        }
                    });
                    swipeView.setRefreshing(false);
                }
            }
        });
        api.getFullData();
    }

    /**
     * Ok pops this fragment manager's back stack directly instead of going through the state
     * manager. Retry calls refreshAction, which can reopen this dialog if the fetch fails again.
     */
    private void loadError() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        getFragmentManager().popBackStack();
                    }
                })
                .setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        refreshAction();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * @see Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * @see Fragment#onActivityResult(int, int, Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * @see Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * @see Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * @see Fragment#onSaveInstanceState(Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written to outState, so a newly created instance starts with a null adapter
        // and fetches again.
        super.onSaveInstanceState(outState);
    }

}
