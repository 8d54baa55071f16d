/*
 * Shows one booking or purchase passed in the "ticket" argument: a title chosen from its booking
 * type, a header with the pickup code drawn as a CODE_128 barcode, and a list of ticket rows.
 * refreshAction fills the list from the server's transaction details when the ticket has a
 * non-zero idtransaction, and otherwise from the ticket's own ElencoBiglietti list. Plain bookings
 * get a trash icon; after confirmation it asks the server to release the booking, reloads the
 * parent bookings list when one is set, and leaves the screen. Server failures open a dialog to
 * leave or retry the load, and the logout icon confirms before switching to the login screen.
 */
package com.gardalio.webtic2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.TicketDetailsAdapter;
import com.gardalio.helper.api.APIGetTransactionInfo;
import com.gardalio.helper.api.APISetLiberaPrenotazione;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.util.ArrayList;
import java.util.HashMap;

public class TicketDetailsFragment extends Fragment {

    private TextView title;
    private ListView listView;

    private ImageView trash;
    private ImageView logout;
    private ActionBar actionBar;

    private MyStateManager stateManager;

    private boolean loaded = false;
    /**
     * Created once per fragment instance; setFParent gives the adapter a link back to this
     * fragment.
     */
    private TicketDetailsAdapter<HashMap<String, Object>> adapter = null;

    /**
     * Ticket map read from the arguments; onCreateView uses it without a null check, so the caller
     * must always supply the "ticket" key.
     */
    private HashMap<String, Object> ticket = null;
    /**
     * Bookings screen to reload after a successful cancellation; it is public and never set in
     * this class, and when it is null a cancellation only closes this screen.
     */
    public MyPrenotazioniFragment parent;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ticketdetails, container, false);
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

        // The ticket arrives as a Serializable in the arguments, hence the unchecked cast back to
        // a HashMap.
        if(getArguments() != null && getArguments().containsKey("ticket"))
            ticket = (HashMap<String, Object>) getArguments().getSerializable("ticket");

        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        title = (TextView) rootView.findViewById(R.id.welcome);
        // Only these three booking types set a title; any other value leaves the layout's own
        // text.
        if (ticket.get("TIPO_PRENOTAZIONE").equals("PRENOTAZIONE"))
            title.setText(getString(R.string.TipoPrenotazione).toUpperCase());
        else if (ticket.get("TIPO_PRENOTAZIONE").equals("CINECARD"))
            title.setText(getString(R.string.TipoCinecard).toUpperCase());
        else if (ticket.get("TIPO_PRENOTAZIONE").equals("CREDIT CARD"))
            title.setText(getString(R.string.TipoAcquisto).toUpperCase());

        trash = (ImageView) rootView.findViewById(R.id.trash);
        Drawable mTrash = getResources().getDrawable(R.drawable.icon_trash);
        trash.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), mTrash));
        trash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancellaPrenotazione();
            }
        });
        // Only plain bookings are made visible here, so other types keep the visibility from the
        // layout.
        if (ticket.get("TIPO_PRENOTAZIONE").equals("PRENOTAZIONE"))
            trash.setVisibility(View.VISIBLE);

        logout = (ImageView) rootView.findViewById(R.id.logout);
        Drawable mLogout = getResources().getDrawable(R.drawable.logout);
        logout.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), mLogout));
        logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logout();
            }
        });

        // Unlike the history screen, the loaded flag does not gate loading, because refreshAction
        // runs below on every view.
        if(adapter == null) {
            adapter = new TicketDetailsAdapter<HashMap<String, Object>>(getActivity());
            adapter.setFParent(this);
            loaded = false;
        }
        else
            loaded = true;

        listView = (ListView) rootView.findViewById(R.id.prenotazioni_ListView);
        // Inflated with the list as parent but not attached, so it gets list layout params;
        // addHeaderView attaches it.
        View header = getActivity().getLayoutInflater().inflate(R.layout.fragment_ticketdetails_header, listView, false);
        TextView txt1 = (TextView) header.findViewById(R.id.cell_text1);
        if (((ArrayList) ticket.get("ElencoBiglietti")).size() == 1)
            txt1.setText(getString(R.string.CodiceBarreRitiroSing));
        else
            txt1.setText(getString(R.string.CodiceBarreRitiroSing));
        ImageView barcode = (ImageView) header.findViewById(R.id.cell_barcode);
        try {
            // The pickup code is encoded as a 1500 by 300 pixel CODE_128 bitmap; if encoding
            // throws WriterException, the stack trace is printed and the image stays empty.
            barcode.setImageBitmap(stateManager.encodeAsBitmap((String) ticket.get("CODICE_RITIRO"), BarcodeFormat.CODE_128, 1500, 300));
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Added before setAdapter, which older Android versions require for header views, and
        // passed as not selectable, so taps on the barcode do nothing.
        listView.addHeaderView(header, null, false);

        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(false);

        refreshAction();

        return rootView;
    }

    private void refreshAction() {
        // A missing idtransaction, or the string "0", means there are no server details, so the
        // rows come from the ticket itself.
        if (ticket.get("idtransaction") != null && !ticket.get("idtransaction").equals("0")) {
            APIGetTransactionInfo api = new APIGetTransactionInfo(getActivity(), new APIGetTransactionInfo.APIGetTransactionInfoCallback() {
                public void onAPIGetTransactionInfoOk(final ArrayList<HashMap<String, Object>> array) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Fiscal mode is switched on before the items are set, so the
                                // server rows are shown in that mode.
                                adapter.setFiscal(true);
                                adapter.setItem(array);
                            }
                        });
                    }
                }

                public void onAPIGetTransactionInfoError(String error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                loadError();
                            }
                        });
                    }
                }
            });
            api.getFullData((String)ticket.get("idtransaction"));
        }
        else {
            // The local path runs synchronously and cannot fail with a server error, so it never
            // opens loadError.
            adapter.setFiscal(false);
            adapter.setItem((ArrayList<HashMap<String, Object>>)ticket.get("ElencoBiglietti"));
        }
    }

    /**
     * The buttons are the other way round from logout: the neutral "Si" deletes, while the
     * negative "No" only closes the dialog.
     */
    private void cancellaPrenotazione() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.SicuroCancellaPreno))
                .setCancelable(false)
                .setTitle(getString(R.string.ConfermaCancellaPreno))
                .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        doCancella();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void doCancella() {
        APISetLiberaPrenotazione api = new APISetLiberaPrenotazione(getActivity(), new APISetLiberaPrenotazione.APISetLiberaPrenotazioneCallback() {
            public void onAPISetLiberaPrenotazioneOk(final ArrayList<HashMap<String, String>> ll) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // Success requires the first entry's msg_status_prenotazione to equal
                            // "Prenotazione Eliminata" exactly; a null or empty list, a null entry
                            // or any other message goes to loadError.
                            if(ll != null && ll.size() > 0 && ll.get(0) != null && ll.get(0).get("msg_status_prenotazione") != null
                                    && ll.get(0).get("msg_status_prenotazione").equals("Prenotazione Eliminata")) {
                                // The parent list is asked for fresh data before this screen is
                                // popped.
                                if (parent != null)
                                    parent.refreshAction();
                                stateManager.getCurFragment().popFragment();
                            }
                            else
                                loadError();
                        }
                    });
                }
            }

            public void onAPISetLiberaPrenotazioneError(String error) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            loadError();
                        }
                    });
                }
            }
        });

        api.liberaPrenotazione(ticket);
    }


    /**
     * Shared by the load and the deletion; Retry always calls refreshAction, so after a failed
     * deletion it reloads the details rather than sending the deletion again.
     */
    private void loadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        // OK pops the current container, which leaves this details screen.
                        stateManager.getCurFragment().popFragment();
                    }
                })
                .setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        refreshAction();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The flow matches the history screen's logout, with "Si" as the negative button, but the
     * login screen receives the fromTickets flag instead.
     */
    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.LogoutMessage))
                .setCancelable(false)
                .setTitle(getString(R.string.Logout))
                .setNegativeButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.cancel();
                        // The logged-in flag is cleared before the login screen replaces this one.
                        stateManager.setIsLogged(false);

                        LoginFragment fragment = new LoginFragment();
                        final Bundle bundle = new Bundle();
                        bundle.putBoolean("fromTickets", true);
                        fragment.setArguments(bundle);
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
     * These lifecycle overrides only call the superclass; the ticket is read again from the
     * arguments on each new view, so nothing extra is saved here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
}
