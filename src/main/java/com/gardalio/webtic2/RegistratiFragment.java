/*
 * Shows a form for creating an account or, when opened with a true "modifica" argument, for
 * editing the profile passed in the "user" argument, and sends it to the server. onCreateView
 * binds every input and fills the inputs from that map in edit mode. It also wires pickers for
 * sex, birth date, province and nation; each picker keeps its chosen code in a field beside the
 * label it displays. The submit button runs ValidateData, which stops at the first bad field and
 * shows a dialog; only if every check passes does it call registrazione. registrazione builds one
 * parameter list and posts it as either a new registration or an update, and the server's reply
 * leads to result dialogs, possibly an activation email request, and usually a back navigation.
 */
package com.gardalio.webtic2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.DatePickerDialogFragment;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.api.APIActivationEmail;
import com.gardalio.helper.api.APIRegistrazione;
import com.gardalio.helper.api.APIRegistrazioneUpdate;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements OnDateSetListener so that the date picker, which receives this fragment in its
 * constructor, can return the chosen date through onDateSet.
 */
public class RegistratiFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Taken from the application context, which is cast to DataManager. It supplies the logged-in
     * username for edit mode, the analytics tracker, and the fragment whose child fragment manager
     * hosts the date picker.
     */
    private MyStateManager stateManager;

    private ActionBar actionBar;

    private View rootView;

    private ScrollView scroll;

    /**
     * These widgets are looked up in onCreateView and stay null until then, so no method that
     * reads them may run before the view is created.
     */
    private EditText   email1=null;
    private EditText   email2=null;
    private EditText   password1=null;
    private EditText   password2=null;
    private EditText   nome=null;
    private EditText   cognome=null;
    /**
     * For sex, province and nation, the TextView shows a human label while the matching String
     * field holds the code that registrazione sends. Label and code are set together from parallel
     * resource arrays at the same index.
     */
    private TextView   sesso=null;
    private String     sessoValue=null;
    private TextView   data=null;
    private EditText   luogo=null;
    private EditText   indirizzo=null;
    private EditText   civico=null;
    private EditText   cap=null;
    private TextView   provincia=null;
    private String     provinciaValue=null;
    private EditText   citta=null;
    private TextView   nazione=null;
    private String     nazioneValue=null;

    /**
     * cons1 must be checked to submit a new registration but is never sent. cons2 and cons3 are
     * sent as the "1"/"0" flags cons_indmer and cons_procom.
     */
    private CheckBox   cons1;
    private CheckBox   cons2;
    private CheckBox   cons3;

    /**
     * Birth date parts used to seed the picker and to build the displayed text. mMonth is
     * zero-based, as in Calendar and DatePicker, so 0 means January. updateData adds one before
     * display, and onCreateView subtracts one when parsing a stored date.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * Profile map read from the "user" argument. It is read only when fromModifica is true, using
     * keys such as password, nome, sesso, datanascita, provincia and nazione.
     */
    private HashMap<String, String> user = null;
    /**
     * Chooses between new registration (false) and profile edit (true). It changes which fields
     * are shown, which checks ValidateData runs, and which API registrazione calls.
     */
    private Boolean fromModifica = false;

    public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_registrazione,
                container, false);
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        // Locks the hosting activity to portrait while this form is created.
        getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Without arguments the fragment stays in new-registration mode with user null. The
        // unchecked cast assumes the caller stored a HashMap<String, String> under "user".
        if (getArguments() != null) {
            fromModifica = getArguments().getBoolean("modifica", false);
            user = (HashMap<String, String>) getArguments().getSerializable("user");
        }

        // Attaches hide-keyboard touch listeners to the whole tree under the scroll view. A View
        // holds a single OnTouchListener, so the listener set on the scroll view further down
        // replaces the one added here for that view.
        setupUI(rootView.findViewById(R.id.scrollview));

        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        scroll = (ScrollView) rootView.findViewById(R.id.scrollview);

        TextView begin =(TextView) rootView.findViewById(R.id.begin);
        if (!fromModifica)
        begin.setText(getString(R.string.NonIscritto));
        else begin.setText(getString(R.string.ModificaIscrizione));

        TextView descr =(TextView) rootView.findViewById(R.id.descr);
        if (!fromModifica){
            // Wraps every "WEBtic" in the string resource in bold tags and renders it as HTML.
            // Edit mode hides this description instead.
            descr.setText(Html.fromHtml(getString(R.string.NonIscritto2).replace("WEBtic","<b>WEBtic</b>")));
        }
        else descr.setVisibility(View.GONE);

        email1 =(EditText) rootView.findViewById(R.id.email);
        email2 =(EditText) rootView.findViewById(R.id.email2);
        password1 =(EditText) rootView.findViewById(R.id.password);
        password2 =(EditText) rootView.findViewById(R.id.password2);
        nome =(EditText) rootView.findViewById(R.id.nome);
        cognome =(EditText) rootView.findViewById(R.id.cognome);
        sesso =(TextView) rootView.findViewById(R.id.sesso);
        data =(TextView) rootView.findViewById(R.id.datanascita);
        luogo =(EditText) rootView.findViewById(R.id.luogonascita);
        indirizzo =(EditText) rootView.findViewById(R.id.indirizzo);
        civico =(EditText) rootView.findViewById(R.id.civico);
        cap =(EditText) rootView.findViewById(R.id.cap);
        provincia =(TextView) rootView.findViewById(R.id.provincia);
        citta =(EditText) rootView.findViewById(R.id.citta);
        nazione =(TextView) rootView.findViewById(R.id.nazione);
        cons1 = (CheckBox) rootView.findViewById(R.id.cons1check);
        cons2 = (CheckBox) rootView.findViewById(R.id.cons2check);
        cons3 = (CheckBox) rootView.findViewById(R.id.cons3check);

        // Edit mode pre-fills the form from the user map. The email comes from the state manager's
        // username and is greyed out and disabled, because it cannot be changed here.
        if (fromModifica) {
            email1.setText(stateManager.getUsername());
            email1.setEnabled(false);
            email1.setBackgroundColor(getResources().getColor(R.color.lightgrey_bg));
            // The same stored password fills both fields. The confirmation field stays visible,
            // though ValidateData compares the two only for new registrations.
            password1.setText(user.get("password"));
            password2.setText(user.get("password"));
            nome.setText(user.get("nome"));
            cognome.setText(user.get("cognome"));
            // Any sex code other than "M" is shown as the female label. The raw code is kept in
            // sessoValue so that it is sent back unchanged.
            sesso.setText(user.get("sesso").equals("M") ? getString(R.string.Maschio) : getString(R.string.Femmina));
            sessoValue = user.get("sesso");
            // datanascita is parsed as yyyyMMdd only when it has exactly 8 characters. For
            // example, "19851203" is shown as "03-12-1985" and gives mYear 1985, mMonth 11 and
            // mDay 3.
            if (!user.get("datanascita").equals("") && user.get("datanascita").length() == 8) {
                data.setText(user.get("datanascita").substring(6, 8) + "-" + user.get("datanascita").substring(4, 6) + "-" + user.get("datanascita").substring(0, 4));
                mYear = Integer.parseInt(user.get("datanascita").substring(0, 4));
                mMonth = Integer.parseInt(user.get("datanascita").substring(4, 6)) - 1;
                mDay = Integer.parseInt(user.get("datanascita").substring(6, 8));
            }
            else {
                // A missing or malformed stored date leaves the text empty and starts the picker
                // at today's date.
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
            }
            luogo.setText(user.get("luogonascita"));
            indirizzo.setText(user.get("indirizzo"));
            civico.setText(user.get("ncivico"));
            cap.setText(user.get("cap"));
            citta.setText(user.get("citta"));
            // Finds the stored province code in provinceValues and shows the label at the same
            // index of province. If no code matches, provinciaValue stays null, and ValidateData
            // blocks submission until a province is picked.
            String[] bases = getActivity().getResources().getStringArray(R.array.province);
            String[] values = getActivity().getResources().getStringArray(R.array.provinceValues);
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(user.get("provincia"))) {
                    provincia.setText(bases[i]);
                    provinciaValue = user.get("provincia");
                    break;
                }
            }
            // Does the same lookup for the nation, so an unknown code leaves nazioneValue null and
            // blocks submission in the same way.
            bases = getActivity().getResources().getStringArray(R.array.nazioni);
            values = getActivity().getResources().getStringArray(R.array.nazioniValues);
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(user.get("nazione"))) {
                    nazione.setText(bases[i]);
                    nazioneValue = user.get("nazione");
                    break;
                }
            }
        }
        else {
            // In a new registration the picker opens on today's date. The date field itself gets
            // text only after a pick, through onDateSet.
            final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
        }

        // Opens the date picker seeded with the current mYear/mMonth/mDay under the keys Year,
        // Month and Day. The chosen date comes back through onDateSet.
        data.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Bundle b  = new Bundle();
                b.putInt("Year", mYear);
                b.putInt("Month", mMonth);
                b.putInt("Day", mDay);
                // Passes this fragment as the listener so that the dialog can call onDateSet here.
                DialogFragment picker = new DatePickerDialogFragment(RegistratiFragment.this);
                picker.setArguments(b);
                picker.show(stateManager.getCurFragment().getChildFragmentManager(), "fragment_date_picker");
            }
        });

        sesso.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                // Lists the labels from the sesso array. The tapped index picks the label to show
                // and the code from sessoValues, so both arrays must keep the same order and
                // length.
                builder.setTitle(getString(R.string.ScegliSesso))
                        .setItems(R.array.sesso, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                Resources r = getResources();
                                String[] texts=r.getStringArray(R.array.sesso);
                                String[] values=r.getStringArray(R.array.sessoValues);
                                sesso.setText(texts[which]);
                                sessoValue=values[which];
                            }
                        }).create();

                builder.show();
            }
        });

        provincia.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(getString(R.string.ScegliProvincia))
                        .setItems(R.array.province, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                Resources r = getResources();
                                String[] texts=r.getStringArray(R.array.province);
                                String[] values=r.getStringArray(R.array.provinceValues);
                                // Label and code come from province and provinceValues at the same
                                // index, so both arrays must stay aligned.
                                provincia.setText(texts[which]);
                                provinciaValue=values[which];
                                // Choosing any province except the first entry also sets the
                                // nation to Italia with code "IT". The first entry is the only one
                                // that leaves the nation unchanged.
                                if (which > 0) {
                                    nazione.setText("Italia");
                                    nazioneValue = "IT";
                                }
                            }
                        }).create();

                builder.show();
            }
        });

        nazione.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(getString(R.string.ScegliNazione))
                        .setItems(R.array.nazioni, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                Resources r = getResources();
                                String[] bases=r.getStringArray(R.array.nazioni);
                                String[] values=r.getStringArray(R.array.nazioniValues);
                                // Choosing a nation other than "IT" resets the province to the
                                // first entry of the province arrays, unless provinciaValue
                                // already equals "00". Choosing "IT" leaves the province as it is.
                                if (!values[which].equals("IT")){
                                    if (!"00".equals(provinciaValue)){
                                        String[] ptexts=r.getStringArray(R.array.province);
                                        String[] pvalues=r.getStringArray(R.array.provinceValues);
                                        provincia.setText(ptexts[0]);
                                        provinciaValue=pvalues[0];
                                    }
                                }
                                nazione.setText(bases[which]);
                                nazioneValue=values[which];
                            }
                        }).create();

                builder.show();
            }
        });

        // Makes each consent text scroll on its own inside its fixed-height view.
        TextView cons1txt = (TextView) rootView.findViewById(R.id.consenso1txt);
        cons1txt.setMovementMethod(new ScrollingMovementMethod());
        TextView cons2txt = (TextView) rootView.findViewById(R.id.consenso2txt);
        cons2txt.setMovementMethod(new ScrollingMovementMethod());
        TextView cons3txt = (TextView) rootView.findViewById(R.id.consenso3txt);
        cons3txt.setMovementMethod(new ScrollingMovementMethod());

        // Edit mode hides the email confirmation and all consent views. The hidden checkboxes are
        // still read by registrazione, so their current checked state is sent.
        if (fromModifica) {
            email2.setVisibility(View.GONE);
            cons1.setVisibility(View.GONE);
            cons2.setVisibility(View.GONE);
            cons3.setVisibility(View.GONE);
            cons1txt.setVisibility(View.GONE);
            cons2txt.setVisibility(View.GONE);
            cons3txt.setVisibility(View.GONE);

        }

        // Any touch on the scroll view lets the parents of the consent texts intercept touches
        // again, so the page scrolls normally. Returning false lets the scroll view handle the
        // event as usual.
        scroll.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                cons1txt.getParent().requestDisallowInterceptTouchEvent(false);
                cons2txt.getParent().requestDisallowInterceptTouchEvent(false);
                cons3txt.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });




        // Touching a consent text tells its parent not to intercept the gesture, so the drag
        // scrolls the text instead of the page. Returning false keeps the normal touch handling.
        cons1txt.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                cons1txt.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        cons2txt.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                cons2txt.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        cons3txt.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                cons3txt.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Submits only when every check in ValidateData passes. ValidateData shows its own error
        // dialog, so nothing else happens on failure.
        Button registrati = (Button) rootView.findViewById(R.id.registratiBtn);
        registrati.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ValidateData())
                    registrazione();
            }
        });

        // Sends one screen-view hit named "/registrazione" each time the view is created.
        Tracker tracker = stateManager.getTracker();
        tracker.setScreenName("/registrazione");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Replaces the action bar content with the logo layout on a black background and hides the
        // title, the up arrow and the icon. It does nothing if the activity has no support action
        // bar.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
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
     * Builds one parameter list from the trimmed field texts and the picker codes, then posts it
     * as a new registration or as a profile update, depending on fromModifica. Each reply is
     * handled in its callback with dialogs that may navigate back.
     */
    private void registrazione() {



        // Unchecked boxes are sent as "0", not left out, so the server always gets both flags.
        String cons_indmer = cons2.isChecked() ? "1" : "0";
        String cons_procom = cons3.isChecked() ? "1" : "0";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // idcinema depends on Constants.SingleCinema: "0" when it is true, "180" otherwise.
        params.add(new BasicNameValuePair("idcinema", Constants.SingleCinema? "0":"180"));
        params.add(new BasicNameValuePair("nome", nome.getText().toString().trim()));
        params.add(new BasicNameValuePair("cognome", cognome.getText().toString().trim()));
        // The birth date is sent as the displayed text in dd-MM-yyyy form, not as the yyyyMMdd
        // form read from the user map.
        params.add(new BasicNameValuePair("data_nascita", data.getText().toString().trim()));
        params.add(new BasicNameValuePair("luogo_nascita", luogo.getText().toString().trim()));
        // These codes can be null if their picker was never used, but ValidateData rejects a null
        // province or nation before this point.
        params.add(new BasicNameValuePair("sesso", sessoValue));
        params.add(new BasicNameValuePair("indirizzo",indirizzo.getText().toString().trim()));
        params.add(new BasicNameValuePair("ncivico",civico.getText().toString().trim()));
        params.add(new BasicNameValuePair("cap",cap.getText().toString().trim()));
        params.add(new BasicNameValuePair("citta",citta.getText().toString().trim()));
        params.add(new BasicNameValuePair("provincia",provinciaValue));
        params.add(new BasicNameValuePair("nazione",nazioneValue));
        params.add(new BasicNameValuePair("email", email1.getText().toString().trim()));
        params.add(new BasicNameValuePair("pwd", password1.getText().toString().trim()));
        params.add(new BasicNameValuePair("cons_indmer", cons_indmer));
        params.add(new BasicNameValuePair("cons_procom", cons_procom));
        params.add(new BasicNameValuePair("canale", "209"));

        // Same parameters, different endpoint: didRegistrazione for a new account, didModifica for
        // an edit.
        if (!fromModifica) {

            APIRegistrazione api = new APIRegistrazione(getActivity(), new APIRegistrazione.APIRegistrazioneCallback() {
                @Override
                public void onAPIRegistrazioneOk(String esito) {
                    // The result code picks the reaction: "0", "1" and "10" each have their own
                    // path, and any other value gives the generic server error.
                    if (Constants.DEBUG) Log.d("RegistrazioneOk", esito);
                    if (esito.equalsIgnoreCase("0")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.RegMsg0))
                                .setCancelable(false)
                                .setTitle(getString(R.string.RegObj0))
                                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // After the dialog closes, the activation email is
                                        // requested without any message. On success that request
                                        // calls onBackPressed itself, so this handler does not
                                        // navigate.
                                        emailActivationRequestSilent();
                                        dialog.cancel();

                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else if (esito.equalsIgnoreCase("1")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.RegMsg1))
                                .setCancelable(false)
                                .setTitle(getString(R.string.RegObj1))
                                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // For result "1" the user leaves the form after tapping
                                        // OK, and no email is requested.
                                        getActivity().onBackPressed();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else if (esito.equalsIgnoreCase("10")) {
                        // Result "10" requests the activation email and shows its outcome in a
                        // dialog. Both of that dialog's branches navigate back.
                        emailActivationRequest();
                    }
                    else {
                        loadError();
                    }

                }

                @Override
                public void onAPIRegistrazioneError(String error) {
                    if (Constants.DEBUG) Log.d("APIRegistrazione", "Error: " + error);
                    // Checks that the fragment is still attached, then posts the error dialog to
                    // the UI thread so it runs there.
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
            api.didRegistrazione(params);
        }
        else {

            APIRegistrazioneUpdate api = new APIRegistrazioneUpdate(getActivity(), new APIRegistrazioneUpdate.APIRegistrazioneUpdateCallback() {
                @Override
                public void onAPIRegistrazioneUpdateOk(String esito) {
                    // Only "1" counts as a successful update, which closes the form. Any other
                    // value shows an error and leaves the form open for correction.
                    if (esito.equals("1")) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.RegMod))
                                .setCancelable(false)
                                .setTitle(getString(R.string.Conferma))
                                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        getActivity().onBackPressed();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                    else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.RegModError))
                                .setCancelable(false)
                                .setTitle(getString(R.string.Errore))
                                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                }

                @Override
                public void onAPIRegistrazioneUpdateError(String error) {
                    if (Constants.DEBUG) Log.d("APIRegistrazioneUpdate", "Error: " + error);
                    // Shows the generic server error on the UI thread, but only while the fragment
                    // is still attached.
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
            api.didModifica(params);
        }

    }

    /**
     * Asks the server to resend the activation mail for the trimmed email field and shows the
     * result in a dialog. Both outcomes go back on OK.
     */
    private void emailActivationRequest() {

        final String username = email1.getText().toString().trim();

        APIActivationEmail api = new APIActivationEmail(getActivity(), new APIActivationEmail.APIActivationEmailCallback() {
            @Override
            public void onAPIActivationEmailOk(String esito) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Success is detected by exact, case-sensitive equality with this server sentence.
                // Any other text is treated as a message to show.
                if (esito.equals("Email richiesta attivazione inviata correttamente")) {

                    builder.setMessage(getString(R.string.EmailAttivazione))
                            .setCancelable(false)
                            .setTitle(getString(R.string.Attenzione))
                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    getActivity().onBackPressed();

                                }
                            });
                }
                else {
                    // Any reply other than the success sentence is rendered as HTML, so the server
                    // can format the text it sends back.
                    builder.setMessage(Html.fromHtml(esito))
                            .setCancelable(false)
                            .setTitle(getString(R.string.Attenzione))
                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    getActivity().onBackPressed();

                                }
                            });

                }

                AlertDialog alert = builder.create();
                alert.show();

            }

            @Override
            public void onAPIActivationEmailError(String error) {
                if (Constants.DEBUG) Log.d("Login", "onAPIActivationEmailError");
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
        api.sendEmail(username);
    }
    /**
     * Same request as emailActivationRequest but without a result dialog. It navigates back on
     * success and shows the generic server error on failure.
     */
    private void emailActivationRequestSilent() {

        final String username = email1.getText().toString().trim();

        APIActivationEmail api = new APIActivationEmail(getActivity(), new APIActivationEmail.APIActivationEmailCallback() {
            @Override
            public void onAPIActivationEmailOk(String esito) {
                // The user may already have left the fragment before the reply arrives, so the
                // activity is checked for null first.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onAPIActivationEmailError(String error) {
                if (Constants.DEBUG) Log.d("Login", "onAPIActivationEmailError");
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
        api.sendEmail(username);
    }

    /**
     * Walks the view tree depth-first. It gives every view that is not an EditText a touch
     * listener that hides the keyboard, and recurses into every ViewGroup's children.
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            // Returning false lets the touched view still handle the event after the keyboard is
            // hidden.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyb();
                    return false;
                }
            });
        }
        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Recursion covers nested containers at any depth, and EditText fields inside them
            // keep their own touch handling.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Hides the soft keyboard using the window token of whichever view has focus. If nothing has
     * focus there is no token, so nothing is done.
     */
    private void hideKeyb() {

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focused = getActivity().getCurrentFocus();
        if (focused != null) {
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * Shows the generic server error with a single OK button that only closes the dialog, leaving
     * the form as it was.
     */
    private void loadError() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // shows the chosen date in the date field as dd-MM-yyyy
    private void updateData() {
        // Pads day and one-based month to two digits. For example, mDay 5 and mMonth 0 in 1990
        // give "05-01-1990".
        int okMonth = mMonth + 1;
        String giorno = mDay < 10 ? "0" + mDay : "" + mDay;
        String mese = okMonth < 10 ? "0" + okMonth : "" + okMonth;

        data.setText(new StringBuilder().append(giorno).append("-").append(mese).append("-").append(mYear));
    }

    /**
     * Checks the fields in a fixed order and returns false at the first failure, after showing one
     * error dialog. The OK button usually moves focus to the bad field, or scrolls to the top for
     * the picker-based fields. Returns true only when every check passes.
     */
    public Boolean ValidateData() {

        if (!fromModifica) {

            // Email format and confirmation are checked only for new registrations, because in
            // edit mode the email is disabled and the confirmation field is hidden.
            if (!EMAIL_ADDRESS_PATTERN.matcher(email1.getText().toString().trim()).matches()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.RegEmail))
                        .setCancelable(false)
                        .setTitle(getString(R.string.Errore))
                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                email1.requestFocus();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return false;
            } else if (!email1.getText().toString().trim().equalsIgnoreCase(email2.getText().toString().trim())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.RegEmail2))
                        .setCancelable(false)
                        .setTitle(getString(R.string.Errore))
                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                email1.requestFocus();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return false;
            }
        }
        // In both modes the trimmed password must be 2 to 16 characters long. For example, "a"
        // fails and "ab" passes.
        if (password1.getText().toString().trim().length() < 2 || password1.getText().toString().trim().length() > 16) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegPass))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            password1.requestFocus();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        else if (!fromModifica && !password1.getText().toString().trim().equals(password2.getText().toString().trim())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegPass2))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            password1.requestFocus();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        else if (nome.getText().toString().trim().length() < 1 || nome.getText().toString().trim().length() > 50) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegNome))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            nome.requestFocus();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        else if (cognome.getText().toString().trim().length() < 1 || cognome.getText().toString().trim().length() > 50) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegCognome))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            cognome.requestFocus();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        else if (sesso.getText().toString().trim().length() < 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegSesso))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            sesso.requestFocus();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        else if (data.getText().toString().trim().length() < 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegData))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            scroll.scrollTo(0, 0);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        else if (luogo.getText().toString().trim().length() < 1 || luogo.getText().toString().trim().length() > 100) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegLuogo))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            luogo.requestFocus();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        else if (indirizzo.getText().toString().trim().length() < 1 || indirizzo.getText().toString().trim().length() > 100) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegIndirizzo))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            indirizzo.requestFocus();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        else if (civico.getText().toString().trim().length() < 1 || civico.getText().toString().trim().length() > 20) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegCivico))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            civico.requestFocus();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        else if (cap.getText().toString().trim().length() < 1 || cap.getText().toString().trim().length() > 20) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegCap))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            cap.requestFocus();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        else if (provinciaValue == null || provinciaValue.trim().length() < 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegProvincia))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            scroll.scrollTo(0, 0);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        else if (citta.getText().toString().trim().length() < 1 || citta.getText().toString().trim().length() > 100) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegCitta))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            citta.requestFocus();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        else if (nazioneValue == null || nazioneValue.trim().length() < 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegNazione))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            scroll.scrollTo(0, 0);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        else if (!fromModifica && !cons1.isChecked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegCons1))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        return true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;
        updateData();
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
     * Only the superclass state is saved. sessoValue, provinciaValue, nazioneValue and the date
     * parts are not written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }

  }
