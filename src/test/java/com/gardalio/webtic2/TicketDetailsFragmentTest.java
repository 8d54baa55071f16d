/*
 * Drives the ticket-details screen end to end under Robolectric against StubServer. book walks
 * from the film list through cinema, show and seat map to PrenotaFragment, and reads the pick-up
 * code out of the confirmation dialog. openCard then opens that booking's card from the bookings
 * list. The first test checks the barcode and seat rows, deletes the booking, and reopens the seat
 * map in a new MainActivity to see the seats free again. The second test checks a purchase's
 * fiscal rows and hidden trash button. It then shows that cancelling the delete dialog keeps the
 * card, and that a delete with the server stopped ends on ServerError and leaves the booking
 * listed.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.testsupport.StubServer;
import com.gardalio.testsupport.Ui;
import com.google.zxing.BarcodeFormat;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J15: ticket details, fiscal rows, and deleting a booking made through the app (cinema 1, film 102, hall H2). */
@RunWith(RobolectricTestRunner.class)
public class TicketDetailsFragmentTest {

	/** Waits for a list dialog and taps its row with the label. */
	private static void chooseItem(final String label) {
		// A one-slot array lets the anonymous Callable record the dialog it finds, since locals
		// captured by it must be effectively final.
		final AlertDialog[] found = new AlertDialog[1];
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Only a showing AlertDialog with a non-null list view qualifies, so a
				// message-only dialog that happens to be latest is passed over and the check runs
				// again.
				if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getListView() != null) found[0] = (AlertDialog) d;
				return found[0] != null;
			}
		});
		ListView items = found[0].getListView();
		// Every row whose toString equals the label is clicked, so duplicate labels get several
		// clicks and an absent label clicks nothing, leaving the caller's next wait to fail.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (label.equals(items.getAdapter().getItem(i).toString())) items.performItemClick(null, i, i);
		Ui.idle();
	}

	/** Film BORGO SEGRETO → MULTISALA GARDA → today's first show → Prenota (logging mario in if asked) → seat map. */
	private static void openSeatMap(final MainActivity main) throws Exception {
		final ListView films = (ListView) main.findViewById(R.id.films_ListView);
		// The film list fills only after loading, so a non-empty adapter is awaited before it is
		// scanned.
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return films.getAdapter() != null && films.getAdapter().getCount() > 0;
			}
		});
		// Each item is a HashMap keyed by TitoloFilm; the matching row's view is built from the
		// adapter and clicked, so the choice works without a laid-out list.
		for (int i = 0; i < films.getAdapter().getCount(); i++)
			if ("BORGO SEGRETO".equals(((HashMap<?, ?>) films.getAdapter().getItem(i)).get("TitoloFilm")))
				films.getAdapter().getView(i, null, films).performClick();
		// Cinema 1 is chosen on ScegliCinemaFragment, and OrariFragment is awaited in turn before
		// its show list is read.
		MyPrenotazioniFragmentTest.awaitShown(main, ScegliCinemaFragment.class);
		MyPrenotazioniFragmentTest.tapCinema(main, "1");
		MyPrenotazioniFragmentTest.awaitShown(main, OrariFragment.class);
		final ListView shows = (ListView) main.findViewById(R.id.orari_ListView);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return shows.getAdapter() != null && shows.getAdapter().getCount() > 0;
			}
		});
		// Row 0 is the first show listed; the first child of its cell_itemHolder is the time cell
		// whose click brings up the list dialog with Prenota.
		View row = shows.getAdapter().getView(0, null, shows);
		((ViewGroup) row.findViewById(R.id.cell_itemHolder)).getChildAt(0).performClick();
		chooseItem(main.getString(R.string.Prenota));
		// A login screen comes up only when nobody is logged in; logging in there is expected to
		// carry on to MappaFragment, so one path serves both cases.
		if (Ui.shown(main) instanceof LoginFragment) {
			MyPrenotazioniFragmentTest.login(main, MappaFragment.class);
		}
		MyPrenotazioniFragmentTest.awaitShown(main, MappaFragment.class);
		// Seat A1 being placed is taken as the sign that the seat map has been drawn.
		Ui.await(() -> Ui.placedSeat(main, "A1") != null);
	}

	/** Books the seats (fare Intero each) through the seat map and PrenotaFragment; returns the pick-up code. */
	private static String book(MainActivity main, String... ids) throws Exception {
		openSeatMap(main);
		// Each tapped seat opens a fare list and Intero is picked for it, so two ids give two
		// Intero tickets.
		for (String id : ids) {
			Ui.tapSeat(main, id);
			chooseItem("Intero");
		}
		// The seat map's conferma leads to PrenotaFragment, whose own conferma sends the booking.
		main.findViewById(R.id.conferma).performClick();
		Ui.idle();
		MyPrenotazioniFragmentTest.awaitShown(main, PrenotaFragment.class);
		((PrenotaFragment) Ui.shown(main)).getView().findViewById(R.id.conferma).performClick();
		final Dialog[] ok = new Dialog[1];
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				TextView m = d == null ? null : (TextView) d.findViewById(android.R.id.message);
				// The dialog counts only once its message starts with Prenotazione effettuata, so
				// earlier or unrelated dialogs are ignored.
				if (m != null && d.isShowing() && m.getText().toString().startsWith("Prenotazione effettuata")) ok[0] = d;
				return ok[0] != null;
			}
		});
		// The pick-up code is the run of word characters after Codice ritiro; for a message ending
		// Codice ritiro WT123 the group is WT123.
		Matcher code = Pattern.compile("Codice ritiro (\\w+)").matcher(((TextView) ok[0].findViewById(android.R.id.message)).getText());
		assertTrue(code.find());
		// The negative button dismisses the confirmation; the caller then expects the bookings
		// tab.
		Ui.click(ok[0], DialogInterface.BUTTON_NEGATIVE);
		return code.group(1);
	}

	/**
	 * Builds a fresh row view for position i straight from the adapter, so rows can be read
	 * whether or not the list is laid out.
	 */
	private static View row(ListView lines, int i) {
		return lines.getAdapter().getView(i, null, lines);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Looks up the row for code, clicks it and returns the TicketDetailsFragment then shown; the
	 * code must already be listed or getView gets a negative position.
	 */
	private static TicketDetailsFragment openCard(MainActivity main, ListView list, String code) {
		int p = MyPrenotazioniFragmentTest.position(list, code);
		list.getAdapter().getView(p, null, list).performClick();
		MyPrenotazioniFragmentTest.awaitShown(main, TicketDetailsFragment.class);
		return (TicketDetailsFragment) Ui.shown(main);
	}

	@Test
	public void bookingMadeInTheAppShowsItsTicketsAndDeletingItFreesItsSeats() throws Exception {
		StubServer.start();
		// openMain(0, 0) starts on the first tab; after booking the app is expected to have moved
		// itself to tab 3.
		MainActivity main = Ui.openMain(0, 0);
		final String code = book(main, "C3", "C4");
		assertEquals(3, main.mTabHost.getCurrentTab());
		MyPrenotazioniFragmentTest.awaitShown(main, MyPrenotazioniFragment.class);
		final ListView list = (ListView) ((MyPrenotazioniFragment) Ui.shown(main)).getView().findViewById(R.id.prenotazioni_ListView);
		// The new booking shows up only after the list reloads, so its position is awaited rather
		// than read once.
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return MyPrenotazioniFragmentTest.position(list, code) >= 0;
			}
		});

		View details = openCard(main, list, code).getView();
		// A booking's card is titled PRENOTAZIONE, unlike the ACQUISTO of a purchase in the other
		// test.
		assertEquals("PRENOTAZIONE", text(details, R.id.welcome));
		ListView lines = (ListView) details.findViewById(R.id.prenotazioni_ListView);
		// Row 0 carries the barcode, which must match pixel for pixel a CODE_128 bitmap of the
		// pick-up code at 1500 by 300 from the app state's own encoder.
		BitmapDrawable barcode = (BitmapDrawable) ((ImageView) row(lines, 0).findViewById(R.id.cell_barcode)).getDrawable();
		assertTrue(barcode.getBitmap().sameAs(Ui.state().encodeAsBitmap(code, BarcodeFormat.CODE_128, 1500, 300)));
		// Three rows: the barcode row, then one row per booked seat in booking order, C3 before
		// C4.
		assertEquals(3, lines.getAdapter().getCount());
		assertEquals("Posto: C3", text(row(lines, 1), R.id.cell_posto));
		assertEquals("Posto: C4", text(row(lines, 2), R.id.cell_posto));
		// The Intero price appears with a comma decimal and a trailing euro sign.
		assertEquals("Prezzo: 8,50 €", text(row(lines, 2), R.id.cell_prezzo));

		details.findViewById(R.id.trash).performClick();
		// The neutral button of SicuroCancellaPreno confirms the delete; the second test uses the
		// negative one to cancel.
		Ui.click(Ui.awaitDialog(main.getString(R.string.SicuroCancellaPreno)), DialogInterface.BUTTON_NEUTRAL);
		MyPrenotazioniFragmentTest.awaitShown(main, MyPrenotazioniFragment.class);
		// The list reloads after the delete, so the code's absence is awaited.
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return MyPrenotazioniFragmentTest.position(list, code) < 0;
			}
		});

		// A new MainActivity reloads the seat map from StubServer, so status 0 on both seats
		// reflects the server's state, not the old screen.
		MainActivity again = Ui.openMain(0, 0);
		openSeatMap(again);
		assertEquals("0", Ui.seat(again, "C3").getStatus());
		assertEquals("0", Ui.seat(again, "C4").getStatus());
	}

	@Test
	public void purchaseShowsFiscalRowsAndAFailedDeleteGivesServerError() {
		StubServer.start();
		// openMain(2, 0) starts on the account tab; after login the test moves to tab 3, where
		// pickCinema chooses cinema 1 and returns its list.
		MainActivity main = Ui.openMain(2, 0);
		MyPrenotazioniFragmentTest.login(main, WebticFragment.class);
		main.mTabHost.setCurrentTab(3);
		MyPrenotazioniFragmentTest.awaitShown(main, TicketsFragment.class);
		ListView list = MyPrenotazioniFragmentTest.pickCinema(main, "1");

		// WT510002 is a purchase: its card is titled ACQUISTO and its trash button is gone.
		View purchase = openCard(main, list, "WT510002").getView();
		assertEquals("ACQUISTO", text(purchase, R.id.welcome));
		assertEquals(View.GONE, purchase.findViewById(R.id.trash).getVisibility());
		final ListView fiscal = (ListView) purchase.findViewById(R.id.prenotazioni_ListView);
		// Fiscal rows load after the card opens, so a count of three is awaited before any row is
		// read.
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return fiscal.getAdapter().getCount() == 3;
			}
		});
		assertEquals("Tariffa: Intero", text(row(fiscal, 1), R.id.cell_tariffa));
		// The seal view shows on a purchase's ticket row and is hidden on a booking's, as the
		// WT510001 check below confirms.
		assertEquals(View.VISIBLE, row(fiscal, 1).findViewById(R.id.cell_sigillo).getVisibility());

		// Back returns to the bookings list, and the same list view is used again to open the next
		// card.
		main.onBackPressed();
		Ui.idle();
		MyPrenotazioniFragmentTest.awaitShown(main, MyPrenotazioniFragment.class);
		View booking = openCard(main, list, "WT510001").getView();
		ListView lines = (ListView) booking.findViewById(R.id.prenotazioni_ListView);
		assertEquals(View.GONE, row(lines, 1).findViewById(R.id.cell_sigillo).getVisibility());
		booking.findViewById(R.id.trash).performClick();
		// The negative button cancels, so the details screen stays.
		Ui.click(Ui.awaitDialog(main.getString(R.string.SicuroCancellaPreno)), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Ui.shown(main) instanceof TicketDetailsFragment);

		// With the server stopped the confirmed delete fails on ServerError. The server is
		// restarted before the dialog is dismissed so the list shown next can load, and WT510001
		// must still be there.
		StubServer.stop();
		booking.findViewById(R.id.trash).performClick();
		Ui.click(Ui.awaitDialog(main.getString(R.string.SicuroCancellaPreno)), DialogInterface.BUTTON_NEUTRAL);
		Dialog error = Ui.awaitDialog(main.getString(R.string.ServerError));
		StubServer.start();
		Ui.click(error, DialogInterface.BUTTON_NEGATIVE);
		MyPrenotazioniFragmentTest.awaitShown(main, MyPrenotazioniFragment.class);
		assertTrue(MyPrenotazioniFragmentTest.position(list, "WT510001") >= 0);
	}
}
