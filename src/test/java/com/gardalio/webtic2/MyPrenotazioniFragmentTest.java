/*
 * Tests the bookings shown in the Tickets tab, on top of StubServer. Opening tab 3 leads to a
 * login screen. Logging in leads to the cinema list, and a cinema leads to its bookings screen.
 * The helpers are reused in that order: login, then pickCinema (tapCinema plus awaitOrders), then
 * position to find a booking by pickup code. The tests cover order and card content, a raw date,
 * the empty view with failing refresh, and logout from each ticket screen.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.testsupport.StubServer;
import com.gardalio.testsupport.Ui;
import com.google.zxing.BarcodeFormat;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: my bookings from the Tickets tab (mario's orders at cinema 1; none at cinema 2). */
@RunWith(RobolectricTestRunner.class)
public class MyPrenotazioniFragmentTest {

	/**
	 * Passes as soon as the shown fragment is an instance of the given class, subclasses included.
	 */
	static void awaitShown(final MainActivity main, final Class<?> screen) {
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isInstance(Ui.shown(main));
			}
		});
	}

	/** Logs mario in on the shown LoginFragment and waits for the screen it leads to. */
	static void login(MainActivity main, Class<?> next) {
		View form = ((LoginFragment) Ui.shown(main)).getView();
		((EditText) form.findViewById(R.id.email)).setText("mario.rossi@example.com");
		((EditText) form.findViewById(R.id.password)).setText("Prova123");
		// Tapping login and then waiting for the given screen covers the request made between
		// them.
		form.findViewById(R.id.login).performClick();
		awaitShown(main, next);
	}

	/** Taps the cinema in the shown cinema list (grouped by province). */
	static void tapCinema(MainActivity main, String id) {
		// Waits for at least one province group, then clicks the child view of each cinema with
		// the given id_cinema. If none matches, nothing is tapped and the caller's next wait
		// fails.
		final ExpandableListView cinemas = (ExpandableListView) main.findViewById(R.id.cinema_ListView);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return cinemas.getExpandableListAdapter().getGroupCount() > 0;
			}
		});
		ExpandableListAdapter a = cinemas.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if (id.equals(((HashMap<?, ?>) a.getChild(g, c)).get("id_cinema")))
					a.getChildView(g, c, false, null, cinemas).performClick();
	}

	/** Picks the cinema in the Tickets tab's cinema list and waits for its bookings to load. */
	static ListView pickCinema(final MainActivity main, String id) {
		tapCinema(main, id);
		return awaitOrders(main);
	}

	private static ListView awaitOrders(MainActivity main) {
		// Waits for the bookings screen, then for either a non-empty list or the visible empty
		// view, so cinemas with and without orders both return.
		awaitShown(main, MyPrenotazioniFragment.class);
		final View screen = ((MyPrenotazioniFragment) Ui.shown(main)).getView();
		final ListView list = (ListView) screen.findViewById(R.id.prenotazioni_ListView);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 0 || screen.findViewById(R.id.prenotazioni_empty).getVisibility() == View.VISIBLE;
			}
		});
		return list;
	}

	/**
	 * Gives -1 when no booking has that CODICE_RITIRO.
	 */
	static int position(ListView list, String code) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (code.equals(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("CODICE_RITIRO"))) return i;
		return -1;
	}

	private static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	/** Pull to refresh: the listener the widget calls when a pull is released (Robolectric runs no view animation end). */
	private static void pull(SwipeRefreshLayout swipe) throws Exception {
		// The refresh listener is read from the private mListener field and called directly, as a
		// released pull would call it.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
	}

	/**
	 * Taps the shown screen's logout button and answers the LogoutMessage dialog with the given
	 * button.
	 */
	private static void logout(MainActivity main, int button) {
		Ui.shown(main).getView().findViewById(R.id.logout).performClick();
		Ui.click(Ui.awaitDialog(main.getString(R.string.LogoutMessage)), button);
		Ui.idle();
	}

	@Test
	public void loggedOutTabLogsInThenShowsTheCinemaOrdersByDateWithBarcodes() throws Exception {
		StubServer.start();
		MainActivity main = Ui.openMain(3, 0);
		// The login screen opened by the Tickets tab carries fromTickets = true.
		assertTrue(((LoginFragment) Ui.shown(main)).getArguments().getBoolean("fromTickets"));
		login(main, TicketsFragment.class);
		ListView list = pickCinema(main, "1");

		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		Date last = null;
		// Each date and time is parsed as "dd-MM-yyyy HH:mm"; !d.before(last) allows equal times,
		// so the order must be non-decreasing.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			HashMap<?, ?> item = (HashMap<?, ?>) list.getAdapter().getItem(i);
			Date d = df.parse(item.get("DataEvento") + " " + item.get("OraEvento"));
			assertTrue("sorted by date", last == null || !d.before(last));
			last = d;
		}
		// mario's booking (tomorrow) and card purchase (3 days ago), each one card of two seats.
		int booking = position(list, "WT510001"), purchase = position(list, "WT510002");
		// The purchase (3 days ago) must come before the booking (tomorrow).
		assertTrue(purchase >= 0 && purchase < booking);
		View card = list.getAdapter().getView(booking, null, list);
		assertEquals("PRENOTAZIONE", text(card, R.id.cell_tipo));
		assertEquals("ALBA SUL GARDA", text(card, R.id.cell_titolo));
		assertTrue(text(card, R.id.cell_data).endsWith(" - 21:00 - Sala: 1"));
		assertEquals("Totale: 15,00 €", text(card, R.id.cell_totale));
		assertEquals("Posti: B5 - B6", text(card, R.id.cell_posti));
		assertEquals("Codice ritiro: WT510001", text(card, R.id.cell_codice));
		BitmapDrawable barcode = (BitmapDrawable) ((ImageView) card.findViewById(R.id.cell_barcode)).getDrawable();
		// The barcode must match, pixel for pixel, a CODE_128 bitmap of 600 by 300 encoded from
		// the pickup code.
		assertTrue(barcode.getBitmap().sameAs(Ui.state().encodeAsBitmap("WT510001", BarcodeFormat.CODE_128, 600, 300)));
		assertEquals("ACQUISTO", text(list.getAdapter().getView(purchase, null, list), R.id.cell_tipo));
	}

	@Test
	public void theTabKeepsTheBookingsShownWhenTheUserComesBackToIt() {
		StubServer.start();
		MainActivity main = Ui.openMain(3, 0);
		login(main, TicketsFragment.class);
		pickCinema(main, "1");
		// The test switches to another tab and back; the bookings screen must still be the one
		// shown.
		main.mTabHost.setCurrentTab(0);
		Ui.idle();
		main.mTabHost.setCurrentTab(3);
		Ui.idle();
		assertTrue(Ui.shown(main) instanceof MyPrenotazioniFragment);
	}

	@Test
	public void aBookingDateThatDoesNotParseIsShownAsItCame() {
		String path = "/iphone/WSC_Iphone.asmx/_getAllTransactionFromEmail";
		String xml = StubServer.fetch("http://api.tickets.example" + path + "?idcinema=1&email=mario.rossi@example.com");
		// Every DataEvento is replaced with text that does not parse as a date.
		StubServer.answer(path, xml.replaceAll("<DataEvento>[^<]*</DataEvento>", "<DataEvento>domani</DataEvento>"));
		try {
			MainActivity main = Ui.openMain(3, 0);
			login(main, TicketsFragment.class);
			ListView list = pickCinema(main, "1");
			View card = list.getAdapter().getView(position(list, "WT510001"), null, list);
			// The card shows the raw text, then the time and the hall.
			assertEquals("domani - 21:00 - Sala: 1", text(card, R.id.cell_data));
		} finally {
			StubServer.forget(path);
		}
	}

	@Test
	public void favouriteWithoutOrdersShowsTheEmptyViewAndAFailedPullToRefreshOffersRetryAndOk() throws Exception {
		StubServer.start();
		MainActivity main = Ui.openMain(1, 1);
		// Cinema "2" is opened from the Cinema tab and made a favourite on its sheet.
		tapCinema(main, "2");
		awaitShown(main, SchedaCinemaFragment.class);
		Ui.shown(main).getView().findViewById(R.id.btnPreferiti).performClick();
		main.mTabHost.setCurrentTab(3);
		Ui.idle();
		login(main, TicketsFragment.class);
		// After login, the Tickets tab lists that single favourite.
		final ListView favourites = (ListView) main.findViewById(R.id.cinema_ListView);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return favourites.getAdapter().getCount() == 1;
			}
		});
		favourites.getAdapter().getView(0, null, favourites).performClick();
		ListView list = awaitOrders(main);
		// No orders: the list is empty and the empty view is visible.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, Ui.shown(main).getView().findViewById(R.id.prenotazioni_empty).getVisibility());

		StubServer.stop();
		// The server is stopped before the pull, so the refresh fails.
		pull((SwipeRefreshLayout) Ui.shown(main).getView().findViewById(R.id.swipe1));
		Dialog first = Ui.awaitDialog(main.getString(R.string.ServerError));
		// Retry with the server still down fails again and shows a second, different dialog.
		Ui.click(first, DialogInterface.BUTTON_NEUTRAL);
		Dialog second = Ui.awaitDialog(main.getString(R.string.ServerError));
		assertNotSame(first, second);
		StubServer.start();
		// The negative (Ok) button returns to the cinema list screen.
		Ui.click(second, DialogInterface.BUTTON_NEGATIVE);
		awaitShown(main, TicketsFragment.class);
	}

	@Test
	public void logoutFromTheTicketScreensAsksAndReturnsToLogin() {
		StubServer.start();
		MainActivity main = Ui.openMain(3, 0);
		login(main, TicketsFragment.class);
		// The neutral button keeps the user logged in on the same screen.
		logout(main, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(Ui.shown(main) instanceof TicketsFragment);
		assertTrue(Ui.state().getIsLogged());

		ListView list = pickCinema(main, "1");
		list.getAdapter().getView(position(list, "WT510001"), null, list).performClick();
		awaitShown(main, TicketDetailsFragment.class);
		// Confirming from the ticket details logs out and returns to the Tickets login screen.
		logout(main, DialogInterface.BUTTON_NEGATIVE);
		awaitShown(main, LoginFragment.class);
		assertTrue(Ui.shown(main).getArguments().getBoolean("fromTickets"));
		assertFalse(Ui.state().getIsLogged());

		login(main, TicketsFragment.class);
		pickCinema(main, "1");
		// The same holds when logging out from the bookings list.
		logout(main, DialogInterface.BUTTON_NEGATIVE);
		awaitShown(main, LoginFragment.class);
		assertTrue(Ui.shown(main).getArguments().getBoolean("fromTickets"));
		assertFalse(Ui.state().getIsLogged());
	}
}
