/*
 * Runs the checkout screen for a cinema booking. It shows the film, cinema, showtime, price and
 * selected seat ids taken from the shared state manager, lets the user apply a promo coupon, and
 * collects card details. On creation it locks the seats, and the coupon too when a promo is
 * present, under one random session id. Buying then chains calls: get an order id, charge the card
 * (skipped when the promo total is zero), record the purchase, confirm the coupon, then move to
 * the bookings tab. The flags blocked, blockedTicketo, first, paymentOk and backpressed are shared
 * by the async callbacks and decide whether to lock again, pay directly, or unlock before leaving.
 */
package com.gardalio.webtic2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.SeatMap;
import com.gardalio.helper.api.APICheckOutCartTicketo;
import com.gardalio.helper.api.APIConfirmCouponTicketo;
import com.gardalio.helper.api.APIExecutePayment;
import com.gardalio.helper.api.APIGetCardEnabled;
import com.gardalio.helper.api.APIGetIdOrdine;
import com.gardalio.helper.api.APILockCouponTicketo;
import com.gardalio.helper.api.APISetAcquistoPostiTkt;
import com.gardalio.helper.api.APISetBloccoPosti;
import com.gardalio.helper.api.APISetSbloccoPosti;
import com.gardalio.helper.api.APIUnlockCouponTicketo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.suru.myp.MonthYearPicker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Most server callbacks are posted back to the UI thread through getActivity().runOnUiThread, and
 * only when the fragment is still attached to an activity.
 */
public class AcquistaFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

	private View							rootView;
	/**
	 * App-wide state: current film, cinema, event, selected seats, full and promo price, promo
	 * response, user name and analytics tracker. It is read from the application context in
	 * onCreateView.
	 */
	private MyStateManager					stateManager;

	private Button 							ticketo_btn;
	private TextView 						ticketo_txt;
	private TextView						type;
	private EditText						number;
	private EditText						titolare;
	private EditText						cvv;
	private TextView 						expire;
	/**
	 * Disabled while a payment attempt is running, and enabled again only when getting the order
	 * id or charging the card fails.
	 */
	private Button 							acquista;
	/**
	 * Kept in a field so the dialog's OK callback can read the month and year the user picked.
	 */
	private MonthYearPicker 				myp;
	private boolean 						loaded = false;
	private ActionBar 						actionBar;
	/**
	 * True once the server accepted the seat lock. It is cleared on a lock error or on a
	 * successful unlock. While it is true and paymentOk is false, leaving the screen first
	 * releases the seats.
	 */
	private boolean 						blocked = false;
	/**
	 * True only for the automatic lock made at creation, so that its success does not start a
	 * payment. sendBtn sets it to false, so a lock made from the buy button goes straight on to
	 * payment.
	 */
	private boolean 						first = false;
	/**
	 * Set when the card charge succeeds. From then on, going back just pops the screen and no
	 * longer releases the seats.
	 */
	private boolean 						paymentOk = false;
	/**
	 * Asks the unlock callbacks to pop this fragment once the seat unlock finishes, whether it
	 * succeeded or failed. It is reset before popping, so the pop happens only once.
	 */
	private boolean							backpressed = false;
	/**
	 * IdCarta of the chosen card circuit. While it is null, sendBtn refuses to pay.
	 */
	private String							ccType = null;
	/**
	 * Random UUID made by the first lock and reused by every later lock, unlock, coupon lock or
	 * unlock and by the purchase's sSessionId, so the server can tie them together.
	 */
	private String							session = null;
	/**
	 * Order id from APIGetIdOrdine. It is reused by the payment, the purchase record, the
	 * analytics hits and the purchase error message.
	 */
	private String							idordine = null;
	/**
	 * Enabled card circuits, each a map with Nome and IdCarta. It is fetched after the first
	 * successful seat lock and only while it is still empty. The circuit picker does nothing until
	 * it is loaded.
	 */
	private ArrayList<HashMap<String, String>> cardlist = null;
	private TextView						prezzo_value;
	/**
	 * True while the promo coupon is locked for this session. A lock with a promo present locks
	 * the coupon first only when this is false.
	 */
	private boolean							blockedTicketo;
	private LinearLayout					ticketoview;
	private TextView						title;
	/**
	 * Two fixed decimals for prices. The screen then swaps the dot for a comma and adds the euro
	 * sign, so 12.5 is shown as "12,50 €".
	 */
	private DecimalFormat				 	nf = new DecimalFormat("0.00");

	/**
	 * Fills the summary, wires the coupon, circuit, expiry and buy controls, installs back
	 * handling, and finally starts the automatic seat lock.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Lets this fragment take part in the options menu, which onOptionsItemSelected uses for
		// the Up arrow.
		setHasOptionsMenu(true);
		getActivity().invalidateOptionsMenu();
		rootView = inflater.inflate(R.layout.fragment_acquista, container, false);

		((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		// The checkout layout is locked to portrait.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

		TextView titolo_label = (TextView)rootView.findViewById(R.id.titolo_label);
		// Each label keeps its text from the layout and gets a colon added.
		titolo_label.setText(titolo_label.getText() + ":");
		TextView titolo_value = (TextView)rootView.findViewById(R.id.titolo_value);
		titolo_value.setText(((String)this.stateManager.getCurFilm().get("TitoloFilm")).toUpperCase());
		TextView cinema_label = (TextView)rootView.findViewById(R.id.cinema_label);
		cinema_label.setText(cinema_label.getText() + ":");
		TextView cinema_value = (TextView)rootView.findViewById(R.id.cinema_value);
		cinema_value.setText(((String)this.stateManager.getCurCinema().get("cinema")).toUpperCase());
		TextView data_label = (TextView)rootView.findViewById(R.id.data_label);
		data_label.setText(data_label.getText() + ":");
		TextView data_value = (TextView)rootView.findViewById(R.id.data_value);
		// Date and start time of the chosen showing, joined by " - ".
		data_value.setText((String)this.stateManager.getCurEvento().get("sDataSolare") + " - " + (String)this.stateManager.getCurEvento().get("sOraInizio"));
		TextView prezzo_label = (TextView)rootView.findViewById(R.id.prezzo_label);
		prezzo_label.setText(prezzo_label.getText() + ":");
		prezzo_value = (TextView)rootView.findViewById(R.id.prezzo_value);
		// The full price is shown first; applying a coupon later replaces it with the promo price.
		prezzo_value.setText(nf.format(this.stateManager.getCurPrezzo()).replace(".", ",") + " €");

		TextView posti_label = (TextView)rootView.findViewById(R.id.posti_label);
		posti_label.setText(posti_label.getText() + ":");
		TextView posti_value = (TextView)rootView.findViewById(R.id.posti_value);
		// Seat ids are joined with " - " and no trailing separator: seats A1, A2 and A3 give "A1 -
		// A2 - A3", and an empty selection gives an empty text.
		ArrayList<SeatMap> selected = this.stateManager.getCurPosti();
		String lista = "";
		for(int i = 0; i < selected.size(); i++) {
			lista+=selected.get(i).getPosto().get("idposto");
			if(i<selected.size()-1)
				lista+=" - ";
		}
		posti_value.setText(lista);

		// Walks the whole scroll view so that a tap on anything but a text field hides the
		// keyboard.
		setupUI(rootView.findViewById(R.id.scrollview));
		
		ticketoview = (LinearLayout) rootView.findViewById(R.id.acquista_ticketo);
		// The coupon section is shown only when the build has Constants.HaveTicketo set.
		if(Constants.HaveTicketo) {			
			ticketoview.setVisibility(View.VISIBLE);
		} else {
			ticketoview.setVisibility(View.GONE);
		}
	
		ticketo_txt = (TextView)rootView.findViewById(R.id.promocode_txt);
		ticketo_btn = (Button)rootView.findViewById(R.id.promocode_btn);
		// The button's current text picks the action: Verifica checks the typed code, and Cancel
		// removes an applied coupon.
		ticketo_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty code only shows an error and puts focus back on the field; no server
				// call is made.
				if(ticketo_txt.getText().length()==0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getString(R.string.InsPrezzoPromozionale))
					.setCancelable(false)
					.setTitle(getString(R.string.Errore))
					.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
                        	ticketo_txt.requestFocus();					
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
                	ticketo_txt.requestFocus();					
				} else if(ticketo_txt.getText().length()>0 && ticketo_btn.getText().toString().equals(getString(R.string.Verifica))){

					// Sends the code to the cart check-out service; the result tells which seats
					// the coupon covers and what each one costs.
					APICheckOutCartTicketo apic = new APICheckOutCartTicketo(getActivity(), new APICheckOutCartTicketo.APICheckOutCartTicketoCallback() {						
						@Override
						public void onAPICheckOutCartTicketoOk(final HashMap<String, Object> esito) {
							if(getActivity()!=null) getActivity().runOnUiThread(new Runnable() {						
								@SuppressWarnings("unchecked")
								@Override
								public void run() {									

									// The whole response is stored as the promo. Each selected
									// seat is matched to the BagItems whose SeatId equals its
									// idposto, gets that item's Ticketo map, and adds its
									// CustomerCharge to the promo total. Example: two matched
									// seats charging 5.0 and 3.5 give a promo price of 8.5, shown
									// as "8,50 €". A seat with no matching item adds nothing.
									stateManager.setPromo(esito);
									float promo = 0;
									List<HashMap<String, Object>> bags = (List<HashMap<String, Object>>) esito.get("BagItems");
									for(int i = 0; i<stateManager.getCurPosti().size(); i++) {
										
										SeatMap posto = stateManager.getCurPosti().get(i);
										for(int e = 0; e<bags.size(); e++) {
											if(posto.getPosto().get("idposto").equals(bags.get(e).get("SeatId"))) {
												posto.setTicketo((HashMap<String, Object>) bags.get(e).get("Ticketo"));
												promo += Float.parseFloat(posto.getTicketo().get("CustomerCharge").toString());
											}
										}
										
									}
									stateManager.setCurPrezzoPromo(promo);
									
									// Once a coupon is applied the field is frozen and the button
									// turns into a red Cancel, until the user removes the coupon.
									ticketo_txt.setEnabled(false);
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ticketo_txt.setBackground(getResources().getDrawable(R.drawable.edittext_bg_disabled));
									ticketo_btn.setText(getString(R.string.Cancel));
									ticketo_btn.setBackgroundColor(getResources().getColor(R.color.red_color));
									prezzo_value.setText(nf.format(stateManager.getCurPrezzoPromo()).replace(".", ",") + " €");
									
								}});
						}						
						@Override
						public void onAPICheckOutCartTicketoError(final String error) {
							if(getActivity()!=null) getActivity().runOnUiThread(new Runnable() {								
								@Override
								public void run() {									

									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setMessage(error)
									.setCancelable(false)
									.setTitle(getString(R.string.Errore))
									.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											ticketo_txt.requestFocus();
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
									
								}});
						}
					});
					apic.getTicketo(ticketo_txt.getText().toString());

				} else if(ticketo_txt.getText().length()>0 && ticketo_btn.getText().toString().equals(getString(R.string.Cancel))){
					
				    // Resets the field and button to the unapplied state before clearing the
				    // coupon data below.
				    ticketo_txt.setText("");
				    ticketo_txt.setEnabled(true);
				    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ticketo_txt.setBackground(getResources().getDrawable(R.drawable.edittext_bg_disabled));
				    ticketo_btn.setText(getString(R.string.Verifica));
					ticketo_btn.setBackgroundColor(getResources().getColor(R.color.PrimaryTextColor));
															
					// Removing the coupon clears it from shared state and from every selected
					// seat, then shows the full price again. A coupon already locked with the
					// seats is unlocked first, while the promo still describes it.
					if(blockedTicketo) {
						new APIUnlockCouponTicketo(getActivity(), null).unlockCoupon(session);
						blockedTicketo = false;
					}
					stateManager.setPromo(null);
					stateManager.setCurPrezzoPromo(0);
					for(int i = 0; i<stateManager.getCurPosti().size(); i++) {
						
						SeatMap posto = stateManager.getCurPosti().get(i);
						posto.setTicketo(null);
										
					}
					prezzo_value.setText(nf.format(stateManager.getCurPrezzo()).replace(".", ",") + " €");
					
				}
			}});

		// When a promo survives from earlier in the flow, its CouponId is shown as already
		// applied, with the field frozen and the button set to Cancel.
		if(stateManager.getPromo() != null) {

			if(stateManager.getPromo().get("CouponId") != null) {
				
				ticketo_txt.setText(stateManager.getPromo().get("CouponId").toString());
				ticketo_txt.setEnabled(false);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ticketo_txt.setBackground(getResources().getDrawable(R.drawable.edittext_bg_disabled));
				ticketo_btn.setText(getString(R.string.Cancel));
				ticketo_btn.setBackgroundColor(getResources().getColor(R.color.red_color));
								
			}
			
		} else if(Constants.DEBUG) {
			
			// Debug builds with no promo in state prefill the coupon field with a fixed code.
			ticketo_txt.setText("ACEBBB2160EAFCD0");
			
		}	
		
		type = (TextView)rootView.findViewById(R.id.type);
		// Lists the enabled circuits by Nome. The tapped index selects the matching IdCarta as
		// ccType and shows its name.
		type.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(cardlist!=null && cardlist.size()>0) {

					List<String> nomi2 = new ArrayList<String>();
					for(int i = 0; i<cardlist.size(); i++) {
						nomi2.add(cardlist.get(i).get("Nome"));
					}
					String[] nomi = new String[nomi2.size()];
					final String[] nomi3 = nomi2.toArray(nomi);

					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder.setTitle(getString(R.string.ScegliCircuito))
					.setItems(nomi3, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							getResources();							
							// Both lists are rebuilt in cardlist order, so the index `which` from
							// the dialog lines up with the same entry's IdCarta.
							List<String> nomi2 = new ArrayList<String>();
							List<String> idcarta = new ArrayList<String>();
							for(int i = 0; i<cardlist.size(); i++) {
								nomi2.add(cardlist.get(i).get("Nome"));
								idcarta.add(cardlist.get(i).get("IdCarta"));
							}
							ccType = idcarta.get(which);
							type.setText(nomi2.get(which));
							
						}
					});
					AlertDialog alert = builder.create();
					builder.show();

				}

			}});

		number = (EditText)rootView.findViewById(R.id.numero);
		titolare = (EditText)rootView.findViewById(R.id.titolare);
		expire = (TextView)rootView.findViewById(R.id.expire);
		// Opens a month and year picker. The month is zero-padded, so month 3 with a four-digit
		// year gives "03 " followed by the year: seven characters, which is the length sendBtn
		// requires and the format executePayment splits on the space.
		expire.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				myp = new MonthYearPicker(getActivity());

				myp.build(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String month = "";
						if(myp.getSelectedMonth()<10) month = "0"+myp.getSelectedMonth();
						else month = ""+myp.getSelectedMonth();
						expire.setText(month + " " + myp.getSelectedYear());
					}
				}, null);
				myp.show();

			}
		});

		cvv = (EditText)rootView.findViewById(R.id.cvv2);
		acquista = (Button)rootView.findViewById(R.id.acquista);
		// All checks and the lock-then-pay chain are in sendBtn.
		acquista.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {

				sendBtn();

			}
		});

		/* TO ENABLE BACK PRESS ON ROOTVIEW */
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener( new OnKeyListener() {

			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event ) {
				if( keyCode == KeyEvent.KEYCODE_BACK ) {
					// One press sends a key down and a key up; only the key up acts.
					if(event.getAction() != KeyEvent.ACTION_UP) return true;
					// With seats locked and no payment made, the seats are unlocked first and the
					// unlock callbacks pop the screen. Otherwise the screen is popped at once.
					if(blocked && !paymentOk) {
						backpressed = true;
						sbloccoPosti();
					} else stateManager.getCurFragment().popFragment();
					return true;
				}

				return false;
			}
		} );	

		/* BLOCCO PRIMA DI TUTTO */
		paymentOk = false;
		blocked = false;
		first = true;
		bloccaPosti();

		/* ANALYTICS */
		Tracker t = stateManager.getTracker();
		t.setScreenName("/acquista/"+stateManager.getCurFilm().get("TitoloFilm"));
		t.send(new HitBuilders.AppViewBuilder().build());
		
		return rootView;
	}
	
	/**
	 * Sets the action bar to an Up arrow, a custom title view showing the Acquista text, a fixed
	 * background colour and a transparent icon. All of it is skipped when the activity has no
	 * support action bar.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	
		actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if(actionBar != null) {
			
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_title);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#11476d")));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			((TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle)).setText(getString(R.string.Acquista));
						
		}
		
	}
	
	/**
	 * Checks the card form, then either locks again or pays directly.
	 */
	private void sendBtn() {
		
		// Requires a chosen circuit, a card number of at least 16 characters, an expiry of at
		// least 7 characters (the "MM YYYY" form) and a CVV of at least 3 characters. Any miss
		// shows one generic missing-data dialog.
		if(ccType==null ||
				number.getText() == null || number.getText().length()<16 ||
				titolare.getText() == null ||
				expire.getText().length()<7 ||
				cvv.getText() == null || cvv.getText().length()<3) {

			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.ErrorCCMissing))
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

			// One payment at a time: the button comes back only when a payment attempt fails.
			acquista.setEnabled(false);
			// Locks again when the seats are not locked, for example after a failed lock or an
			// unlock that followed a failed payment, or when a coupon was applied after the first
			// lock and is not locked yet. With first set to false, a successful lock goes on to
			// sendPayment; otherwise payment starts at once.
			if(!blocked || (stateManager.getPromo() != null && !blockedTicketo)) {
				first = false;
				bloccaPosti();
			} else {
				sendPayment();
			}

		}
		
	}

	/**
	 * Makes the session id once, then locks the coupon before the seats when a promo is present
	 * and its coupon is not locked yet; otherwise it locks only the seats. A successful seat lock
	 * sets blocked, loads the card list if it is empty, and pays unless this is the first,
	 * automatic lock.
	 */
	private void bloccaPosti() {

		if(session == null) session = UUID.randomUUID().toString();
		
		if(stateManager.getPromo() != null && !blockedTicketo) {
		
			APILockCouponTicketo apilc = new APILockCouponTicketo(getActivity(), new APILockCouponTicketo.APILockCouponTicketoCallback() {
	
				@Override
				public void onAPILockCouponTicketoOk(final HashMap<String, Object> esito) {
	
					if(getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
	
							blockedTicketo  = true;
	
							// The seat lock is sent only after the coupon lock succeeded, so the
							// seats are never held for a coupon the server refused.
							APISetBloccoPosti api = new APISetBloccoPosti(getActivity(), new APISetBloccoPosti.APISetBloccoPostiCallback() {
								
								@Override
								public void onAPISetBloccoPostiOk(final String esito) {
	
									if(getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
	
										public void run() {
	
											blocked = true;
											if(cardlist==null || cardlist.size()==0) getCardEnabled();
											if(!first) sendPayment();
	
										}});
	
								}							
	
								@Override
								public void onAPISetBloccoPostiError(final String error) {
	
									if(getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
	
										public void run() {
	
											Log.d("BLOCCO", error);
											// A failed seat lock clears blocked and shows a dialog
											// that leaves the screen.
											blocked = false;
											bloccoPostiError();
	
										}});
	
								}});
	
							api.bloccoPosti(session);
	
						}});
	
				}
	
				@Override
				public void onAPILockCouponTicketoError(final String error) {
	
					if(getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
	
							blockedTicketo = false;
							
							// A coupon lock error with a message shows that message, then unlocks
							// and pops. With an empty message it unlocks at once and shows the
							// generic server error, which also pops. blockedTicketo is already
							// false here, so sbloccoPosti takes its seats-only branch.
							if(error != null && !error.equals("")) {
	
								android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(error)
								.setCancelable(false)
								.setTitle(getString(R.string.Errore))
								.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										backpressed = true;
										sbloccoPosti();
										
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
								
							} else {
								
								sbloccoPosti();
								loadError(true);
								
							}
	
	
						}});
	
				}});
	
			apilc.lockCoupon(session);
			
		} else {
			
			APISetBloccoPosti api = new APISetBloccoPosti(getActivity(), new APISetBloccoPosti.APISetBloccoPostiCallback() {

				@Override
				public void onAPISetBloccoPostiOk(final String esito) {

					if(getActivity()!=null) getActivity().runOnUiThread(new Runnable() {

						public void run() {

							blocked = true;
							if(cardlist==null || cardlist.size()==0) getCardEnabled();
							if(!first) sendPayment();

						}});

				}							

				@Override
				public void onAPISetBloccoPostiError(final String error) {

					if(getActivity()!=null) getActivity().runOnUiThread(new Runnable() {

						public void run() {

							Log.d("BLOCCO", error);
							blocked = false;
							bloccoPostiError();

						}});

				}});

			api.bloccoPosti(session);
			
		}

	}

	/**
	 * Reverses bloccaPosti. When a coupon is locked it unlocks the coupon first, and then the
	 * seats whatever the coupon result was; blockedTicketo is cleared either way. Only a
	 * successful seat unlock clears blocked, while both seat results pop the screen if a back
	 * press asked for it.
	 */
	private void sbloccoPosti() {

		if(stateManager.getPromo() != null && blockedTicketo) {
			
			APIUnlockCouponTicketo apiut = new APIUnlockCouponTicketo(getActivity(), new APIUnlockCouponTicketo.APIUnlockCouponTicketoCallback() {
	
				@Override
				public void onAPIUnlockCouponTicketoOk(final HashMap<String, Object> esito) {
	
					if(getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
	
							blockedTicketo = false;
	
							APISetSbloccoPosti api = new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {
	
								@Override
								public void onAPISetSbloccoPostiOk(final String esito) {
	
									blocked = false;
									if(backpressed) {
										backpressed = false;
										stateManager.getCurFragment().popFragment();							
									}
	
								}
	
								@Override
								public void onAPISetSbloccoPostiError(final String error) {
	
									if(backpressed) {
										backpressed = false;
										stateManager.getCurFragment().popFragment();							
									}
	
								}});
	
							api.sbloccoPosti(session);
	
						}});
	
				}
	
				@Override
				public void onAPIUnlockCouponTicketoError(final String error) {
	
					if(getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
	
							blockedTicketo = false;
	
							APISetSbloccoPosti api = new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {
	
								@Override
								public void onAPISetSbloccoPostiOk(final String esito) {
	
									blocked = false;
									if(backpressed) {
										backpressed = false;
										stateManager.getCurFragment().popFragment();							
									}
	
								}
	
								@Override
								public void onAPISetSbloccoPostiError(final String error) {
	
									if(backpressed) {
										backpressed = false;
										stateManager.getCurFragment().popFragment();							
									}
	
								}});
	
							api.sbloccoPosti(session);
	
						}});
	
				}});
	
			apiut.unlockCoupon(session);
			
		} else {
			
			// Seats-only unlock, used when no promo is set or its coupon was never locked.
			APISetSbloccoPosti api = new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {

				@Override
				public void onAPISetSbloccoPostiOk(final String esito) {

					blocked = false;
					if(backpressed) {
						backpressed = false;
						stateManager.getCurFragment().popFragment();							
					}

				}

				@Override
				public void onAPISetSbloccoPostiError(final String error) {

					if(backpressed) {
						backpressed = false;
						stateManager.getCurFragment().popFragment();							
					}

				}});

			api.sbloccoPosti(session);			
			
		}

	}

	/**
	 * Fetches the enabled card circuits into cardlist. A failure shows the server error and leaves
	 * the screen, since payment needs a circuit.
	 */
	private void getCardEnabled() {

		APIGetCardEnabled api = new APIGetCardEnabled(getActivity(), new APIGetCardEnabled.APIGetCardEnabledCallback() {

			@Override
			public void onAPIGetCardEnabledOk(final ArrayList<HashMap<String, String>> array) {

				if(getActivity()!=null) getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						cardlist = array;

					}});

			}

			@Override
			public void onAPIGetCardEnabledError(final String error) {

				if(getActivity()!=null) getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						loadError(true);

					}});

			}});

		// Asynchronous; the type picker stays empty until the success callback stores the list.
		api.getFullData();

	}

	/**
	 * First step of the payment: the server gives an order id, which every later step uses.
	 */
	private void sendPayment() {

		APIGetIdOrdine api = new APIGetIdOrdine(getActivity(), new APIGetIdOrdine.APIGetIdOrdineCallback() {

			@Override
			public void onAPIGetIdOrdineOk(final String esito) {

				idordine = esito;
				// A promo price of 0 is settled without a card payment (see acquistaPosti).
				if(stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0)
					acquistaPosti(null);
				else
					executePayment();

			}

			// On failure the buy button is enabled again and the seats are released, but the
			// screen stays open, so the user can retry and sendBtn will lock again.
			@Override
			public void onAPIGetIdOrdineError(final String error) {

				acquista.setEnabled(true);
				sbloccoPosti();
				loadError(false);

			}});

		api.getIdOrdine();

	}

	/**
	 * Sends the card data, the order id and the amount in cents for the cinema.
	 */
	private void executePayment() {

		// The expiry text "MM YYYY" splits into month and year; the year becomes two digits
		// through substring(2).
		String[] tmp = expire.getText().toString().split(" ");

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("idcinema",(String)stateManager.getCurCinema().get("id_cinema")));
		params.add(new BasicNameValuePair("idOrdine",idordine));
		DecimalFormat nf = new DecimalFormat("0.00");
		// Uses the promo price when a promo is set and the full price otherwise. It formats to two
		// decimals and strips both separators to get cents: 12.5 becomes "12.50" and then "1250",
		// and a locale that prints "12,50" gives the same result.
		String amount = nf.format(stateManager.getPromo() != null ? stateManager.getCurPrezzoPromo() : stateManager.getCurPrezzo()).replace(",", "").replace(".", "");							
		params.add(new BasicNameValuePair("amount",amount));
		params.add(new BasicNameValuePair("CC_PAN",number.getText().toString().trim()));
		params.add(new BasicNameValuePair("CC_TITOLARE",titolare.getText().toString().trim()));
		params.add(new BasicNameValuePair("CC_CVV2",cvv.getText().toString().trim()));
		params.add(new BasicNameValuePair("CC_MESE",tmp[0]));
		params.add(new BasicNameValuePair("CC_ANNO",tmp[1].substring(2)));
		params.add(new BasicNameValuePair("CC_TYPE",ccType));
		params.add(new BasicNameValuePair("CC_EMAIL",stateManager.getUsername()));

		APIExecutePayment api = new APIExecutePayment(getActivity(), new APIExecutePayment.APIExecutePaymentCallback() {

			@Override
			public void onAPIExecutePaymentOk(final HashMap<String, String> payment) {

				// Set before recording the purchase, so a back press after a successful charge no
				// longer releases the seats.
				paymentOk = true;
				acquistaPosti(payment);

			}

			@Override
			public void onAPIExecutePaymentError(final String error) {

				// On a refused charge the button is enabled again and locked seats are released. A
				// retry from sendBtn then starts with a new lock.
				acquista.setEnabled(true);
				if(blocked) sbloccoPosti();		

				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.PaymentCCError))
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
		});

		api.executePayment(params);

	}

	/**
	 * Records the purchase of the locked seats with the server and then reports it to analytics.
	 * payment is null only on the zero-price promo path.
	 */
	private void acquistaPosti(final HashMap<String, String> payment) {

		List<NameValuePair> params2 = new ArrayList<NameValuePair>();		
		params2.add(new BasicNameValuePair("idcinema",(String)stateManager.getCurCinema().get("id_cinema")));
		params2.add(new BasicNameValuePair("iCodEvento",(String)stateManager.getCurEvento().get("iCodEvento")));
		params2.add(new BasicNameValuePair("sSessionId",session));
		params2.add(new BasicNameValuePair("iCodSistema","11"));
		// A zero-price promo uses the order id as the transaction and "TICKETO" plus the CouponId
		// as the card code. A card payment uses the IdTrans and PanMD5 returned by the payment
		// service.
		if(stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0) {
			params2.add(new BasicNameValuePair("idTrans",idordine));
			params2.add(new BasicNameValuePair("sCodCC","TICKETO" + stateManager.getPromo().get("CouponId").toString()));
		} else if(payment != null) {
			params2.add(new BasicNameValuePair("idTrans",payment.get("IdTrans")));
			params2.add(new BasicNameValuePair("sCodCC",payment.get("PanMD5")));
		}
		params2.add(new BasicNameValuePair("idOrdine",idordine));
		params2.add(new BasicNameValuePair("sNominativo",titolare.getText().toString().trim()));
		params2.add(new BasicNameValuePair("sEmail",stateManager.getUsername()));
		params2.add(new BasicNameValuePair("trackid","11"));
		params2.add(new BasicNameValuePair("web_box","00"));
		params2.add(new BasicNameValuePair("web_operator","00"));

		// Builds "idposto[idbiglietto];" for each seat and cuts the last semicolon, so seats A1
		// with ticket 3 and A2 with ticket 5 give "A1[3];A2[5]". It expects at least one selected
		// seat.
		String elencoposti = "";
		for(int j = 0; j<stateManager.getCurPosti().size(); j++) {

			SeatMap posto = stateManager.getCurPosti().get(j);									
			elencoposti += ((String)posto.getPosto().get("idposto"))+"["+posto.idbiglietto+"];";

		}
		elencoposti =  elencoposti.substring(0, elencoposti.length()-1);
		params2.add(new BasicNameValuePair("elencoPosti",elencoposti));
		
		APISetAcquistoPostiTkt api = new APISetAcquistoPostiTkt(getActivity(), new APISetAcquistoPostiTkt.APISetAcquistoPostiTktCallback() {

			@Override
			public void onAPISetAcquistoPostiTktOk(final HashMap<String, Object> response) {
				
				if(getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// The revenue reported is the price actually paid: the promo price when a
						// promo is set.
						float rev = stateManager.getCurPrezzo();
						if(stateManager.getPromo() != null) rev = stateManager.getCurPrezzoPromo();
						
						/** ANALYTICS E-COMMERCE **/
						Tracker t = stateManager.getTracker();
						t.send(new HitBuilders.TransactionBuilder()
						.setTransactionId(idordine)
						.setAffiliation("cartadicredito")
						.setRevenue(rev)
						.setTax(0)
						.setShipping(0)
						.setCurrencyCode("EUR")
						.build());

						// Groups the sold seats by ticket type for analytics. Two seats of one
						// type and one of another give two entries, with quantities 2 and 1. The
						// price of each entry comes from the first seat of that type.
						ArrayList<HashMap<String, String>> ana = new ArrayList<HashMap<String, String>>();

						for(int i = 0; i<stateManager.getCurPosti().size(); i++) {

							final SeatMap tmp = stateManager.getCurPosti().get(i);
							// Copies each seat's sale id from iListVendite by matching idPosto to
							// the seat's idposto; a seat with no match keeps its previous idVend.
							if(response.get("iListVendite")!=null) {
								@SuppressWarnings("unchecked")
								List<HashMap<String, String>> vendite = (List<HashMap<String, String>>) response.get("iListVendite");
								for(int v = 0; v<vendite.size(); v++) {
									if(vendite.get(v).get("idPosto") != null && vendite.get(v).get("idPosto").equals(tmp.getPosto().get("idposto"))) {
										tmp.idVend = Integer.parseInt(vendite.get(v).get("idVend"));
										break;
									}
								}
							}

							boolean found = false;
							int foundidx = 0;
							for(int e = 0; e<ana.size(); e++) {

								if(ana.get(e).get("biglietto").equals(tmp.getTariffa().get("biglietto"))) {
									foundidx = e;
									found = true;
									break;
								} 

							}

							if(found) {

								HashMap<String, String> dict = ana.get(foundidx);
								dict.put("quantita", String.valueOf(Integer.parseInt(dict.get("quantita")) + 1));

							} else {

								HashMap<String, String> dict = new HashMap<String, String>();
								dict.put("quantita", "1");
								dict.put("biglietto", tmp.getTariffa().get("biglietto"));
								// The price is stored with a dot so that Double.parseDouble can
								// read it back for the item hit.
								dict.put("prezzo", String.valueOf(tmp.price).replace(",", "."));
								ana.add(dict);
							}

						}

						// One item hit per ticket type, linked to the transaction by the order id.
						for(int i = 0; i<ana.size(); i++) {

							HashMap<String, String> tmp = ana.get(i);

							t.send(new HitBuilders.ItemBuilder()
							.setTransactionId(idordine)
							.setName(stateManager.getCurFilm().get("TitoloFilm").toString())
							.setSku(stateManager.getCurCinema().get("cinema"))
							.setCategory(tmp.get("biglietto"))
							.setPrice(Double.parseDouble(tmp.get("prezzo")))
							.setQuantity(Integer.parseInt(tmp.get("quantita")))
							.setCurrencyCode("EUR")
							.build());

						}

						
						// With a promo, the coupon is confirmed after the purchase. Both the
						// success and the error callback show the same success dialog, because the
						// seats are already bought.
						if(stateManager.getPromo() != null) {
							
							APIConfirmCouponTicketo apicc = new APIConfirmCouponTicketo(getActivity(), new APIConfirmCouponTicketo.APIConfirmCouponTicketoCallback() {
								
								@Override
								public void onAPIConfirmCouponTicketoOk(final HashMap<String, Object> esito) {
									
									if(getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											
											android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
											builder.setMessage(getString(R.string.PaymentOk))
											.setCancelable(false)
											.setTitle(getString(R.string.Conferma))
											.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();

													((MainActivity)getActivity()).mTabHost.setCurrentTab(3);
													Bundle bundle = new Bundle();
													bundle.putSerializable("cinema", stateManager.getCurCinema().get("id_cinema"));
													if(Constants.SingleCinema) {
														MyPrenotazioniFragment fragment2 = new MyPrenotazioniFragment();
														fragment2.setArguments(bundle);
														stateManager.getCurFragment().replaceFragment(fragment2, false);
													} else {
														TicketsFragment fragment2 = new TicketsFragment();
														fragment2.setArguments(bundle);
														stateManager.getCurFragment().replaceFragment(fragment2, false);
													}

												}
											});
											AlertDialog alert = builder.create();
											alert.show();
											
										}});
									
								}
								
								@Override
								public void onAPIConfirmCouponTicketoError(final String error) {

									if(getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											
											android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
											builder.setMessage(getString(R.string.PaymentOk))
											.setCancelable(false)
											.setTitle(getString(R.string.Conferma))
											.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();

													((MainActivity)getActivity()).mTabHost.setCurrentTab(3);
													Bundle bundle = new Bundle();
													bundle.putSerializable("cinema", stateManager.getCurCinema().get("id_cinema"));
													if(Constants.SingleCinema) {
														MyPrenotazioniFragment fragment2 = new MyPrenotazioniFragment();
														fragment2.setArguments(bundle);
														stateManager.getCurFragment().replaceFragment(fragment2, false);
													} else {
														TicketsFragment fragment2 = new TicketsFragment();
														fragment2.setArguments(bundle);
														stateManager.getCurFragment().replaceFragment(fragment2, false);
													}

												}
											});
											AlertDialog alert = builder.create();
											alert.show();
											
										}});
									
								}
							});
							
							apicc.confirmCoupon();
							
						} else {
							
							android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(getString(R.string.PaymentOk))
							.setCancelable(false)
							.setTitle(getString(R.string.Conferma))
							.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									
									dialog.cancel();

									((MainActivity)getActivity()).mTabHost.setCurrentTab(3);
									Bundle bundle = new Bundle();
									bundle.putSerializable("cinema", stateManager.getCurCinema().get("id_cinema"));
									if(Constants.SingleCinema) {
										MyPrenotazioniFragment fragment2 = new MyPrenotazioniFragment();
										fragment2.setArguments(bundle);
										stateManager.getCurFragment().replaceFragment(fragment2, false);
									} else {
										TicketsFragment fragment2 = new TicketsFragment();
										fragment2.setArguments(bundle);
										stateManager.getCurFragment().replaceFragment(fragment2, false);
									}

								}
							});
							builder.create().show();

						}
						
					}});
				
			}

			// The purchase was not recorded after the payment step, so the message carries the
			// order id for reference. OK pops the screen without unlocking the seats.
			@Override
			public void onAPISetAcquistoPostiTktError(final String error) {

				if(getActivity()!=null) getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(getString(R.string.PaymentErrorOrdine) + " " + idordine)
						.setCancelable(false)
						.setTitle(getString(R.string.Errore))
						.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								stateManager.getCurFragment().popFragment();							
							}
						});
						AlertDialog alert = builder.create();
						alert.show();

					}});

			}});

		api.acquistaPosti(params2);	

	}	

	/**
	 * Shown when the seat lock fails; after OK the screen is left, since no purchase can go on
	 * without the seats.
	 */
	private void bloccoPostiError() {

		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.BloccoError))
		.setCancelable(false)
		.setTitle(getString(R.string.Attenzione))
		.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				stateManager.getCurFragment().popFragment();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}	

	/**
	 * Generic server error. withback decides whether OK also leaves the screen: it does on load
	 * and lock failures, and not when getting the order id fails, where a retry is possible.
	 */
	private void loadError(final boolean withback) {

		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.ServerError))
		.setCancelable(false)
		.setTitle(getString(R.string.Errore))
		.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if(withback) stateManager.getCurFragment().popFragment();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}


	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {


	}

	/**
	 * Recurses through the view tree and adds a keyboard-hiding touch listener to every view that
	 * is not an EditText.
	 */
	public void setupUI(View view) {

		// Set up touch listener for non-text box views to hide keyboard.
		if(!(view instanceof EditText)) {
			view.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					hideKeyb();
					// Returning false leaves the touch to the view's own handling, so scrolling
					// and clicks keep working.
					return false;
				}

			});
		}

		//If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}

	}

	/**
	 * Hides the soft keyboard using the window token of the view that currently has focus.
	 */
	private void hideKeyb() {

		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	/**
	 * The Up arrow follows the same rule as the back key: it unlocks the held seats before
	 * leaving, unless the payment already went through.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
		{
			if(blocked && !paymentOk) {
				backpressed = true;
				sbloccoPosti();
			} else stateManager.getCurFragment().popFragment();
			break;
		} 
		default:
			// Other menu items go to the default handling, which returns its own result.
			return super.onOptionsItemSelected(item);
		}
		return true;

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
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
