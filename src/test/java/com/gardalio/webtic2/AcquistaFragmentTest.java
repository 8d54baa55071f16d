/*
 * Drives the app through Robolectric from the film list to the seat map and the purchase screen,
 * then checks card purchases against StubServer: the order of the card field checks, accepted and
 * refused payments, coupon verification and locking, and holds released by back, up or failures.
 * Every test begins with acquista or seatMap, which start the server, mark the user logged in
 * through the shared state and walk the UI by tapping rows and dialog items. Seat status is read
 * back over HTTP from the server's own map, so assertions see what the server holds rather than
 * what the app shows. Tests that switch StandInServer payment acceptance or override an answer
 * undo it in finally, because the other tests expect the gateway to refuse and the default answers
 * to apply.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.helper.MapCustom;
import com.gardalio.helper.SeatMap;
import com.gardalio.stubserver.StandInServer;
import com.gardalio.testsupport.StubServer;
import com.gardalio.testsupport.Ui;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** J13: buying seats by credit card, with the Ticketo coupon (cinema 3, film 102, one show per test). */
@RunWith(RobolectricTestRunner.class)
public class AcquistaFragmentTest {

	/**
	 * Coupon code the server accepts in these tests: applyCoupon with it gives 4,00 € for one
	 * full-fare seat and 14,00 € for the two VIP seats of row E.
	 */
	private static final String COUPON = "TKT5A9C3E71";

	/**
	 * Two seats bought with an accepted card must end on tab 3 with a CREDIT CARD booking of 17.0,
	 * and B4 reported sold by the server.
	 */
	@Test
	public void buyingWithAnAcceptedCardEndsOnTheCinemaBookingsWithTheSeatsSold() {
		MainActivity main = acquista(1, "17:45", "B4", "B5");
		fillCard(main, "4111111111111111", "123");
		// Acceptance is server-wide, so it is turned back off in finally even when a step throws.
		StandInServer.setPaymentAccepted(true);
		try {
			main.findViewById(R.id.acquista).performClick();
			Ui.click(Ui.awaitDialog(main.getString(R.string.PaymentOk)), DialogInterface.BUTTON_NEGATIVE);
		} finally {
			StandInServer.setPaymentAccepted(false);
		}
		assertEquals(3, main.mTabHost.getCurrentTab());
		// awaitBooking matches on this show's date and time and on the seat list joined with " -
		// ", here "B4 - B5".
		HashMap<String, Object> order = awaitBooking(main, "B4 - B5");
		assertEquals("CREDIT CARD", order.get("TIPO_PRENOTAZIONE"));
		assertEquals("17.0", order.get("prezzoTotale"));
		assertEquals("1", seatStatus("B4"));
	}

	@Test
	public void cardChecksRunInOrderAndAnUnpaidCardFreesTheSeats() {
		MainActivity main = acquista(1, "22:00", "B4", "B5");
		String missing = main.getString(R.string.ErrorCCMissing);
		Button buy = (Button) main.findViewById(R.id.acquista);
		buy.performClick();
		Ui.click(Ui.awaitDialog(missing), DialogInterface.BUTTON_NEGATIVE);
		chooseCircuit(main);
		((EditText) main.findViewById(R.id.numero)).setText("411111111111111");
		buy.performClick();
		Ui.click(Ui.awaitDialog(missing), DialogInterface.BUTTON_NEGATIVE);
		((EditText) main.findViewById(R.id.numero)).setText("4111111111111111");
		buy.performClick();
		Ui.click(Ui.awaitDialog(missing), DialogInterface.BUTTON_NEGATIVE);
		pickExpiry(main);
		((EditText) main.findViewById(R.id.cvv2)).setText("12");
		buy.performClick();
		Ui.click(Ui.awaitDialog(missing), DialogInterface.BUTTON_NEGATIVE);

		// An empty holder is accepted; the gateway, left alone, refuses the card. A second quick tap (taps reach
		// only an enabled button) makes no second payment.
		((EditText) main.findViewById(R.id.cvv2)).setText("123");
		// The button is tapped a second time only if it is still enabled after the first tap.
		for (int i = 0; i < 2; i++) if (buy.isEnabled()) buy.performClick();
		Ui.click(Ui.awaitDialog(main.getString(R.string.PaymentCCError)), DialogInterface.BUTTON_NEGATIVE);
		// The refusal releases both held seats on the server.
		awaitSeats("0", "B4", "B5");
		// Waits until no progress dialog is showing, so that any second refusal would already be
		// among the shown dialogs when they are counted.
		Ui.await(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return false;
			return true;
		});
		int refusals = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView text = (TextView) d.findViewById(android.R.id.message);
			if (text != null && main.getString(R.string.PaymentCCError).contentEquals(text.getText())) refusals++;
		}
		assertEquals(1, refusals);
		// After a refusal the purchase screen stays open for another try.
		assertTrue(Ui.shown(main) instanceof AcquistaFragment);
	}

	/**
	 * Another session holds C5 after the app picked it but before Conferma, so the app's hold
	 * fails with BloccoError and the map is shown again.
	 */
	@Test
	public void aSeatHeldByAnotherBuyerGivesBloccoErrorAndGoesBack() {
		MainActivity main = seatMap(2, "22:00");
		pick(main, "C5");
		post("setBloccoPostiIPH", "C5");
		try {
			main.findViewById(R.id.conferma).performClick();
			Ui.click(Ui.awaitDialog(main.getString(R.string.BloccoError)), DialogInterface.BUTTON_NEGATIVE);
			assertTrue(Ui.shown(main) instanceof MappaFragment);
		} finally {
			post("setSbloccoPostiIPH", "C5");
		}
	}

	@Test
	public void backAndUpFreeTheHeldSeats() {
		MainActivity main = acquista(3, "17:45", "B4");
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Ui.await(() -> Ui.shown(main) instanceof MappaFragment);
		assertEquals("0", seatStatus("B4"));

		main.findViewById(R.id.conferma).performClick();
		awaitSeats("1", "B4");
		// Home is tapped only once the fragment's blocked flag is set, so the release follows a
		// finished hold.
		Ui.await(() -> ReflectionHelpers.<Boolean>getField(Ui.shown(main), "blocked"));
		shadowOf(main).clickMenuItem(android.R.id.home);
		Ui.await(() -> Ui.shown(main) instanceof MappaFragment);
		assertEquals("0", seatStatus("B4"));
	}

	@Test
	public void oneBackPressWhileTheSeatsAreBeingHeldLeavesOneScreen() {
		MainActivity main = seatMap(0, "17:45");
		pick(main, "B4");
		// The hold's request stays waiting.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		try {
			// No AsyncTask runs, so the purchase screen appears while its hold is still pending. A
			// single back press must then bring back the map.
			main.findViewById(R.id.conferma).performClick();
			Ui.idle();
			assertTrue(Ui.shown(main) instanceof AcquistaFragment);
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			Ui.idle();
			assertTrue(Ui.shown(main) instanceof MappaFragment);
		} finally {
			// Clearing the override in finally lets later tests run their tasks again.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	@Test
	public void cancellingACouponLockedWithTheSeatsUnlocksIt() {
		MainActivity main = acquista(0, "22:00", "B4");
		applyCoupon(main, COUPON, "4,00 €");
		// Back and Conferma again: the screen opens with the coupon, locked with the seats.
		shadowOf(main).clickMenuItem(android.R.id.home);
		Ui.await(() -> Ui.shown(main) instanceof MappaFragment);
		main.findViewById(R.id.conferma).performClick();
		awaitSeats("1", "B4");

		// The reopened screen brought back the applied coupon, so the coupon button reads Cancel.
		Button cancel = (Button) main.findViewById(R.id.promocode_btn);
		assertEquals(main.getString(R.string.Cancel), cancel.getText().toString());
		cancel.performClick();
		// A coupon still locked would be "in use" here.
		((TextView) main.findViewById(R.id.promocode_txt)).setText(COUPON);
		// After the cancel the same button verifies again, and the 4,00 € price shows the code was
		// accepted once more.
		cancel.performClick();
		Ui.await(() -> ((TextView) main.findViewById(R.id.prezzo_value)).getText().toString().equals("4,00 €"));
	}

	@Test
	public void aFailingOrderIdFreesTheSeatsWithServerError() {
		MainActivity main = acquista(3, "22:00", "B4");
		fillCard(main, "4111111111111111", "123");
		// The order-id call answers no id; the seat service (on the same https port) stays up.
		StubServer.answer("/iphone/WSC_Payment_SSB.asmx/getIdOrdine", "<string/>");
		try {
			// Without an order id the purchase stops with ServerError, B4 is freed and the
			// purchase screen stays.
			main.findViewById(R.id.acquista).performClick();
			Ui.click(Ui.awaitDialog(main.getString(R.string.ServerError)), DialogInterface.BUTTON_NEGATIVE);
			awaitSeats("0", "B4");
			assertTrue(Ui.shown(main) instanceof AcquistaFragment);
		} finally {
			// forget brings back the default answer for this path.
			StubServer.forget("/iphone/WSC_Payment_SSB.asmx/getIdOrdine");
		}
	}

	@Test
	public void couponVerificaGivesTheServerMessageOrThePromoPriceAndARefusedCardUnlocksTheCoupon() {
		MainActivity main = acquista(4, "17:45", "E3", "E4");
		TextView code = (TextView) main.findViewById(R.id.promocode_txt);
		Button verifica = (Button) main.findViewById(R.id.promocode_btn);
		TextView price = (TextView) main.findViewById(R.id.prezzo_value);
		assertEquals("23,00 €", price.getText().toString());

		// With an empty code, Verifica asks for one with InsPrezzoPromozionale. An unknown code
		// shows the server's own message, and the button keeps the Verifica label.
		verifica.performClick();
		Ui.click(Ui.awaitDialog(main.getString(R.string.InsPrezzoPromozionale)), DialogInterface.BUTTON_NEGATIVE);
		code.setText("TKT0000000");
		verifica.performClick();
		Ui.click(Ui.awaitDialog("Codice promozionale non valido"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(main.getString(R.string.Verifica), verifica.getText().toString());

		// 4.00 per seat plus the 3.00 VIP supplement.
		code.setText(COUPON);
		verifica.performClick();
		// Two VIP seats at 4.00 + 3.00 each give 14,00 €. Each current seat keeps the 7.00 as its
		// CustomerCharge.
		Ui.await(() -> price.getText().toString().equals("14,00 €"));
		assertFalse(code.isEnabled());
		assertEquals(main.getString(R.string.Cancel), verifica.getText().toString());
		assertEquals(COUPON, Ui.state().getPromo().get("CouponId"));
		for (SeatMap seat : Ui.state().getCurPosti()) assertEquals("7.00", seat.getTicketo().get("CustomerCharge"));

		// The buy locks the coupon; the gateway, left alone, refuses the card and the coupon is unlocked.
		fillCard(main, "4111111111111111", "123");
		main.findViewById(R.id.acquista).performClick();
		// The refusal is searched among all shown dialogs, not only the latest one.
		Ui.click(awaitShown(main.getString(R.string.PaymentCCError)), DialogInterface.BUTTON_NEGATIVE);
		awaitSeats("0", "E3", "E4");

		// With the coupon already unlocked by the refusal, this tap clears the promo at once. The
		// price returns to 23,00 €, the code becomes editable, and the shared state loses both the
		// promo and the per-seat charge.
		verifica.performClick();
		assertEquals("23,00 €", price.getText().toString());
		assertTrue(code.isEnabled());
		assertEquals(main.getString(R.string.Verifica), verifica.getText().toString());
		assertNull(Ui.state().getPromo());
		assertNull(Ui.state().getCurPosti().get(0).getTicketo());
		// A coupon still locked would be "in use" here.
		code.setText(COUPON);
		verifica.performClick();
		Ui.await(() -> price.getText().toString().equals("14,00 €"));
	}

	@Test
	public void buyingWithACouponLocksItAndPaysThePromoPrice() {
		MainActivity main = acquista(4, "22:00", "B4");
		applyCoupon(main, COUPON, "4,00 €");
		fillCard(main, "4111111111111111", "123");
		StandInServer.setPaymentAccepted(true);
		try {
			main.findViewById(R.id.acquista).performClick();
			Ui.click(Ui.awaitDialog(main.getString(R.string.PaymentOk)), DialogInterface.BUTTON_NEGATIVE);
		} finally {
			StandInServer.setPaymentAccepted(false);
		}
		HashMap<String, Object> order = awaitBooking(main, "B4");
		// The booking shows 4.0 while the gateway was charged 400: the amount is sent in
		// hundredths, so 4,00 € becomes 400.
		assertEquals("4.0", order.get("prezzoTotale"));
		assertEquals("400", StandInServer.lastChargedAmount());
	}

	@Test
	public void aPromoPriceOfZeroIsBoughtWithoutTheCardGateway() {
		MainActivity main = acquista(2, "17:45", "B4");
		// This second coupon brings one seat down to 0,00 €.
		applyCoupon(main, "TKT0MAGGIO26", "0,00 €");
		fillCard(main, "4111111111111111", "123");
		// The gateway is left refusing: the purchase must not reach it.
		main.findViewById(R.id.acquista).performClick();
		// PaymentOk appears although the gateway would refuse, so a zero total is booked without
		// charging the card.
		Ui.click(Ui.awaitDialog(main.getString(R.string.PaymentOk)), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("0.0", awaitBooking(main, "B4").get("prezzoTotale"));
	}

	@Test
	public void aCouponLockRefusedWithoutSuccessShowsTheServerMessageAndFreesTheSeats() {
		MainActivity main = acquista(2, "22:00", "D4");
		applyCoupon(main, COUPON, "4,00 €");
		fillCard(main, "4111111111111111", "123");
		// Every request to this SOAP path gets a lock response whose Status carries only a
		// message, and the app must show that message as a refusal.
		String soap = "/iphone/WSC_Iphone.asmx";
		StubServer.answer(soap, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><_lockCouponTicketoResponse>"
				+ "<_lockCouponTicketoResult><Status><Message>Coupon sospeso</Message></Status></_lockCouponTicketoResult></_lockCouponTicketoResponse></soap:Body></soap:Envelope>");
		Dialog refused;
		try {
			main.findViewById(R.id.acquista).performClick();
			// The override is removed in finally, whether or not the message appeared.
			refused = Ui.awaitDialog("Coupon sospeso");
		} finally {
			StubServer.forget(soap);
		}
		Ui.click(refused, DialogInterface.BUTTON_NEGATIVE);
		// A refused lock also frees D4 on the server.
		awaitSeats("0", "D4");
	}

	// ------------------------------------------------------------------ the walk a user takes

	/** Mario, logged in as LoginFragment leaves him, goes film → UCI CINEMAS VERONA → show → "acquista" → seat map. */
	private static MainActivity seatMap(int day, String time) {
		// Login is set straight in the shared state before openMain, so the activity starts logged
		// in.
		StubServer.start();
		Ui.state().setUsername("mario.rossi@example.com");
		Ui.state().setPassword("Prova123");
		Ui.state().setIsLogged(true);
		MainActivity main = Ui.openMain(0, 0);

		ListView films = (ListView) main.findViewById(R.id.films_ListView);
		Ui.await(() -> films.getAdapter().getCount() > 0);
		// Taps the orari cell of each row with this title; the loop goes on past the first match.
		for (int i = 0; i < films.getAdapter().getCount(); i++) {
			if ("BORGO SEGRETO".equals(((HashMap<?, ?>) films.getAdapter().getItem(i)).get("TitoloFilm"))) {
				films.getAdapter().getView(i, null, films).findViewById(R.id.cell_orari).performClick();
			}
		}

		Ui.await(() -> main.findViewById(R.id.cinema_ListView) != null
				&& ((ExpandableListView) main.findViewById(R.id.cinema_ListView)).getExpandableListAdapter().getGroupCount() > 0);
		ExpandableListView cinemas = (ExpandableListView) main.findViewById(R.id.cinema_ListView);
		ExpandableListAdapter ca = cinemas.getExpandableListAdapter();
		for (int g = 0; g < ca.getGroupCount(); g++) {
			for (int c = 0; c < ca.getChildrenCount(g); c++) {
				// Opens the cinema whose id_cinema is 3, in whichever province group it appears.
				if ("3".equals(((HashMap<?, ?>) ca.getChild(g, c)).get("id_cinema"))) ca.getChildView(g, c, false, null, cinemas).performClick();
			}
		}

		// The target day is today plus day, formatted in the default locale like the show list's
		// day headers. For example, day 1 gives tomorrow's full weekday, day, month and year.
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, day);
		String header = new SimpleDateFormat("EEEE dd MMMM yyyy").format(when.getTime());
		Ui.await(() -> main.findViewById(R.id.orari_ListView) != null && ((ListView) main.findViewById(R.id.orari_ListView)).getAdapter() != null);
		ListView shows = (ListView) main.findViewById(R.id.orari_ListView);
		String section = null;
		// Only the first row of a day shows its header, so section keeps the last header seen.
		// Each visible cell under the matching day whose title equals time is tapped.
		for (int r = 0; r < shows.getAdapter().getCount(); r++) {
			View row = shows.getAdapter().getView(r, null, shows);
			TextView head = (TextView) row.findViewById(R.id.orari_section);
			if (head.getVisibility() == View.VISIBLE) section = head.getText().toString();
			ViewGroup cells = (ViewGroup) row.findViewById(R.id.cell_itemHolder);
			for (int c = 0; c < cells.getChildCount(); c++) {
				View cell = cells.getChildAt(c);
				if (header.equals(section) && cell.getVisibility() == View.VISIBLE
						&& time.contentEquals(((TextView) cell.findViewById(R.id.item_title)).getText())) cell.performClick();
			}
		}
		// The map counts as ready once seat A1 has been placed.
		chooseItem(main.getString(R.string.AcquistaCC));
		Ui.await(() -> Ui.placedSeat(main, "A1") != null);
		return main;
	}

	/** Taps each seat where MapCustom draws it and takes the full fare (Intero, or Intero VIP in row E). */
	private static void pick(MainActivity main, String... seats) {
		for (String seat : seats) {
			Ui.tapSeat(main, seat);
			// Row E seats take the VIP fare: E3 gives "Intero VIP", B4 gives "Intero".
			chooseItem("Intero" + (Ui.seat(main, seat).getPosto().get("fila").equals("E") ? " VIP" : ""));
		}
	}

	/** The seat map's Conferma in "acquista" mode: the purchase screen, once it holds the seats. */
	private static MainActivity acquista(int day, String time, String... seats) {
		MainActivity main = seatMap(day, time);
		pick(main, seats);
		main.findViewById(R.id.conferma).performClick();
		// The server must report every given seat as held (status 1) before the screen is checked.
		awaitSeats("1", seats);
		assertTrue(Ui.shown(main) instanceof AcquistaFragment);
		// The server holds the seats before the app hears so: wait for the app too.
		Ui.await(() -> ReflectionHelpers.<Boolean>getField(Ui.shown(main), "blocked"));
		return main;
	}

	/** Enters the coupon and waits for the price that it gives. */
	private static void applyCoupon(MainActivity main, String code, String price) {
		((TextView) main.findViewById(R.id.promocode_txt)).setText(code);
		main.findViewById(R.id.promocode_btn).performClick();
		Ui.await(() -> ((TextView) main.findViewById(R.id.prezzo_value)).getText().toString().equals(price));
	}

	/**
	 * Fills every card field in the order the purchase checks them, with a fixed holder name
	 * containing an ampersand.
	 */
	private static void fillCard(MainActivity main, String pan, String cvv) {
		chooseCircuit(main);
		((EditText) main.findViewById(R.id.numero)).setText(pan);
		((EditText) main.findViewById(R.id.titolare)).setText("Mario & Anna Rossi");
		pickExpiry(main);
		((EditText) main.findViewById(R.id.cvv2)).setText(cvv);
	}

	/** The circuit list fills once the seats are held; VISA is taken from the chooser. */
	private static void chooseCircuit(MainActivity main) {
		TextView type = (TextView) main.findViewById(R.id.type);
		// The tap is repeated on each poll rather than made once, until a list dialog is showing.
		Ui.await(() -> {
			type.performClick();
			return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
					&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null;
		});
		// Cinema 3 takes VISA and MASTERCARD only.
		assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
		chooseItem("VISA");
		assertEquals("VISA", type.getText().toString());
	}

	/** The MonthYearPicker stand-in, confirmed on this month: "MM YYYY". */
	private static void pickExpiry(MainActivity main) {
		main.findViewById(R.id.expire).performClick();
		Ui.idle();
		Ui.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// The confirmed value is two digits, a space and four digits: 7 characters.
		assertEquals(7, ((TextView) main.findViewById(R.id.expire)).getText().length());
	}

	/** A shown dialog with this message, even when a progress dialog came after it (the coupon's unlock). */
	private static Dialog awaitShown(String message) {
		// The one-element array lets the lambda return its match; if several dialogs match, the
		// last one wins.
		Dialog[] found = new Dialog[1];
		Ui.await(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				TextView text = (TextView) d.findViewById(android.R.id.message);
				if (d.isShowing() && text != null && message.contentEquals(text.getText())) found[0] = d;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Taps the row with this text in the shown list dialog. */
	private static void chooseItem(String text) {
		Ui.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getListView() != null;
		});
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		ListAdapter items = list.getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (text.equals(items.getItem(i).toString())) {
				// Clicks the row with its own view and position, then lets the resulting work run
				// before returning.
				list.performItemClick(items.getView(i, null, list), i, i);
				Ui.idle();
				return;
			}
		}
		// A missing row fails the test instead of silently tapping nothing.
		throw new AssertionError("no item " + text);
	}

	/** The bookings the purchase lands on (tab 3, this cinema), and the order of this show with these seats. */
	private static HashMap<String, Object> awaitBooking(MainActivity main, String seats) {
		// The event date uses slashes and is changed to dashes to compare with DataEvento.
		String day = Ui.state().getCurEvento().get("sDataSolare").replace('/', '-'), time = Ui.state().getCurEvento().get("sOraInizio");
		HashMap<String, Object>[] found = new HashMap[1];
		Ui.await(() -> {
			// Polls until the bookings screen is shown and one row matches the date, time and
			// seats; a later match replaces an earlier one.
			if (!(Ui.shown(main) instanceof MyPrenotazioniFragment)) return false;
			ListView list = (ListView) Ui.shown(main).getView().findViewById(R.id.prenotazioni_ListView);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				HashMap<String, Object> row = (HashMap<String, Object>) list.getAdapter().getItem(i);
				if (day.equals(row.get("DataEvento")) && time.equals(row.get("OraEvento")) && seats.equals(row.get("listaPosti"))) found[0] = row;
			}
			return found[0] != null;
		});
		// The booking must belong to the cinema that every test in this class uses.
		assertEquals("3", found[0].get("id_cinema"));
		return found[0];
	}

	// ------------------------------------------------------------------ the server side, seen from outside the app

	/** Waits until the show's map gives each seat this status ("1" sold or held, "0" free). */
	private static void awaitSeats(String status, String... seats) {
		Ui.await(() -> {
			for (String seat : seats) if (!status.equals(seatStatus(seat))) return false;
			return true;
		});
	}

	private static String seatStatus(String seat) {
		// Reads the show's seat map straight from the server, using the current event code.
		String xml = http("http://api.tickets.example/iphone/WSC_Iphone.asmx/_getMappaPerformanceIPH?idcinema=3&icodevento="
				+ Ui.state().getCurEvento().get("iCodEvento") + "&reservation_type=3", null);
		// Expects idposto before status inside the same element and takes the single status digit.
		// The assert fails if the seat is missing.
		Matcher m = Pattern.compile("idposto=\"" + seat + "\"[^>]*status=\"(\\d)\"").matcher(xml);
		assertTrue(m.find());
		return m.group(1);
	}

	/** Another buyer's app holding or releasing a seat of the same show. */
	private static void post(String op, String seat) {
		// A session id other than the app's makes the server treat this as a separate buyer. The
		// reply must contain 0 in a short element.
		assertTrue(http("http://mobile.boxoffice.example/iphone/WSC_Iphone.asmx/" + op, "idcinema=3&iCodEvento="
				+ Ui.state().getCurEvento().get("iCodEvento") + "&sSessionId=altro-acquirente&listaPosti=" + seat).contains(">0</short>"));
	}

	/**
	 * Sends a GET when form is null, otherwise a form POST encoded as ISO-8859-1. The reply is
	 * read as UTF-8, and any failure, including an HTTP error status raised by getInputStream,
	 * becomes an AssertionError.
	 */
	private static String http(String url, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			if (form != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
