/*
 * Exercises the account tab under Robolectric against StubServer: login, the facebook button,
 * profile editing, logout, account deletion and the order history. newAccount registers and
 * activates an account of the test's own by calling the server's HTTP endpoints directly, so tests
 * that change or delete an account leave the seeded one as other tests expect it. openProfile
 * starts MainActivity on tab 2 and logs in. The history tests read the ExpandableListAdapter of
 * StoricoOrdiniFragment directly, checking group order, newest-first order within a group, a
 * cell's formatting, an order without a time, and the empty view after a retried server error.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.gardalio.testsupport.StubServer;
import com.gardalio.testsupport.Ui;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebticFragmentTest {

	/** An active account of this test's own, made on the stand-in server as the registration and its activation mail do. */
	private static void newAccount(String nome, String cognome, String email, String pwd) throws Exception {
		// Only email and password are URL-encoded, so nome and cognome must hold no characters
		// that need encoding. The birth date 14-03-1990 is the one the edit test later checks.
		String form = "idcinema=180&nome=" + nome + "&cognome=" + cognome + "&data_nascita=14-03-1990&luogo_nascita=Brescia&sesso=M&indirizzo=Via+Roma"
				+ "&ncivico=1&cap=25121&citta=Brescia&provincia=BS&nazione=IT&cons_indmer=0&cons_procom=0&canale=209"
				+ "&email=" + URLEncoder.encode(email, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL("http://mobile.service.example/iphone/WSC_Iphone.asmx/_registrazione").openConnection();
		// setDoOutput makes the request a POST carrying the form as its body.
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		// A reply containing >0</int> is taken as a successful registration.
		assertTrue(read(c.getInputStream()).contains(">0</int>"));
		// The second call activates the account, which login needs.
		c = (HttpURLConnection) new URL("http://www.service.example/wtjsonservices.ashx?wtid=sendConfirmAccount&email="
				+ URLEncoder.encode(email, "UTF-8")).openConnection();
		assertTrue(read(c.getInputStream()).contains("inviata correttamente"));
	}

	private static String read(InputStream in) throws Exception {
		// The whole reply is decoded as UTF-8 and the stream closed before the text is returned.
		String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return s;
	}

	/**
	 * isInstance is used, so a subclass of screen also satisfies the wait.
	 */
	private static void awaitShown(final MainActivity main, final Class<?> screen) {
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isInstance(Ui.shown(main));
			}
		});
	}

	private static void awaitText(final MainActivity main, final int id, final String text) {
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				// contains rather than equals, so a greeting around the name still matches.
				return ((TextView) main.findViewById(id)).getText().toString().contains(text);
			}
		});
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void login(MainActivity main, String email, String pwd) {
		// The shown screen must be LoginFragment or the cast fails; login is pressed without
		// waiting, and callers await the outcome.
		View login = ((LoginFragment) Ui.shown(main)).getView();
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(pwd);
		login.findViewById(R.id.login).performClick();
	}

	/** Opens the account tab and logs in there; the profile is shown. */
	private static MainActivity openProfile(String email, String pwd) {
		// Tab 2 shows the login screen when nobody is logged in.
		MainActivity main = Ui.openMain(2, 0);
		login(main, email, pwd);
		awaitShown(main, WebticFragment.class);
		return main;
	}

	@Test
	public void loginFromTheAccountTabShowsTheProfile() {
		StubServer.start();
		MainActivity main = openProfile("mario.rossi@example.com", "Prova123");
		awaitText(main, R.id.welcome, "Mario Rossi");
		// Login keeps the flag, username and password in the shared state read through Ui.state().
		assertTrue(Ui.state().getIsLogged());
		assertEquals("mario.rossi@example.com", Ui.state().getUsername());
		assertEquals("Prova123", Ui.state().getPassword());
		View profile = Ui.shown(main).getView();
		assertEquals("mario.rossi@example.com", text(profile, R.id.email));
		// Sex, birth date and nation appear as readable text, the date with slashes.
		assertEquals("Maschio", text(profile, R.id.sesso));
		assertEquals("14/03/1985", text(profile, R.id.datanascita));
		assertEquals("Brescia", text(profile, R.id.citta));
		assertEquals("25121", text(profile, R.id.cap));
		assertEquals("Brescia", text(profile, R.id.provincia));
		assertEquals("Italia", text(profile, R.id.nazione));
	}

	@Test
	public void wrongPasswordIsRefusedAndFacebookSignsInItsUser() {
		StubServer.start();
		MainActivity main = Ui.openMain(2, 0);
		// Empty fields are refused before any server call with LoginCampiMancanti, dismissed by
		// the negative button.
		login(main, "", "");
		Ui.click(Ui.awaitDialog(main.getString(R.string.LoginCampiMancanti)), DialogInterface.BUTTON_NEGATIVE);
		// This password differs from the right one only in case and is refused with LoginErrato.
		login(main, "mario.rossi@example.com", "prova123");
		Ui.click(Ui.awaitDialog(main.getString(R.string.LoginErrato)), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(Ui.state().getIsLogged());
		assertTrue(Ui.shown(main) instanceof LoginFragment);

		// The facebook button signs the seeded account in without the form and lands on the same
		// profile.
		main.findViewById(R.id.facebook).performClick();
		awaitShown(main, WebticFragment.class);
		awaitText(main, R.id.welcome, "Mario Rossi");
		assertEquals("mario.rossi@example.com", Ui.state().getUsername());
	}

	@Test
	public void editedProfileIsSavedAndKeepsItsBirthDate() throws Exception {
		StubServer.start();
		// A separate account is created so the edit leaves the seeded profile as the other tests
		// expect.
		newAccount("Paolo", "Galli", "paolo.galli@example.com", "Lago99");
		MainActivity main = openProfile("paolo.galli@example.com", "Lago99");
		awaitText(main, R.id.welcome, "Paolo Galli");

		main.findViewById(R.id.modifica).performClick();
		Ui.idle();
		View form = ((RegistratiFragment) Ui.shown(main)).getView();
		EditText email = (EditText) form.findViewById(R.id.email);
		assertEquals("paolo.galli@example.com", email.getText().toString());
		// In edit mode the email is fixed and its confirmation field is hidden.
		assertFalse(email.isEnabled());
		assertEquals(View.GONE, form.findViewById(R.id.email2).getVisibility());
		// The form shows the birth date with dashes, while the profile shows it with slashes.
		assertEquals("14-03-1990", text(form, R.id.datanascita));

		// The picker opens on the stored date (0-based month) and confirming it keeps the date.
		form.findViewById(R.id.datanascita).performClick();
		Ui.idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 2 is March, since DatePicker months count from 0.
		assertEquals(2, picker.getDatePicker().getMonth());
		// Confirming the unchanged picker must write back the same text, so the month is not
		// shifted by one on the way out.
		Ui.click(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("14-03-1990", text(form, R.id.datanascita));

		((EditText) form.findViewById(R.id.citta)).setText("Verona");
		form.findViewById(R.id.registratiBtn).performClick();
		Ui.click(Ui.awaitDialog(main.getString(R.string.RegMod)), DialogInterface.BUTTON_NEGATIVE);
		awaitShown(main, WebticFragment.class);
		// The profile reloads after the save, so the new city is awaited; the birth date must come
		// through that round trip unchanged.
		awaitText(main, R.id.citta, "Verona");
		assertEquals("14/03/1990", text(Ui.shown(main).getView(), R.id.datanascita));
	}

	@Test
	public void logoutAndDeletedAccountReturnToLoginAndTheAccountIsShutOut() throws Exception {
		StubServer.start();
		newAccount("Sara", "Conti", "sara.conti@example.com", "Sirmione1");
		MainActivity main = openProfile("sara.conti@example.com", "Sirmione1");
		awaitText(main, R.id.welcome, "Sara Conti");

		// The neutral button of the logout dialog keeps the user logged in; the negative one logs
		// out.
		main.findViewById(R.id.logout).performClick();
		Ui.click(Ui.awaitDialog(main.getString(R.string.LogoutMessage)), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(Ui.shown(main) instanceof WebticFragment);
		main.findViewById(R.id.logout).performClick();
		Ui.click(Ui.awaitDialog(main.getString(R.string.LogoutMessage)), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Ui.shown(main) instanceof LoginFragment);
		assertFalse(Ui.state().getIsLogged());

		login(main, "sara.conti@example.com", "Sirmione1");
		awaitShown(main, WebticFragment.class);
		awaitText(main, R.id.welcome, "Sara Conti");
		// Deleting takes a CancAccountMsg confirmation, then an AccuDisableOk notice, both
		// dismissed by the negative button, and ends logged out.
		main.findViewById(R.id.trash).performClick();
		Ui.click(Ui.awaitDialog(main.getString(R.string.CancAccountMsg)), DialogInterface.BUTTON_NEGATIVE);
		Ui.click(Ui.awaitDialog(main.getString(R.string.AccuDisableOk)), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Ui.shown(main) instanceof LoginFragment);
		assertFalse(Ui.state().getIsLogged());

		// The deleted account's credentials are refused with LoginErrato.
		login(main, "sara.conti@example.com", "Sirmione1");
		Ui.awaitDialog(main.getString(R.string.LoginErrato));
	}

	@Test
	public void backAfterALogoutFromTheOrderHistoryDoesNotBringTheProfileBack() {
		StubServer.start();
		MainActivity main = openProfile("mario.rossi@example.com", "Prova123");
		main.findViewById(R.id.consulta).performClick();
		awaitShown(main, StoricoOrdiniFragment.class);
		// Logging out from StoricoOrdiniFragment lands on login; back must then not reveal the
		// history or profile behind it, and finishes the activity instead.
		main.findViewById(R.id.logout).performClick();
		Ui.click(Ui.awaitDialog(main.getString(R.string.LogoutMessage)), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Ui.shown(main) instanceof LoginFragment);

		main.onBackPressed();
		Ui.idle();
		assertTrue(Ui.shown(main) instanceof LoginFragment);
		assertTrue(main.isFinishing());
	}

	@Test
	public void orderHistoryGroupsOrdersByCinemaNewestFirst() throws Exception {
		StubServer.start();
		MainActivity main = openProfile("mario.rossi@example.com", "Prova123");
		main.findViewById(R.id.consulta).performClick();
		awaitShown(main, StoricoOrdiniFragment.class);
		final ExpandableListView list = (ExpandableListView) main.findViewById(R.id.storico_ListView);
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Orders load after the screen opens, so groups are awaited before anything is read.
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getGroupCount() > 0;
			}
		});
		assertEquals(View.GONE, main.findViewById(R.id.storico_empty).getVisibility());

		// The expected order lies two days from today, so its date text is built from the device
		// calendar in dd-MM-yyyy.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 2);
		String dayAfterTomorrow = new SimpleDateFormat("dd-MM-yyyy").format(day.getTime());
		List<String> groups = new ArrayList<String>();
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		View cell = null;
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			groups.add((String) adapter.getGroup(g));
			Date previous = null;
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				HashMap<String, Object> order = (HashMap<String, Object>) adapter.getChild(g, c);
				// Within a group each order's date and time must be at or before the one above it;
				// a pair that fails to parse would throw here.
				Date when = df.parse(order.get("data_evento") + " " + order.get("ora_evento"));
				assertTrue(previous == null || !when.after(previous));
				previous = when;
				// Mario's order at UCI, the day after tomorrow at 17:45 (seat E5 of that show is sold to this order only).
				if ("Uci Cinemas Verona".equals(groups.get(g)) && (dayAfterTomorrow + " 17:45").equals(order.get("data_evento") + " " + order.get("ora_evento"))
						&& ((String) order.get("posti")).contains("E5"))
					cell = adapter.getChildView(g, c, false, null, list);
			}
		}
		// Both groups must be present and in this order: a missing second group gives -1 and fails
		// the comparison.
		assertTrue(groups.indexOf("Multisala Garda") >= 0);
		assertTrue(groups.indexOf("Multisala Garda") < groups.indexOf("Uci Cinemas Verona"));

		// If no child matched, cell is still null and these reads fail. The date line uses the
		// default locale's full weekday and month names, followed by the time.
		assertEquals("BORGO SEGRETO", text(cell, R.id.cell_titolo));
		assertEquals(new SimpleDateFormat("EEEE dd MMMM yyyy").format(day.getTime()) + " - 17:45", text(cell, R.id.cell_data));
		assertEquals("Posti: E5 - E6", text(cell, R.id.cell_posti));
		assertEquals("Totale: 21,00 \u20ac", text(cell, R.id.cell_totale));
	}

	@Test
	public void anOrderWhoseTimeDoesNotParseComesLastInItsCinema() {
		String path = "/iphone/WSC_Iphone.asmx/_getAllTransactionFromWebDbByEmail";
		// The order list reply is fetched once and served back with only its first ora_evento
		// element removed.
		String xml = StubServer.fetch("http://mobile.cinema-api.example" + path + "?idgroup=0&email=mario.rossi%40example.com");
		// The first order is mario's booking at Multisala Garda, which has another order.
		StubServer.answer(path, xml.replaceFirst("<ora_evento>[^<]*</ora_evento>", ""));
		try {
			MainActivity main = openProfile("mario.rossi@example.com", "Prova123");
			main.findViewById(R.id.consulta).performClick();
			awaitShown(main, StoricoOrdiniFragment.class);
			final ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(R.id.storico_ListView)).getExpandableListAdapter();
			Ui.await(new Callable<Boolean>() {
				public Boolean call() {
					return adapter.getGroupCount() > 0;
				}
			});
			int g = 0;
			while (!"Multisala Garda".equals(adapter.getGroup(g))) g++;
			// The order without a time is expected last in its group, with no ora_evento in its
			// map.
			assertNull(((HashMap<?, ?>) adapter.getChild(g, adapter.getChildrenCount(g) - 1)).get("ora_evento"));
		} finally {
			// forget drops the replaced answer for the path even if an assertion failed.
			StubServer.forget(path);
		}
	}

	@Test
	public void noOrdersShowTheEmptyViewAndAServerErrorCanBeRetried() throws Exception {
		StubServer.start();
		newAccount("Elena", "Riva", "elena.riva@example.com", "Desenzano7");
		MainActivity main = openProfile("elena.riva@example.com", "Desenzano7");
		awaitText(main, R.id.welcome, "Elena Riva");

		// With the server stopped the history request ends on ServerError; the neutral button
		// retries once the server is back.
		StubServer.stop();
		main.findViewById(R.id.consulta).performClick();
		Dialog error = Ui.awaitDialog(main.getString(R.string.ServerError));
		StubServer.start();
		Ui.click(error, DialogInterface.BUTTON_NEUTRAL);
		// The new account has no orders, so the retry ends with the empty view shown and no
		// groups.
		final View empty = main.findViewById(R.id.storico_empty);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return empty.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(0, ((ExpandableListView) main.findViewById(R.id.storico_ListView)).getExpandableListAdapter().getGroupCount());
	}
}
