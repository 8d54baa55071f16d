/*
 * Lets a user log in with email and password, checked by APICheckLogin, or through Facebook, whose
 * token APIFacebookLogin turns into account credentials. Both paths end in loginOk, which stores
 * the credentials and the login flag in the shared MyStateManager. It then swaps the current tab
 * container's screen for the one that the three boolean arguments name. Failures and rejected
 * credentials only show a modal dialog, leaving the form in place.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.FacebookSignIn;
import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.api.APICheckLogin;
import com.gardalio.helper.api.APIFacebookLogin;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Login screen (email/password or Facebook). After a login it goes on to the screen it was opened
 * for: fromTickets, fromWebtic or fromOrari.
 */
public class LoginFragment extends Fragment {

	/**
	 * Shared app state; its current container receives every replaceFragment and popFragment call
	 * made here.
	 */
	private MyStateManager stateManager;
	private ActionBar actionBar;
	private View rootView;
	private EditText email, password;
	/**
	 * At most one branch of loginOk runs, checked in the order tickets, Webtic, showtimes; with
	 * all three false a login only updates the stored state.
	 */
	private boolean fromTickets = false;
	private boolean fromWebtic = false;
	private boolean fromOrari = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_login, container, false);
		setHasOptionsMenu(false);
		getActivity().invalidateOptionsMenu();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
		// The parent must be a BaseContainerFragment or this cast fails; making it current routes
		// the later navigation calls into the tab that hosts this screen.
		stateManager.setCurFragment((BaseContainerFragment) getParentFragment());

		// Without arguments all three flags stay false.
		if (getArguments() != null) {
			fromTickets = getArguments().getBoolean("fromTickets");
			fromWebtic = getArguments().getBoolean("fromWebtic");
			fromOrari = getArguments().getBoolean("fromOrari");
		}

		email = (EditText) rootView.findViewById(R.id.email);
		password = (EditText) rootView.findViewById(R.id.password);

		Button login = (Button) rootView.findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkLogin();
			}
		});

		Button facebook = (Button) rootView.findViewById(R.id.facebook);
		facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				facebookLogin();
			}
		});

		Button registrati = (Button) rootView.findViewById(R.id.registratiBtn);
		registrati.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stateManager.getCurFragment().replaceFragment(new RegistratiFragment(), true);
			}
		});

		// Each creation of the view logs one screen view named /login.
		Tracker tracker = stateManager.getTracker();
		tracker.setScreenName("/login");
		tracker.send(new HitBuilders.AppViewBuilder().build());

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			// Only the showtimes flow pushes this screen on a stack; the tabs use it as their root.
			actionBar.setDisplayHomeAsUpEnabled(fromOrari);
			// Logo layout on a black bar; the transparent icon keeps the bar from showing the app
			// icon.
			actionBar.setCustomView(R.layout.actionbar_logowebtic);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.WebticBlack)));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		}
	}

	private void checkLogin() {
		// Only the email is trimmed; spaces in the password are sent as typed.
		final String user = email.getText().toString().trim();
		final String pwd = password.getText().toString();

		// An empty field, or an email of only spaces, stops here with a warning and no server
		// call.
		if (user.equals("") || pwd.equals("")) {
			showMessage(R.string.Attenzione, R.string.LoginCampiMancanti);
			return;
		}

		APICheckLogin api = new APICheckLogin(getActivity(), new APICheckLogin.APICheckLoginCallback() {
			@Override
			public void onAPICheckLoginOk(String result) {
				// The reply is the user id: "0", a negative or a non-numeric value means wrong
				// credentials.
				long userId = 0;
				try {
					userId = Long.parseLong(result.trim());
				} catch (NumberFormatException e) {
				}
				if (userId > 0) {
					loginOk(user, pwd);
				} else {
					showMessage(R.string.Errore, R.string.LoginErrato);
				}
			}

			@Override
			public void onAPICheckLoginError(String error) {
				// Any transport or server failure shows the generic server error, not the
				// wrong-credentials message.
				showMessage(R.string.Errore, R.string.ServerError);
			}
		});
		api.checkLogin(user, pwd);
	}

	private void facebookLogin() {
		FacebookSignIn.logIn(getActivity(), new FacebookSignIn.Callback() {
			@Override
			public void onSuccess(String accessToken) {
				APIFacebookLogin api = new APIFacebookLogin(getActivity(), new APIFacebookLogin.APIFacebookLoginCallback() {
					@Override
					public void onAPIFacebookLoginOk(HashMap<String, String> result) {
						// Without an email in the reply no login happens; a missing password is
						// stored as an empty string.
						if (result.get("email") == null) {
							showMessage(R.string.Errore, R.string.LoginFacebookErrore);
						} else {
							loginOk(result.get("email"), result.get("password") != null ? result.get("password") : "");
						}
					}

					@Override
					public void onAPIFacebookLoginError(String error) {
						showMessage(R.string.Errore, R.string.LoginFacebookErrore);
					}
				});
				api.login(accessToken);
			}

			// Closing the Facebook dialog leaves the form as it was, with no message.
			@Override
			public void onCancel() {
			}
		});
	}

	private void loginOk(String user, String pwd) {
		// The credentials are stored before navigating, so the screen opened next already sees the
		// user as logged in.
		stateManager.setUsername(user);
		stateManager.setPassword(pwd);
		stateManager.setIsLogged(true);

		if (fromTickets) {
			// In single-cinema mode the tickets flow skips the cinema list and opens the bookings
			// with the cinema argument "0".
			if (Constants.SingleCinema) {
				MyPrenotazioniFragment fragment = new MyPrenotazioniFragment();
				Bundle bundle = new Bundle();
				bundle.putString("cinema", "0");
				fragment.setArguments(bundle);
				stateManager.getCurFragment().replaceFragment(fragment, false);
			} else {
				stateManager.getCurFragment().replaceFragment(new TicketsFragment(), false);
			}
		} else if (fromWebtic) {
			stateManager.getCurFragment().replaceFragment(new WebticFragment(), false);
		} else if (fromOrari) {
			// The login screen leaves the stack, so Back from the seat map returns to the showtimes.
			stateManager.getCurFragment().popFragment();
			stateManager.getCurFragment().replaceFragment(new MappaFragment(), true);
		}
	}

	/**
	 * Both arguments are string resource ids; the dialog cannot be dismissed by Back or an outside
	 * tap, only with its OK button, which just closes it.
	 */
	private void showMessage(int title, int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(message))
				.setCancelable(false)
				.setTitle(getString(title))
				.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
