/*
 * Drives the app through Robolectric from today's film list to one film's showtimes and on into
 * the seat map, checking what each screen shows against StubServer's answers. The static helpers
 * build on one another: openOrari reaches the showtimes, cells and tapShow read and tap a show,
 * choose picks a row in a list dialog, and openMap chains them, with a login when one is asked
 * for, until the map has placed seat B1. Steps that start loading are followed by Ui.await or
 * Ui.idle before views are read, so the helpers must run in that order.
 * PrenotaCinecardFragmentTest imports these helpers statically.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardalio.helper.SeatMap;
import com.gardalio.testsupport.StubServer;
import com.gardalio.testsupport.Ui;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J6 showtimes and J7 seat map, from the film list, against the stand-in server (cinema 1, film 101). */
@RunWith(RobolectricTestRunner.class)
public class OrariMappaFragmentTest {

	/**
	 * Film and cinema names are compared exactly with the adapters' TitoloFilm and cinema values,
	 * so they must match the server's spelling and case.
	 */
	static final String FILM = "ALBA SUL GARDA", CINEMA = "MULTISALA GARDA";

	/** Today's films → the film → the cinema chooser's list → the cinema: the showtimes screen. */
	static MainActivity openOrari(String film, String cinema) {
		// Each call starts StubServer and opens a fresh MainActivity, so a test can call openOrari
		// twice to reach a second film.
		StubServer.start();
		final MainActivity main = Ui.openMain(0, 0);
		final ListView films = (ListView) main.findViewById(R.id.films_ListView);
		// The film list is read only once its adapter holds at least one row.
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return films.getAdapter() != null && films.getAdapter().getCount() > 0;
			}
		});
		// Every row whose TitoloFilm equals film is clicked through a view the adapter builds;
		// with no match nothing is clicked, and the wait for the cinema list below cannot be met.
		for (int i = 0; i < films.getAdapter().getCount(); i++)
			if (film.equals(((HashMap<String, String>) films.getAdapter().getItem(i)).get("TitoloFilm")))
				films.getAdapter().getView(i, null, films).performClick();
		// The fragment shown after the click is taken as the cinema chooser; its list is looked up
		// again on every check until the adapter reports at least one group.
		final Fragment chooser = Ui.shown(main);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				ExpandableListView list = (ExpandableListView) chooser.getView().findViewById(R.id.cinema_ListView);
				return list != null && list.getExpandableListAdapter().getGroupCount() > 0;
			}
		});
		ExpandableListView list = (ExpandableListView) chooser.getView().findViewById(R.id.cinema_ListView);
		ExpandableListAdapter cinemas = list.getExpandableListAdapter();
		// Cinemas sit as children under groups, so every group is searched and every child whose
		// cinema value matches is clicked.
		for (int g = 0; g < cinemas.getGroupCount(); g++)
			for (int c = 0; c < cinemas.getChildrenCount(g); c++)
				if (cinema.equals(((HashMap<String, String>) cinemas.getChild(g, c)).get("cinema")))
					cinemas.getChildView(g, c, false, null, list).performClick();
		// The wait ends only when the shown fragment is an OrariFragment whose showtime list
		// already has an adapter, so callers can read the showtimes at once.
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return Ui.shown(main) instanceof OrariFragment && showtimes(main).getAdapter() != null;
			}
		});
		return main;
	}

	/**
	 * Looks the list up in whatever fragment is shown, so it is only valid while the OrariFragment
	 * is on screen.
	 */
	static ListView showtimes(MainActivity main) {
		return (ListView) Ui.shown(main).getView().findViewById(R.id.orari_ListView);
	}

	/**
	 * Formats today plus offset days with the default locale's full weekday and month names, the
	 * text the section headers carry; Calendar.add rolls over month and year ends, so offset 4 is
	 * always the date four days ahead.
	 */
	static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("EEEE dd MMMM yyyy").format(c.getTime());
	}

	/** The shown showtime cells, as "day header | time | hall", with their views. */
	static HashMap<String, View> cells(MainActivity main) {
		// A LinkedHashMap keeps the keys in adapter order, which the first test compares as a
		// list; a repeated key keeps its first position and only its view is replaced.
		HashMap<String, View> cells = new LinkedHashMap<String, View>();
		ListView list = showtimes(main);
		// Rows whose section header is hidden inherit the last visible header; before any visible
		// header a key starts with null.
		String header = null;
		for (int r = 0; r < list.getAdapter().getCount(); r++) {
			// Each row is built fresh by the adapter with no recycled view, so the cells read and
			// clicked are these new views, not the ones on screen.
			View row = list.getAdapter().getView(r, null, list);
			TextView section = (TextView) row.findViewById(R.id.orari_section);
			if (section.getVisibility() == View.VISIBLE) header = section.getText().toString();
			ViewGroup holder = (ViewGroup) row.findViewById(R.id.cell_itemHolder);
			// A row holds several cell slots; hidden ones are skipped, so only slots with a show
			// become keys.
			for (int i = 0; i < holder.getChildCount(); i++) {
				View cell = holder.getChildAt(i);
				if (cell.getVisibility() == View.VISIBLE)
					cells.put(header + " | " + ((TextView) cell.findViewById(R.id.item_title)).getText() + " | "
							+ ((TextView) cell.findViewById(R.id.item_sala)).getText(), cell);
			}
		}
		return cells;
	}

	/** Taps the cell of the show at that time on the day (offset from today) and returns the ScegliMetodo dialog. */
	static AlertDialog tapShow(MainActivity main, int dayOffset, String time) {
		// Only the day and time prefix is matched, so the hall is ignored and the first matching
		// cell in adapter order is tapped; the dialog returned is simply the latest one recorded,
		// whatever the tap opened.
		for (Map.Entry<String, View> cell : cells(main).entrySet())
			if (cell.getKey().startsWith(day(dayOffset) + " | " + time + " | ")) {
				cell.getValue().performClick();
				Ui.idle();
				return ShadowAlertDialog.getLatestAlertDialog();
			}
		// With no match the error lists every key, so the missing day or time can be seen.
		throw new AssertionError("no show " + dayOffset + " " + time + " in " + cells(main).keySet());
	}

	/**
	 * Reads, through the Robolectric shadow, the labels the AlertDialog was built with, in the
	 * order shown.
	 */
	static List<String> items(Dialog dialog) {
		List<String> items = new ArrayList<String>();
		for (CharSequence item : shadowOf((AlertDialog) dialog).getItems()) items.add(item.toString());
		return items;
	}

	/** Clicks the list item with that label in a list dialog. */
	static void choose(Dialog dialog, String label) {
		ListView list = ((AlertDialog) dialog).getListView();
		// indexOf finds the first item with that exact label; the assertion fails with the full
		// item list when the label is absent instead of clicking position -1.
		int pos = items(dialog).indexOf(label);
		assertTrue(label + " in " + items(dialog), pos >= 0);
		// The position doubles as the row id and no row view is passed; Ui.idle then lets the
		// click's effects run before the caller reads the screen.
		list.performItemClick(null, pos, pos);
		Ui.idle();
	}

	/**
	 * Fills the shown login form with an account StubServer accepts and taps login without waiting
	 * for the result.
	 */
	static void logIn(Fragment login) {
		((EditText) login.getView().findViewById(R.id.email)).setText("mario.rossi@example.com");
		((EditText) login.getView().findViewById(R.id.password)).setText("Prova123");
		login.getView().findViewById(R.id.login).performClick();
	}

	/** The show → the method → (login as mario when asked) → the seat map, loaded. */
	static MainActivity openMap(int dayOffset, String time, int method) {
		// method is a string resource id, turned into the label the method dialog shows.
		final MainActivity main = openOrari(FILM, CINEMA);
		choose(tapShow(main, dayOffset, time), main.getString(method));
		// The login screen is filled only when the chosen method brought it up; otherwise the map
		// opens directly.
		if (Ui.shown(main) instanceof LoginFragment) logIn(Ui.shown(main));
		// The map counts as loaded once seat B1 has been placed, so every show opened this way
		// must have a B1.
		Ui.await(() -> Ui.placedSeat(main, "B1") != null);
		return main;
	}

	/** Taps a seat and returns the ScegliTariffa dialog. */
	static AlertDialog selectDialog(MainActivity main, String id) {
		Ui.tapSeat(main, id);
		// The title assertion fails when the tap raised a warning dialog instead of the fare
		// choice.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.ScegliTariffa), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	/** Taps a seat and picks the fare in ScegliTariffa. */
	static void select(MainActivity main, String id, String fare) {
		choose(selectDialog(main, id), fare);
	}

	/**
	 * Reads a TextView of the fragment currently shown, so the same id is read on the map, the
	 * booking or the Cinecard screen depending on where the test is.
	 */
	static String text(MainActivity main, int id) {
		return ((TextView) Ui.shown(main).getView().findViewById(id)).getText().toString();
	}

	/**
	 * Gives the drawable resource id the seat image was created from, so assertions compare ids
	 * such as seat_free_1 rather than pixels.
	 */
	static int drawn(SeatMap seat) {
		return shadowOf(seat.getImage()).getCreatedFromResId();
	}

	/** Waits for the dialog showing that message and clicks the given button. */
	static void expect(MainActivity main, int message, int button) {
		// button takes DialogInterface constants such as BUTTON_NEGATIVE or BUTTON_NEUTRAL.
		Ui.click(Ui.awaitDialog(main.getString(message)), button);
	}

	@Test
	public void showtimesByDayThenPrenotaAsksLoginAndGoesStraightOnToTheSeatMap() {
		final MainActivity main = openOrari(FILM, CINEMA);
		// From today on, grouped by day: today 15:00 in hall 3, then 18:00 and 21:00 in hall 1 each day.
		String sala = main.getString(R.string.Sala).toLowerCase();
		// The 15:00 show is only on day 0; with two shows on each of days 0 to 4 the list holds 1
		// + 5 × 2 = 11 keys.
		List<String> expected = new ArrayList<String>(Arrays.asList(day(0) + " | 15:00 | " + sala + " 3"));
		for (int d = 0; d <= 4; d++) {
			expected.add(day(d) + " | 18:00 | " + sala + " 1");
			expected.add(day(d) + " | 21:00 | " + sala + " 1");
		}
		assertEquals(expected, new ArrayList<String>(cells(main).keySet()));

		// Day 4 at 21:00 opens the method dialog with three methods in a fixed order.
		AlertDialog methods = tapShow(main, 4, "21:00");
		assertEquals(main.getString(R.string.ScegliMetodo), shadowOf(methods).getTitle().toString());
		assertEquals(Arrays.asList(main.getString(R.string.Prenota), main.getString(R.string.AcquistaCC), main.getString(R.string.AcquistaCinecard)), items(methods));
		choose(methods, main.getString(R.string.Prenota));
		Fragment login = Ui.shown(main);
		assertTrue(login instanceof LoginFragment);
		// The fromOrari argument marks the login as part of the booking path.
		assertTrue(login.getArguments().getBoolean("fromOrari"));

		logIn(login);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return Ui.shown(main) instanceof MappaFragment;
			}
		});
		// The method picked in the dialog is kept in the shared state as prenota.
		assertEquals("prenota", Ui.state().getAcquistaprenota());
		// The login screen left the stack: Back goes to the showtimes.
		main.onBackPressed();
		Ui.idle();
		assertTrue(Ui.shown(main) instanceof OrariFragment);
	}

	@Test
	public void aPosterThatFailsAfterTheShowtimesAreLeftChangesNothing() throws Exception {
		// A 404 for the poster handler makes the image load fail while the showtimes are open.
		StubServer.answer("/iphone/HandlerLocandina.ashx", 404, "no poster");
		try {
			MainActivity main = openOrari(FILM, CINEMA);
			// Leaving the showtimes before the failed load reports back is the case under test.
			main.onBackPressed();
			Ui.idle();
			// The image loader hands on its result after a delay on the (fake) clock.
			for (int i = 0; i < 20; i++) {
				// Twenty steps of 250 ms move the main looper clock on by five seconds in all,
				// with a short real sleep between steps so work on other threads can post back.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
				Thread.sleep(20);
			}
			// The failure must not move the screen: the cinema chooser reached by Back is still
			// shown.
			assertTrue(Ui.shown(main) instanceof ScegliCinemaFragment);
		} finally {
			// Removing the 404 in finally keeps it out of later requests even when an assertion
			// fails.
			StubServer.forget("/iphone/HandlerLocandina.ashx");
		}
	}

	@Test
	public void methodsOfferedAreOnlyThoseTheShowEnablesAndNoneGivesNoAcquistaPrenota() {
		MainActivity main = openOrari("BORGO SEGRETO", CINEMA);
		AlertDialog methods = tapShow(main, 0, "20:30");
		// The cinema takes Cinecard, this show does not.
		assertEquals(Arrays.asList(main.getString(R.string.Prenota), main.getString(R.string.AcquistaCC)), items(methods));
		// Cancelling closes the method dialog before openOrari starts over for the second film.
		Ui.click(methods, DialogInterface.BUTTON_NEGATIVE);

		main = openOrari("7 NOTTI D'ESTATE", CINEMA);
		tapShow(main, 0, "16:00");
		// A show with no method enabled shows NoAcquistaPrenota instead of the method dialog, and
		// closing it leaves the showtimes in place.
		expect(main, R.string.NoAcquistaPrenota, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Ui.shown(main) instanceof OrariFragment);
	}

	@Test
	public void seatMapDrawsSectorsAndLegendUpdatesPriceAndSeatsAndConfermaGoesOnToTheBooking() {
		// Seat drawables end in the sector number: C1 is in sector 1 and E2 in sector 2, and C5 is
		// drawn occupied.
		MainActivity main = openMap(0, "21:00", R.string.Prenota);
		assertEquals(R.drawable.seat_free_1, drawn(Ui.seat(main, "C1")));
		assertEquals(R.drawable.seat_occupied_1, drawn(Ui.seat(main, "C5")));
		assertEquals(R.drawable.seat_free_2, drawn(Ui.seat(main, "E2")));
		// Conferma stays disabled while no seat is selected.
		assertTrue(!main.findViewById(R.id.conferma).isEnabled());

		// The legend popup lists the seat states and then the sector names, all in upper case.
		main.findViewById(R.id.action_maplegenda).performClick();
		PopupWindow legend = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(legend.isShowing());
		List<String> rows = new ArrayList<String>();
		LinearLayout content = (LinearLayout) legend.getContentView();
		for (int i = 0; i < content.getChildCount(); i++) rows.add(((TextView) content.getChildAt(i)).getText().toString());
		assertEquals(Arrays.asList(main.getString(R.string.LegendaPosti).toUpperCase(), main.getString(R.string.PostoLibero).toUpperCase(),
				main.getString(R.string.PostoSelezionato).toUpperCase(), main.getString(R.string.PostoOccupato).toUpperCase(),
				main.getString(R.string.LegendaSettori).toUpperCase(), "NORMALE", "VIP"), rows);
		legend.dismiss();

		// selectDialog only opens the fare dialog, so the next line picks Intero from that same
		// dialog.
		assertEquals(Arrays.asList("Intero", "Ridotto"), items(selectDialog(main, "C7")));
		choose(ShadowAlertDialog.getLatestAlertDialog(), "Intero");
		// A selected seat switches to the booking drawable of its sector.
		assertEquals(R.drawable.seat_booking_1, drawn(Ui.seat(main, "C7")));
		select(main, "C8", "Ridotto");
		// 15,00 € is the Intero fare plus the Ridotto fare, and the seats are listed in the order
		// they were picked.
		assertEquals("15,00 \u20ac", text(main, R.id.prezzo_value));
		assertEquals("C7 - C8", text(main, R.id.posti_value));

		// Conferma hands the price and the seats on to PrenotaFragment through the shared state
		// read below.
		main.findViewById(R.id.conferma).performClick();
		Ui.idle();
		assertTrue(Ui.shown(main) instanceof PrenotaFragment);
		assertEquals(15f, Ui.state().getCurPrezzo(), 0.001f);
		assertEquals(2, Ui.state().getCurPosti().size());
	}

	@Test
	public void seatsMustFollowOnAndTouchSoldOnesAndOnlyAnEndSeatIsReleased() {
		MainActivity main = openMap(0, "18:00", R.string.Prenota);
		// Row C has C5 and C6 sold: the first seat must touch them.
		Ui.tapSeat(main, "C3");
		// C3 would not touch the sold seats and is refused; C4, next to C5, is accepted.
		expect(main, R.string.PostiAdiacenti, DialogInterface.BUTTON_NEGATIVE);
		select(main, "C4", "Intero");
		// C2 is refused while C3 is free, as each new seat must follow on from the last one
		// picked.
		Ui.tapSeat(main, "C2");
		expect(main, R.string.PostiAdiacenti, DialogInterface.BUTTON_NEGATIVE);
		select(main, "C3", "Ridotto");
		select(main, "C2", "Intero");
		assertEquals("C4 - C3 - C2", text(main, R.id.posti_value));
		assertEquals("23,50 \u20ac", text(main, R.id.prezzo_value));

		// Not the middle seat, nor the one by the sold seats (it would leave the others apart from them).
		Ui.tapSeat(main, "C3");
		expect(main, R.string.PostiAdiacenti, DialogInterface.BUTTON_NEGATIVE);
		Ui.tapSeat(main, "C4");
		expect(main, R.string.PostiAdiacenti, DialogInterface.BUTTON_NEGATIVE);
		// C2, the end away from the sold seats, is released with no dialog.
		Ui.tapSeat(main, "C2");
		assertEquals("C4 - C3", text(main, R.id.posti_value));
		// Dropping C2, taken at Intero, brings 23,50 € down to 15,00 €, so Intero costs 8,50 € at
		// this show and Ridotto 15,00 − 8,50 = 6,50 €.
		assertEquals("15,00 \u20ac", text(main, R.id.prezzo_value));
		// The released seat goes back to the free drawable of its sector.
		assertEquals(R.drawable.seat_free_1, drawn(Ui.seat(main, "C2")));
	}

	@Test
	public void reservedSeatsAreRefusedDisabledSeatsAskAndANinthSeatIsIgnored() {
		MainActivity main = openMap(0, "18:00", R.string.Prenota);
		// E1 and D2 are both reserved and refused with the same message.
		Ui.tapSeat(main, "E1");
		expect(main, R.string.PostoRiservato, DialogInterface.BUTTON_NEGATIVE);
		Ui.tapSeat(main, "D2");
		expect(main, R.string.PostoRiservato, DialogInterface.BUTTON_NEGATIVE);
		Ui.tapSeat(main, "A1");
		// A1 is a disabled seat: the negative button cancels and leaves nothing selected, while
		// the neutral button goes on to the fare dialog.
		expect(main, R.string.DisabileWarning, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", text(main, R.id.posti_value));
		Ui.tapSeat(main, "A1");
		expect(main, R.string.DisabileWarning, DialogInterface.BUTTON_NEUTRAL);
		choose(ShadowAlertDialog.getLatestAlertDialog(), "Intero");
		Ui.tapSeat(main, "A2");
		// A2, the companion seat, asks with its own warning before the fare dialog.
		expect(main, R.string.AccompagnatoreWarning, DialogInterface.BUTTON_NEUTRAL);
		choose(ShadowAlertDialog.getLatestAlertDialog(), "Intero");
		// A3 to A8 bring the selection to eight seats.
		for (int i = 3; i <= 8; i++) select(main, "A" + i, "Intero");
		Dialog last = ShadowDialog.getLatestDialog();

		// The ninth tap opens no dialog: the latest dialog is still the last fare dialog, already
		// closed.
		Ui.tapSeat(main, "A9");
		assertTrue(ShadowDialog.getLatestDialog() == last && !last.isShowing());
		assertEquals("A1 - A2 - A3 - A4 - A5 - A6 - A7 - A8", text(main, R.id.posti_value));
		// Eight Intero seats at 8,50 € each give 68,00 €.
		assertEquals("68,00 \u20ac", text(main, R.id.prezzo_value));
	}

	@Test
	public void aSeatWithoutFaresIsRefusedAndASingleFareIsTakenAndHandedOnWithTheSeat() {
		MainActivity main = openMap(0, "15:00", R.string.Prenota);
		Ui.tapSeat(main, "A1");
		// A1 of the 15:00 show has no fare and is refused with NoPriceTicket.
		expect(main, R.string.NoPriceTicket, DialogInterface.BUTTON_NEGATIVE);
		Dialog last = ShadowDialog.getLatestDialog();
		// B1 has one fare, taken without opening the fare dialog, so the latest dialog does not
		// change.
		Ui.tapSeat(main, "B1");
		assertTrue(ShadowDialog.getLatestDialog() == last);
		assertEquals("B1", text(main, R.id.posti_value));
		assertEquals("6,00 \u20ac", text(main, R.id.prezzo_value));

		main.findViewById(R.id.conferma).performClick();
		Ui.idle();
		assertTrue(Ui.shown(main) instanceof PrenotaFragment);
		// The seat handed on carries its ticket id and its single fare, Unico.
		assertEquals("301", Ui.state().getCurPosti().get(0).idbiglietto);
		assertEquals("Unico", Ui.state().getCurPosti().get(0).getTariffa().get("biglietto"));
	}
}
