/*
 * Shows the logged-in user's account page: it inflates the layout, registers the parent container
 * with the shared state manager, wires the logout, delete-account, edit and order-history
 * controls, then loads registration data through refreshAction. The fetched map is kept in user
 * and handed to the edit screen. All navigation goes through
 * stateManager.getCurFragment().replaceFragment, so setCurFragment must run before any control is
 * used. Logout, a successful account disable and the Ok choice after a load failure each clear the
 * logged flag and open LoginFragment flagged fromWebtic; the Retry choice after a load failure
 * reruns refreshAction.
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
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.api.APIDisableLogin;
import com.gardalio.helper.api.APIGetDatiIscrizione;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class WebticFragment extends Fragment {
	
	/**
	 * App-wide state taken from the DataManager application context; it holds the login state, the
	 * stored credentials, the analytics tracker and the current container fragment.
	 */
	private MyStateManager stateManager;
	private ActionBar actionBar;
	
	// View fields
	private View rootView;
	private ImageView logout,trash;
	private Button ordini,modifica;
	private TextView title,welcome;
	
	private boolean loaded = false;
	
	/**
	 * Null until the registration fetch succeeds; the edit button passes whatever it holds at that
	 * moment, so a tap before the fetch finishes sends null.
	 */
	private HashMap<String,String> user = null;
		
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		
		rootView = inflater.inflate(R.layout.fragment_webtic, container, false);		
		// Turning options off and then invalidating makes the activity rebuild its menu without
		// entries from this fragment.
		setHasOptionsMenu(false);
		getActivity().invalidateOptionsMenu();
		
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Both casts throw ClassCastException unless the application class is DataManager and this
		// fragment sits inside a BaseContainerFragment.
		stateManager = ((DataManager)getActivity().getApplicationContext()).getStateManager();
		// Registering the parent here makes every later replaceFragment call from this screen swap
		// content inside that same container.
		stateManager.setCurFragment((BaseContainerFragment) getParentFragment());
		
		logout = (ImageView) rootView.findViewById(R.id.logout);
		Drawable mLogout = getResources().getDrawable(R.drawable.logout);
		// Tints the icon through setPrimaryDrawableColor; the trash icon below is tinted the same
		// way.
		logout.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), mLogout));
		logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logout();
			}
		});
		
		trash = (ImageView) rootView.findViewById(R.id.trash);
		Drawable mTrash = getResources().getDrawable(R.drawable.icon_trash);
		trash.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), mTrash));
		trash.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {						
				
		    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.CancAccountMsg))
						.setCancelable(false)
						.setTitle(getString(R.string.Conferma))
						.setNegativeButton(getString(R.string.Si),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										// The dialog is closed first, then the disable request
										// starts; its outcome is shown in a second dialog from
										// doCancellaAccount.
										doCancellaAccount();
									}
								})
						.setNeutralButton(getString(R.string.No),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();				
			}
		});

		welcome = ((TextView) rootView.findViewById(R.id.welcome));
		
		modifica = (Button) rootView.findViewById(R.id.modifica);
		modifica.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {								

				RegistratiFragment nuovo = new RegistratiFragment();
				Bundle bundle = new Bundle();
				// The flag and the fetched map travel in the arguments bundle; RegistratiFragment
				// reads them under these exact keys.
				bundle.putBoolean("modifica", true);
				bundle.putSerializable("user", user);				
				nuovo.setArguments(bundle);
				// Passing true here and in the history button, against false on the paths to
				// LoginFragment.
				stateManager.getCurFragment().replaceFragment(nuovo, true);
			}
		});
		
		ordini = (Button) rootView.findViewById(R.id.consulta);
		ordini.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {								
				StoricoOrdiniFragment nuovo = new StoricoOrdiniFragment();
				stateManager.getCurFragment().replaceFragment(nuovo, true);
			}
		});
		
		// The fetch runs every time the view is created, so returning to this screen reloads the
		// data.
		refreshAction();
		
		// Records a screen view under the fixed name each time the view is built.
		Tracker tracker = stateManager.getTracker();
  	    tracker.setScreenName("/mywebtic");
  	    tracker.send(new HitBuilders.AppViewBuilder().build());
		
		return rootView;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		// Action bar setup waits until the view exists; the cast needs an AppCompatActivity host,
		// and a null bar skips the styling.
		actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		
		if(actionBar!=null)
		{
			actionBar.setDisplayHomeAsUpEnabled(false);
			// A custom logo layout replaces the title, which is hidden below, and a transparent
			// drawable blanks the icon.
			actionBar.setCustomView(R.layout.actionbar_logowebtic);
						
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.WebticBlack)));
			
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
	
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		}
		
	}
	
	private void refreshAction()
	{
		// The request is asynchronous; success fills the views from the returned map, failure goes
		// to loadError.
		APIGetDatiIscrizione api = new APIGetDatiIscrizione(getActivity(), new APIGetDatiIscrizione.APIGetDatiIscrizioneCallback() {
			
			@Override
			public void onAPIGetDatiIscrizioneOk(HashMap<String, String> array) {
				
				user = array;
				
				int i;
				
				// Nome and cognome are escaped, so markup in them shows as text.
				welcome.setText(Html.fromHtml(getString(R.string.Benvenuto) + " <b>" + TextUtils.htmlEncode(array.get("nome") + " " + array.get("cognome")) + "</b>"));
				
				TextView email = (TextView) rootView.findViewById(R.id.email);
				// The email shown is the stored login username, not a field of the returned map.
				email.setText(stateManager.getUsername());
				
				TextView sesso = (TextView) rootView.findViewById(R.id.sesso);
				// Any value other than "M", an empty one included, shows Femmina.
				sesso.setText((array.get("sesso").equals("M")) ? getString(R.string.Maschio) : getString(R.string.Femmina));
				
				TextView data = (TextView) rootView.findViewById(R.id.datanascita);
				// Expects year, month, day packed in eight digits; "19851203" becomes
				// "03/12/1985". Other lengths leave the view untouched.
				if(!array.get("datanascita").equals("") && array.get("datanascita").length() == 8)
					data.setText(array.get("datanascita").substring(6,8) + "/" + array.get("datanascita").substring(4,6) + "/" + array.get("datanascita").substring(0,4));
				
				TextView citta = (TextView) rootView.findViewById(R.id.citta);
				citta.setText(array.get("citta"));
				
				TextView cap = (TextView) rootView.findViewById(R.id.cap);
				cap.setText(array.get("cap"));
				
				TextView provincia = (TextView) rootView.findViewById(R.id.provincia);
				TextView nazione = (TextView) rootView.findViewById(R.id.nazione);
				// The two arrays are parallel: a code matched at index i in the values array shows
				// the label at the same index. With no match the view keeps its layout text.
				String[] bases = getActivity().getResources().getStringArray(R.array.province);
				String[] values = getActivity().getResources().getStringArray(R.array.provinceValues);
				for (i=0;i<values.length;i++) {
					if (values[i].equals(array.get("provincia"))) {							
						provincia.setText(bases[i]);							
						break;
					}					
				}
				// The nation lookup reuses the same index scheme with its own pair of arrays.
				bases = getActivity().getResources().getStringArray(R.array.nazioni);
				values = getActivity().getResources().getStringArray(R.array.nazioniValues);
				for (i=0;i<values.length;i++) {
					if (values[i].equals(array.get("nazione"))) {							
						nazione.setText(bases[i]);							
						break;
					}					
				}	
			}
			
			@Override
			public void onAPIGetDatiIscrizioneError(String error) {
				loadError();				
			}
		});
		api.getFullData();
	}
	
	private void doCancellaAccount()
	{
		// Disables the account with the stored username and password; both callbacks only show
		// dialogs, and the user's tap decides what follows.
		APIDisableLogin api = new APIDisableLogin(getActivity(), new APIDisableLogin.APIDisableLoginCallback() {
			
			@Override
			public void onAPIDisableLoginOk(String esito) {
				
				// Visualizzo alert dialog.
		    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.AccuDisableOk))
						.setCancelable(false)
						.setTitle(getString(R.string.Conferma))
						.setNegativeButton(getString(R.string.Ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();

										// Only after the user acknowledges success is the login
										// state cleared and the login screen opened.
										stateManager.setIsLogged(false);
										LoginFragment nuovo = new LoginFragment();
										Bundle bundle = new Bundle();
										bundle.putBoolean("fromWebtic", true);
										nuovo.setArguments(bundle);
										// false here, unlike the edit and history buttons, which
										// pass true.
										stateManager.getCurFragment().replaceFragment(nuovo, false);
									}
								});

				AlertDialog alert = builder.create();
				alert.show();				
			}
			
			@Override
			public void onAPIDisableLoginError(String error) {
				// Visualizzo alert dialog.

		    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// On failure the user stays logged in and on this screen; the dialog only informs.
				builder.setMessage(getString(R.string.AccuDisableError))
						.setCancelable(false)
						.setTitle(getString(R.string.Errore))
						.setNegativeButton(getString(R.string.Ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();				
			}
		});
		api.disableLogin(stateManager.getUsername(), stateManager.getPassword());
	}
	
	private void loadError()
	{
		// Visualizzo alert dialog.
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Shown when the registration fetch fails. Ok logs the user out to the login screen; Retry
		// calls refreshAction again, which builds a fresh request and callback.
		builder.setMessage(getString(R.string.ServerError))
				.setCancelable(false)
				.setTitle(getString(R.string.Errore))
				.setNegativeButton(getString(R.string.Ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();

								stateManager.setIsLogged(false);
								LoginFragment nuovo = new LoginFragment();
								Bundle bundle = new Bundle();
								bundle.putBoolean("fromWebtic", true);
								nuovo.setArguments(bundle);
								stateManager.getCurFragment().replaceFragment(nuovo, false);
							}
						})
				.setNeutralButton(getString(R.string.Retry),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
								refreshAction();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void logout()
	{
		// Visualizzo alert dialog.
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Confirmation uses the same button layout as the delete dialog: Si on the negative slot
		// performs the logout, No on the neutral slot cancels.
		builder.setMessage(getString(R.string.LogoutMessage))
				.setCancelable(false)
				.setTitle(getString(R.string.Logout))
				.setNegativeButton(getString(R.string.Si),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
															
								// The same three steps close the session on every logout path:
								// clear the flag, flag the login screen with fromWebtic, replace
								// with false.
								stateManager.setIsLogged(false);
								LoginFragment nuovo = new LoginFragment();
								Bundle bundle = new Bundle();
								bundle.putBoolean("fromWebtic", true);
								nuovo.setArguments(bundle);
								stateManager.getCurFragment().replaceFragment(nuovo, false);
							}
						})
				.setNeutralButton(getString(R.string.No),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	/**
	 * These lifecycle overrides only call the superclass and add no behaviour of their own.
	 */
	@Override
    public void onResume() {
		super.onResume();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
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
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		
	}
}
