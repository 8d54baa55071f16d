/*
 * Carries a seat choice from the map through PrenotaFragment or CinecardFragment to the booking
 * list, checking StubServer's answers at each step. It reaches the map with
 * OrariMappaFragmentTest's static helpers; its own two helpers wait for a server message by its
 * opening text and then check that tab 3 lists the booking under the pickup code read from that
 * message. The first test relies on StubServer keeping what it was sent, since the seats booked
 * there show as sold when the same show's map is loaded again.
 */
package com.gardalio.webtic2;

import static com.gardalio.webtic2.OrariMappaFragmentTest.choose;
import static com.gardalio.webtic2.OrariMappaFragmentTest.drawn;
import static com.gardalio.webtic2.OrariMappaFragmentTest.expect;
import static com.gardalio.webtic2.OrariMappaFragmentTest.openMap;
import static com.gardalio.webtic2.OrariMappaFragmentTest.select;
import static com.gardalio.webtic2.OrariMappaFragmentTest.tapShow;
import static com.gardalio.webtic2.OrariMappaFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.testsupport.Ui;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J11 booking and J12 Cinecard, from the film list, against the stand-in server (cinema 1, film 101, day 4). */
@RunWith(RobolectricTestRunner.class)
public class PrenotaCinecardFragmentTest {

	/** Waits for a dialog whose message starts with the text; returns the dialog. */
	private static Dialog awaitMessage(final String start) {
		// A missing or closed dialog counts as not there yet, so the wait also covers the time the
		// request takes.
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				TextView message = d == null || !d.isShowing() ? null : (TextView) d.findViewById(android.R.id.message);
				return message != null && message.getText().toString().startsWith(start);
			}
		});
		// The latest dialog is read again after the wait and taken to be the one just matched.
		return ShadowDialog.getLatestDialog();
	}

	/** Confirms the server's OK message and checks that tab 3 lists the booking of its pickup code with those seats. */
	private static void landsOnTheCinemasBookings(final MainActivity main, Dialog ok, String seats) {
		// The pickup code is the word after Codice ritiro in the message; \w+ stops at the first
		// non-word character, such as a period.
		Matcher code = Pattern.compile("Codice ritiro (\\w+)").matcher(((TextView) ok.findViewById(android.R.id.message)).getText());
		assertTrue(code.find());
		// Closing the message moves the app to tab 3, which the next assertion checks at once.
		Ui.click(ok, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, main.mTabHost.getCurrentTab());
		// The booking list is read only once it has rows.
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return Ui.shown(main) instanceof MyPrenotazioniFragment
						&& ((ListView) Ui.shown(main).getView().findViewById(R.id.prenotazioni_ListView)).getAdapter().getCount() > 0;
			}
		});
		// The bookings screen is opened for cinema 1, the cinema of the show booked.
		assertEquals("1", Ui.shown(main).getArguments().getString("cinema"));
		ListView list = (ListView) Ui.shown(main).getView().findViewById(R.id.prenotazioni_ListView);
		String found = null;
		// Every row is scanned and the last one with the code wins; with no match found stays null
		// and the assertion fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			HashMap<String, Object> booking = (HashMap<String, Object>) list.getAdapter().getItem(i);
			if (code.group(1).equals(booking.get("CODICE_RITIRO"))) found = (String) booking.get("listaPosti");
		}
		assertEquals(seats, found);
	}

	@Test
	public void bookingShowsTheChoiceSendsItLandsOnTheBookingsAndTheSeatsAreThenSold() {
		final MainActivity main = openMap(4, "21:00", R.string.Prenota);
		// F5 and F6 take the VIP fares this sector offers.
		select(main, "F5", "Intero VIP");
		select(main, "F6", "Ridotto VIP");
		main.findViewById(R.id.conferma).performClick();
		Ui.idle();
		assertTrue(Ui.shown(main) instanceof PrenotaFragment);
		// The booking screen shows the day in upper case and the cinema name in the server's mixed
		// case, unlike the CINEMA constant used in the chooser.
		assertEquals(OrariMappaFragmentTest.day(4).toUpperCase(), text(main, R.id.data_value));
		assertEquals("21:00", text(main, R.id.ora_value));
		assertEquals("1", text(main, R.id.sala_value));
		assertEquals("21,00 \u20ac", text(main, R.id.prezzo_value));
		assertEquals("F5 - F6", text(main, R.id.posti_value));
		assertEquals("ALBA SUL GARDA", text(main, R.id.titolo));
		assertEquals("Multisala Garda", text(main, R.id.cinema));

		// This second Conferma, on PrenotaFragment, sends the booking.
		main.findViewById(R.id.conferma).performClick();
		landsOnTheCinemasBookings(main, awaitMessage("Prenotazione effettuata."), "F5 - F6");

		// Back on the film tab the same booking is sent again: the server refuses it with its message.
		main.mTabHost.setCurrentTab(0);
		Ui.idle();
		// PrenotaFragment is still shown on tab 0, so Conferma sends the same seats again and the
		// server's refusal names F5.
		main.findViewById(R.id.conferma).performClick();
		Ui.click(Ui.awaitDialog("Il posto F5 non è più disponibile"), DialogInterface.BUTTON_NEGATIVE);

		// The show's map now has F5 and F6 sold.
		main.onBackPressed();
		Ui.idle();
		main.onBackPressed();
		Ui.idle();
		choose(tapShow(main, 4, "21:00"), main.getString(R.string.Prenota));
		// The wait lasts until the reloaded map gives F5 the status its sold seats now have.
		Ui.await(() -> Ui.placedSeat(main, "F5") != null && "1".equals(Ui.seat(main, "F5").getStatus()));
		assertEquals(R.drawable.seat_love_sx_occupied, drawn(Ui.seat(main, "F5")));
		// Tapping a sold seat adds nothing to the selection.
		Ui.tapSeat(main, "F5");
		assertEquals("", text(main, R.id.posti_value));
		// Releasing F7 of F7-F8, the hall's last seats, would leave F8 apart from the sold F6.
		select(main, "F7", "Intero VIP");
		select(main, "F8", "Intero VIP");
		Ui.tapSeat(main, "F7");
		expect(main, R.string.PostiAdiacenti, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("F7 - F8", text(main, R.id.posti_value));
	}

	@Test
	public void cinecardNeedsNumberAndPinRefusesVipAndAWrongPinAndBooksWithTheRightOne() {
		MainActivity main = openMap(4, "18:00", R.string.AcquistaCinecard);
		// With Cinecard a VIP seat such as E2 is refused with NoCinecardVip.
		Ui.tapSeat(main, "E2");
		expect(main, R.string.NoCinecardVip, DialogInterface.BUTTON_NEGATIVE);
		// Cinecard seats are taken without a fare dialog and cost nothing, so the total stays 0,00
		// €.
		Ui.tapSeat(main, "B5");
		Ui.tapSeat(main, "B6");
		assertEquals("B5 - B6", text(main, R.id.posti_value));
		assertEquals("0,00 \u20ac", text(main, R.id.prezzo_value));
		main.findViewById(R.id.conferma).performClick();
		Ui.idle();
		assertTrue(Ui.shown(main) instanceof CinecardFragment);

		main.findViewById(R.id.acquista).performClick();
		// Acquista with number and PIN left empty is stopped with CinecardMissing.
		expect(main, R.string.CinecardMissing, DialogInterface.BUTTON_NEGATIVE);
		((EditText) main.findViewById(R.id.numero)).setText("7001000123");
		((EditText) main.findViewById(R.id.pin)).setText("1111");
		main.findViewById(R.id.acquista).performClick();
		// A wrong PIN gets the server's refusal, awaited by its text.
		Ui.click(Ui.awaitDialog("Numero Cinecard o PIN non validi"), DialogInterface.BUTTON_NEGATIVE);

		((EditText) main.findViewById(R.id.pin)).setText("2468");
		// The same number with the right PIN books the seats.
		main.findViewById(R.id.acquista).performClick();
		landsOnTheCinemasBookings(main, awaitMessage("Prenotazione con Cinecard effettuata."), "B5 - B6");
	}

	@Test
	public void aCinecardTakesASeatThatHasNoFare() {
		// With Prenota, A1 of the 15:00 show is refused with NoPriceTicket; with Cinecard it is
		// taken at 0,00 € without any fare.
		MainActivity main = openMap(0, "15:00", R.string.AcquistaCinecard);
		Ui.tapSeat(main, "A1");
		assertEquals("A1", text(main, R.id.posti_value));
		assertEquals("0,00 \u20ac", text(main, R.id.prezzo_value));
	}
}
