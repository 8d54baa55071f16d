/*
 * Fills and submits the registration form opened from the login screen, checking the message each
 * form check or server answer shows and the screen that follows it. Small helpers type into
 * fields, pick rows from the list dialogs behind the sex, province and country fields, set the
 * birth date through its DatePickerDialog, and submit while waiting for a given message. Each test
 * starts StubServer and opens MainActivity with Ui.openMain(2, 0), whose shown fragment openForm
 * and login take to be the LoginFragment.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.gardalio.testsupport.StubServer;
import com.gardalio.testsupport.Ui;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test begins on the login screen and ends on the screen or message the server's answer leads
 * to.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistratiFragmentTest {

	private static void type(View form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	/** Taps a field that opens a list dialog and picks the row at index. */
	private static void choose(View form, int id, int index) {
		// Tapping the field opens its list dialog; Ui.idle lets it show before the latest dialog
		// is taken as that AlertDialog.
		form.findViewById(id).performClick();
		Ui.idle();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
		Ui.idle();
	}

	private static int index(MainActivity main, int array, String value) {
		// Gives the position of value in a string array resource, or -1 when it is absent;
		// province and country rows are picked by their codes this way.
		return Arrays.asList(main.getResources().getStringArray(array)).indexOf(value);
	}

	private static void pickDate(View form, int year, int month, int day) {
		form.findViewById(R.id.datanascita).performClick();
		Ui.idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, so 1990, 6, 21 is 21 July 1990 and the field then
		// reads 21-07-1990.
		picker.updateDate(year, month, day);
		// The positive button confirms the date into the field.
		Ui.click(picker, DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps Registrati and dismisses the message it must show. */
	private static void submitExpecting(MainActivity main, View form, int message) {
		form.findViewById(R.id.registratiBtn).performClick();
		// The message is closed with the negative button, which leaves the form open for the next
		// change.
		Ui.click(Ui.awaitDialog(main.getString(message)), DialogInterface.BUTTON_NEGATIVE);
	}

	private static void awaitShown(final MainActivity main, final Class<?> screen) {
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isInstance(Ui.shown(main));
			}
		});
	}

	private static View openForm(MainActivity main) {
		((LoginFragment) Ui.shown(main)).getView().findViewById(R.id.registratiBtn).performClick();
		Ui.idle();
		return ((RegistratiFragment) Ui.shown(main)).getView();
	}

	/** A complete new-user form; the province chosen sets the country. */
	private static void fill(MainActivity main, View form, String email, String pwd) {
		type(form, R.id.email, email);
		type(form, R.id.email2, email);
		type(form, R.id.password, pwd);
		type(form, R.id.password2, pwd);
		type(form, R.id.nome, "Giulia");
		type(form, R.id.cognome, "Verdi");
		choose(form, R.id.sesso, 1);
		pickDate(form, 1990, 6, 21);
		type(form, R.id.luogonascita, "Salo");
		type(form, R.id.indirizzo, "Via Garibaldi");
		type(form, R.id.civico, "7");
		type(form, R.id.cap, "25087");
		// Province BS is picked by its code; the form then sets the country to Italia, which the
		// first test checks.
		choose(form, R.id.provincia, index(main, R.array.provinceValues, "BS"));
		type(form, R.id.citta, "Salo");
		((CheckBox) form.findViewById(R.id.cons1check)).setChecked(true);
	}

	private static void login(MainActivity main, String email, String pwd) {
		View login = ((LoginFragment) Ui.shown(main)).getView();
		type(login, R.id.email, email);
		type(login, R.id.password, pwd);
		// The tap is not waited on; callers wait for the next screen or message.
		login.findViewById(R.id.login).performClick();
	}

	@Test
	public void newUserRegistersFromLoginAndThenLogsIn() {
		StubServer.start();
		MainActivity main = Ui.openMain(2, 0);
		View form = openForm(main);
		fill(main, form, "giulia.verdi@example.com", "Garda2025");
		assertEquals("21-07-1990", ((TextView) form.findViewById(R.id.datanascita)).getText().toString());
		assertEquals("Italia", ((TextView) form.findViewById(R.id.nazione)).getText().toString());

		form.findViewById(R.id.registratiBtn).performClick();
		// RegMsg0 is the success message for an address not yet known.
		Ui.click(Ui.awaitDialog(main.getString(R.string.RegMsg0)), DialogInterface.BUTTON_NEGATIVE);
		// The activation mail is asked silently, then the form closes.
		awaitShown(main, LoginFragment.class);

		login(main, "giulia.verdi@example.com", "Garda2025");
		awaitShown(main, WebticFragment.class);
		// The welcome text is polled until it holds the name just registered.
		final TextView welcome = (TextView) main.findViewById(R.id.welcome);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return welcome.getText().toString().contains("Giulia Verdi");
			}
		});
		// The profile shows the birth date with slashes and the province by its full name, not by
		// the code picked on the form.
		assertEquals("21/07/1990", ((TextView) main.findViewById(R.id.datanascita)).getText().toString());
		assertEquals("Brescia", ((TextView) main.findViewById(R.id.provincia)).getText().toString());
	}

	@Test
	public void formChecksRunInOrderEachWithItsMessage() {
		StubServer.start();
		MainActivity main = Ui.openMain(2, 0);
		View form = openForm(main);

		// Checks run top to bottom and stop at the first failing field, so each step corrects one
		// field and expects the next message; an address with no dot after the at sign fails
		// RegEmail.
		type(form, R.id.email, "anna.neri@example");
		submitExpecting(main, form, R.string.RegEmail);
		type(form, R.id.email, "anna.neri@example.com");
		type(form, R.id.email2, "anna.nero@example.com");
		submitExpecting(main, form, R.string.RegEmail2);
		// A confirmation differing only in letter case passes, since the next message is about the
		// password.
		type(form, R.id.email2, "Anna.Neri@example.com");
		type(form, R.id.password, "a");
		submitExpecting(main, form, R.string.RegPass);
		type(form, R.id.password, "Lago2025");
		type(form, R.id.password2, "Lago2026");
		submitExpecting(main, form, R.string.RegPass2);
		type(form, R.id.password2, "Lago2025");
		// A name made only of spaces counts as empty.
		type(form, R.id.nome, "   ");
		submitExpecting(main, form, R.string.RegNome);
		type(form, R.id.nome, "Anna");
		submitExpecting(main, form, R.string.RegCognome);
		type(form, R.id.cognome, "Neri");
		submitExpecting(main, form, R.string.RegSesso);
		choose(form, R.id.sesso, 1);
		submitExpecting(main, form, R.string.RegData);
		// Month 0 is January.
		pickDate(form, 1988, 0, 5);
		submitExpecting(main, form, R.string.RegLuogo);
		type(form, R.id.luogonascita, "Nizza");
		submitExpecting(main, form, R.string.RegIndirizzo);
		type(form, R.id.indirizzo, "Rue de France");
		submitExpecting(main, form, R.string.RegCivico);
		type(form, R.id.civico, "12");
		submitExpecting(main, form, R.string.RegCap);
		type(form, R.id.cap, "06000");
		submitExpecting(main, form, R.string.RegProvincia);
		// The first province (abroad) leaves the country unset.
		choose(form, R.id.provincia, 0);
		submitExpecting(main, form, R.string.RegCitta);
		type(form, R.id.citta, "Nizza");
		submitExpecting(main, form, R.string.RegNazione);
		// With the province abroad the country has to be picked by hand, here by its code in
		// nazioniValues.
		choose(form, R.id.nazione, index(main, R.array.nazioniValues, "FR"));
		// Consent is never ticked, so RegCons1 is the last message and the form stays shown.
		submitExpecting(main, form, R.string.RegCons1);
		assertTrue(Ui.shown(main) instanceof RegistratiFragment);
	}

	@Test
	public void registeredEmailIsRefusedAndNotYetActivatedOneGetsItsActivationMail() {
		StubServer.start();
		MainActivity main = Ui.openMain(2, 0);
		login(main, "lucia.bianchi@example.com", "Lucia2024");
		// An account not yet activated is refused at login with LoginErrato.
		Ui.click(Ui.awaitDialog(main.getString(R.string.LoginErrato)), DialogInterface.BUTTON_NEGATIVE);

		View form = openForm(main);
		fill(main, form, "mario.rossi@example.com", "Prova123");
		form.findViewById(R.id.registratiBtn).performClick();
		// Registering an address that already has an active account gives RegMsg1 and closes the
		// form.
		Ui.click(Ui.awaitDialog(main.getString(R.string.RegMsg1)), DialogInterface.BUTTON_NEGATIVE);
		awaitShown(main, LoginFragment.class);

		form = openForm(main);
		fill(main, form, "lucia.bianchi@example.com", "Lucia2024");
		form.findViewById(R.id.registratiBtn).performClick();
		// Registering an address not yet activated answers with EmailAttivazione, and the form
		// closes.
		Ui.click(Ui.awaitDialog(main.getString(R.string.EmailAttivazione)), DialogInterface.BUTTON_NEGATIVE);
		awaitShown(main, LoginFragment.class);

		login(main, "lucia.bianchi@example.com", "Lucia2024");
		// The same credentials now reach WebticFragment.
		awaitShown(main, WebticFragment.class);
	}
}
