/*
 * Stand-in for the ticketing back end: the data (stubs/data/stub-data.txt) and the state the stand-in
 * server computes every answer from: seat locks per session and show, bookings, Cinecard bookings and
 * purchases (per user email and cinema), freed seats, accounts, order ids, card payments, coupon uses
 * and Cinecard entrances. Callers synchronize on the instance.
 */
package com.gardalio.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StandInData {

	static final String PAYMENT_PROPERTY = "com.gardalio.stubserver.paymentAccepted", CHARGED_PROPERTY = "com.gardalio.stubserver.charged";

	/** One record of the data file: its kind and its fields in file order. */
	static final class Rec extends LinkedHashMap<String, String> {
		final String kind;
		Rec(String kind) { this.kind = kind; }
		String s(String k) { String v = get(k); return v == null ? "" : v; }
		int i(String k) { return Integer.parseInt(s(k)); }
	}

	static final class Seat { String id, fila, settore, tipologia; int col, row; }

	static final class Hall {
		final List<Seat> seats = new ArrayList<>();
		int maxCol, maxRow;
		Seat seat(String id) {
			for (Seat s : seats) if (s.id.equals(id)) return s;
			return null;
		}
	}

	static final class Show {
		String id, time;
		Rec cinema, film, rule;
		LocalDate day;
		Hall hall;
		final Set<String> boxOffice = new LinkedHashSet<>();
	}

	static final class Line {
		Seat seat;
		String fareId, label, prezzo, suppl, coupon;
		int vend;
		boolean freed;
	}

	static final class Order {
		String code, email, type, idTrans = "0", idOrdine, holder, coupon;
		Show show;
		LocalDateTime at;
		boolean couponConfirmed;
		final List<Line> lines = new ArrayList<>();
	}

	static final class Lock { String session; long at; }

	static final class Payment { String idOrdine, idTrans, amount, panMd5, email, cinema; boolean used; }

	final LocalDate today = LocalDate.now();
	Rec config = new Rec("config");
	final Map<String, Rec> cards = new LinkedHashMap<>(), cinemas = new LinkedHashMap<>(), films = new LinkedHashMap<>(),
			sectors = new LinkedHashMap<>(), users = new LinkedHashMap<>(), cinecards = new HashMap<>(), coupons = new HashMap<>();
	final Map<String, List<Rec>> fares = new LinkedHashMap<>();
	final Map<String, Hall> halls = new LinkedHashMap<>();
	final Map<String, Show> shows = new LinkedHashMap<>();
	final List<Rec> news = new ArrayList<>(), advs = new ArrayList<>();
	final List<Order> orders = new ArrayList<>();
	final Map<String, Map<String, Lock>> locks = new HashMap<>();
	final Map<String, Payment> payments = new HashMap<>();
	final Set<String> issuedOrders = new LinkedHashSet<>();
	int nextOrdine, nextVend, nextCode, nextTrans, nextUser = 1;

	StandInData(File file) throws IOException {
		List<Rec> showRules = new ArrayList<>(), initialOrders = new ArrayList<>();
		for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			int sp = line.indexOf(' ');
			Rec r = new Rec(line.substring(0, sp));
			for (String part : line.substring(sp + 1).split("\\|")) {
				int eq = part.indexOf('=');
				r.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
			}
			switch (r.kind) {
				case "config": config = r; break;
				case "carta": cards.put(r.s("id"), r); break;
				case "cinema": cinemas.put(r.s("id"), r); break;
				case "film": films.put(r.s("id"), r); break;
				case "settore": sectors.put(r.s("nome"), r); break;
				case "tariffa": fares.computeIfAbsent(r.s("settore"), k -> new ArrayList<>()).add(r); break;
				case "fila": addRow(r); break;
				case "spettacoli": showRules.add(r); break;
				case "utente":
					users.put(r.s("email").toLowerCase(), r);
					nextUser = Math.max(nextUser, r.i("id") + 1);
					break;
				case "cinecard": r.put("residui", r.s("ingressi")); cinecards.put(r.s("numero"), r); break;
				case "coupon": r.put("residui", r.s("usi")); coupons.put(r.s("codice").toUpperCase(), r); break;
				case "ordine": initialOrders.add(r); break;
				case "news": news.add(r); break;
				case "adv": advs.add(r); break;
				default: throw new IOException("unknown record kind: " + r.kind);
			}
		}
		nextOrdine = config.i("idordine");
		nextVend = config.i("vendita");
		nextCode = config.i("codice");
		nextTrans = config.i("transazione");
		int id = 10001;
		for (Rec r : showRules) {
			String[] days = r.s("giorni").split("\\.\\.");
			for (int d = Integer.parseInt(days[0]); d <= Integer.parseInt(days[1]); d++) {
				for (String t : r.s("ore").split(",")) {
					Show s = new Show();
					s.id = String.valueOf(id++);
					s.cinema = cinemas.get(r.s("cinema"));
					s.film = films.get(r.s("film"));
					s.rule = r;
					s.day = today.plusDays(d);
					s.time = t.trim();
					s.hall = halls.get(r.s("pianta"));
					if (!r.s("occupati").isEmpty()) for (String o : r.s("occupati").split(",")) s.boxOffice.add(o.trim());
					shows.put(s.id, s);
				}
			}
		}
		for (Rec r : initialOrders) {
			Show show = null;
			for (Show s : shows.values())
				if (s.cinema.s("id").equals(r.s("cinema")) && s.film.s("id").equals(r.s("film"))
						&& s.day.equals(today.plusDays(r.i("giorno"))) && s.time.equals(r.s("ora"))) show = s;
			Object o = book(show, r.s("email"), r.s("tipo"), r.s("posti").replace(',', ';'), null, null);
			if (o instanceof String) throw new IOException("bad initial order " + r + ": " + o);
			Order order = (Order) o;
			order.at = LocalDateTime.of(show.day.minusDays(1), java.time.LocalTime.NOON);
			if (order.type.equals("CREDIT CARD")) {
				order.holder = r.s("titolare");
				order.idOrdine = String.valueOf(nextOrdine++);
				issuedOrders.add(order.idOrdine);
				order.idTrans = "TR" + nextTrans++;
				for (Line l : order.lines) l.vend = nextVend++;
			}
		}
	}

	private void addRow(Rec r) {
		Hall h = halls.computeIfAbsent(r.s("sala"), k -> new Hall());
		int row = ++h.maxRow, n = 0;
		String cells = r.s("posti");
		h.maxCol = Math.max(h.maxCol, cells.length());
		for (int c = 0; c < cells.length(); c++) {
			String tip;
			switch (cells.charAt(c)) {
				case 'n': tip = "NORMALE"; break;
				case 'h': tip = "DISABILE"; break;
				case 'a': tip = "ACCOMPAGNATORE"; break;
				case 'r': tip = "RISERVATO"; break;
				case 'x': tip = "NON VENDIBILE"; break;
				case '(': tip = "LOVE_SEAT L"; break;
				case ')': tip = "LOVE_SEAT R"; break;
				default: continue;
			}
			Seat s = new Seat();
			s.fila = r.s("fila");
			s.id = s.fila + (++n);
			s.settore = r.s("settore");
			s.tipologia = tip;
			s.col = c + 1;
			s.row = row;
			h.seats.add(s);
		}
	}

	// ---------------------------------------------------------------- seats

	Rec fare(String settore, String id) {
		for (Rec f : fares.getOrDefault(settore, new ArrayList<>())) if (f.s("idbiglietto").equals(id)) return f;
		return null;
	}

	Line soldLine(Show s, String seatId) {
		for (Order o : orders)
			if (o.show == s) for (Line l : o.lines) if (!l.freed && l.seat.id.equals(seatId)) return l;
		return null;
	}

	/** A lock held by a session, dropped once older than config lock_minuti. */
	Lock lockOf(Show s, String seatId) {
		Map<String, Lock> m = locks.get(s.id);
		Lock l = m == null ? null : m.get(seatId);
		if (l != null && System.currentTimeMillis() - l.at > config.i("lock_minuti") * 60000L) {
			m.remove(seatId);
			return null;
		}
		return l;
	}

	boolean taken(Show s, String seatId) { return s.boxOffice.contains(seatId) || soldLine(s, seatId) != null; }

	boolean busy(Show s, String seatId, String session) {
		Lock l = lockOf(s, seatId);
		return taken(s, seatId) || (l != null && !l.session.equals(session));
	}

	Show show(String cinema, String id) {
		Show s = shows.get(id);
		return s != null && s.cinema.s("id").equals(cinema) ? s : null;
	}

	static List<String> ids(String list) {
		List<String> r = new ArrayList<>();
		for (String p : list.split(";")) if (!p.trim().isEmpty()) r.add(p.trim());
		return r;
	}

	/** setBloccoPostiIPH: 0 locked, 1 a seat is taken or held by another session, 2 unknown show or seat, 3 sale not enabled. */
	int lock(String cinema, String showId, String session, String list) {
		Show s = show(cinema, showId);
		List<String> seats = ids(list);
		if (s == null || seats.isEmpty() || session.isEmpty()) return 2;
		if (!s.rule.s("cc").equals("1") || !s.cinema.s("acquisti").equals("true")) return 3;
		for (String id : seats) {
			if (s.hall.seat(id) == null) return 2;
			if (busy(s, id, session)) return 1;
		}
		for (String id : seats) {
			Lock l = new Lock();
			l.session = session;
			l.at = System.currentTimeMillis();
			locks.computeIfAbsent(s.id, k -> new HashMap<>()).put(id, l);
		}
		return 0;
	}

	/** setSbloccoPostiIPH: releases the listed seats (all, if none listed) held by the session; returns how many. */
	int unlock(String cinema, String showId, String session, String list) {
		Show s = show(cinema, showId);
		if (s == null || !locks.containsKey(s.id)) return 0;
		List<String> seats = ids(list);
		int n = 0;
		for (String id : new ArrayList<>(locks.get(s.id).keySet())) {
			Lock l = lockOf(s, id);
			if (l != null && l.session.equals(session) && (seats.isEmpty() || seats.contains(id))) {
				locks.get(s.id).remove(id);
				n++;
			}
		}
		return n;
	}

	private String nextCode() { return "WT" + nextCode++; }

	/**
	 * A booking (PRENOTAZIONE) or Cinecard booking (CINECARD) from elencoPosti "id[fare];id[fare]"; also builds the
	 * data file's initial orders (any type). Returns the Order or an error message.
	 */
	Object book(Show s, String email, String type, String elenco, String cardNo, String pin) {
		if (s == null) return "Spettacolo non trovato";
		Rec u = users.get(email.toLowerCase());
		if (u == null || !u.s("stato").equals("attivo")) return "Utente non registrato o non attivo";
		Rec card = null;
		if (type.equals("PRENOTAZIONE") && (!s.rule.s("pren").equals("1") || !s.cinema.s("prenotazioni").equals("true")))
			return "Prenotazione non disponibile per questo spettacolo";
		if (type.equals("CINECARD")) {
			if (!s.rule.s("cinecard").equals("1") || !s.cinema.s("cinecard").equals("true"))
				return "Cinecard non accettata per questo spettacolo";
			card = cinecards.get(cardNo.trim());
			if (card == null || !card.s("pin").equals(pin.trim())) return "Numero Cinecard o PIN non validi";
		}
		List<String> items = ids(elenco);
		if (items.isEmpty()) return "Nessun posto selezionato";
		if (items.size() > 8) return "Si possono scegliere al massimo 8 posti";
		if (card != null && card.i("residui") < items.size())
			return "Ingressi Cinecard insufficienti (residui: " + card.s("residui") + ")";
		Order o = new Order();
		for (String item : items) {
			int b = item.indexOf('[');
			String id = b < 0 ? item : item.substring(0, b), fareId = b < 0 ? "" : item.substring(b + 1).replace("]", "");
			Seat seat = s.hall.seat(id);
			if (seat == null) return "Il posto " + id + " non esiste";
			if (busy(s, id, "") || o.lines.stream().anyMatch(l -> l.seat == seat)) return "Il posto " + id + " non è più disponibile";
			if (seat.tipologia.equals("NON VENDIBILE")) return "Il posto " + id + " non è vendibile";
			Line l = new Line();
			l.seat = seat;
			if (type.equals("CINECARD")) {
				if (seat.settore.contains("VIP")) return "La Cinecard non è valida per il settore " + seat.settore;
				l.fareId = "0";
				l.label = "Cinecard";
				l.prezzo = "0.00";
				l.suppl = "0.00";
			} else {
				Rec f = fare(seat.settore, fareId);
				if (f == null) return "Tariffa " + fareId + " non valida per il posto " + id;
				l.fareId = fareId;
				l.label = f.s("biglietto");
				l.prezzo = f.s("prezzo");
				l.suppl = f.s("supplemento");
			}
			o.lines.add(l);
		}
		if (card != null) card.put("residui", String.valueOf(card.i("residui") - items.size()));
		o.code = nextCode();
		o.email = u.s("email");
		o.type = type;
		o.show = s;
		o.at = LocalDateTime.now();
		orders.add(o);
		return o;
	}

	/**
	 * setAcquistoPostiIPHTrackIdTKT. seats: {codicePosto, idBiglietto, settore, codice_ticketo, pagaCliente}. The seats
	 * must be held by the session, and the order paid: a card payment for idOrdine whose IdTrans is idTrans, or (coupon
	 * bringing the price to zero) idTrans = idOrdine and sCodCC = "TICKETO" + a locked coupon.
	 */
	Object purchase(Map<String, String> f, List<String[]> seats) {
		Show s = show(f.getOrDefault("idcinema", ""), f.getOrDefault("iCodEvento", ""));
		if (s == null) return "Spettacolo non trovato";
		String session = f.getOrDefault("sSessionId", ""), idOrdine = f.getOrDefault("idOrdine", ""),
				idTrans = f.getOrDefault("idTrans", ""), codCC = f.getOrDefault("sCodCC", "");
		Rec u = users.get(f.getOrDefault("sEmail", "").toLowerCase());
		if (u == null || !u.s("stato").equals("attivo")) return "Utente non registrato o non attivo";
		if (!issuedOrders.contains(idOrdine)) return "Ordine " + idOrdine + " non valido";
		for (Order o : orders) if (idOrdine.equals(o.idOrdine)) return "Ordine " + idOrdine + " già registrato";
		if (seats.isEmpty()) return "Nessun posto da acquistare";
		Order o = new Order();
		float toPay = 0;
		for (String[] p : seats) {
			Seat seat = s.hall.seat(p[0]);
			Lock lock = seat == null ? null : lockOf(s, seat.id);
			if (seat == null || taken(s, seat.id) || lock == null || !lock.session.equals(session))
				return "Il posto " + p[0] + " non è bloccato per questa sessione";
			Rec sec = sectors.get(seat.settore), fare = fare(seat.settore, p[1]);
			if (fare == null || sec == null || !sec.s("odp").equals(p[2])) return "Tariffa o settore non validi per il posto " + p[0];
			Line l = new Line();
			l.seat = seat;
			l.fareId = p[1];
			l.label = fare.s("biglietto");
			l.prezzo = fare.s("prezzo");
			l.suppl = fare.s("supplemento");
			if (!p[3].isEmpty()) {
				Rec c = coupons.get(p[3].toUpperCase());
				if (c == null || !c.containsKey("bloccato")) return "Codice promozionale " + p[3] + " non bloccato";
				l.coupon = c.s("codice");
				l.prezzo = String.format(java.util.Locale.US, "%.2f", Float.parseFloat(p[4].isEmpty() ? "0" : p[4]));
				l.suppl = "0.00";
				l.label = l.label + " (" + c.s("titolo") + ")";
				o.coupon = l.coupon;
			}
			toPay += Float.parseFloat(l.prezzo) + Float.parseFloat(l.suppl);
			o.lines.add(l);
		}
		Payment pay = payments.get(idOrdine);
		if (codCC.startsWith("TICKETO")) {
			if (toPay > 0 || !idTrans.equals(idOrdine) || o.coupon == null || !codCC.equalsIgnoreCase("TICKETO" + o.coupon))
				return "Pagamento con codice promozionale non valido";
		} else if (pay == null || pay.used || !pay.idTrans.equals(idTrans)) {
			return "Nessun pagamento autorizzato per l'ordine " + idOrdine;
		}
		if (pay != null) pay.used = true;
		for (Line l : o.lines) {
			locks.get(s.id).remove(l.seat.id);
			l.vend = nextVend++;
		}
		o.code = nextCode();
		o.email = u.s("email");
		o.type = "CREDIT CARD";
		o.show = s;
		o.idOrdine = idOrdine;
		o.idTrans = idTrans;
		o.holder = f.getOrDefault("sNominativo", "");
		o.at = LocalDateTime.now();
		orders.add(o);
		return o;
	}

	/** setLiberaPrenotazione: frees one booked seat of the user's PRENOTAZIONE; returns the order or an error message. */
	Object free(String cinema, String email, String showId, String seatId) {
		Show s = show(cinema, showId);
		Line l = s == null ? null : soldLine(s, seatId);
		if (l == null) return "Prenotazione non trovata";
		for (Order o : orders) {
			if (!o.lines.contains(l)) continue;
			if (!o.email.equalsIgnoreCase(email)) return "Prenotazione non trovata";
			if (!o.type.equals("PRENOTAZIONE")) return "Biglietto non annullabile";
			l.freed = true;
			return o;
		}
		return "Prenotazione non trovata";
	}

	// ---------------------------------------------------------------- payments

	String newOrderId(String cinema) {
		if (!cinemas.containsKey(cinema)) return null;
		String id = String.valueOf(nextOrdine++);
		issuedOrders.add(id);
		return id;
	}

	static boolean paymentAccepted() { return Boolean.getBoolean(PAYMENT_PROPERTY); }

	/** executePayment: the card gateway. Refuses unless a test has called StandInServer.setPaymentAccepted(true). */
	Map<String, String> pay(Map<String, String> f) {
		Map<String, String> r = new LinkedHashMap<>();
		String idOrdine = f.getOrDefault("idOrdine", ""), amount = f.getOrDefault("amount", ""),
				pan = f.getOrDefault("CC_PAN", ""), cvv = f.getOrDefault("CC_CVV2", ""),
				mese = f.getOrDefault("CC_MESE", ""), anno = f.getOrDefault("CC_ANNO", "");
		Rec cinema = cinemas.get(f.getOrDefault("idcinema", ""));
		String esito = "00", msg = "Transazione autorizzata";
		if (!paymentAccepted()) { esito = "05"; msg = "Transazione rifiutata: pagamento non autorizzato"; }
		else if (cinema == null || !issuedOrders.contains(idOrdine) || payments.containsKey(idOrdine)) { esito = "12"; msg = "Ordine non valido"; }
		else if (!amount.matches("[0-9]+") || Long.parseLong(amount) <= 0) { esito = "13"; msg = "Importo non valido"; }
		else if (!pan.matches("[0-9]{16,19}")) { esito = "14"; msg = "Numero di carta non valido"; }
		else if (!cvv.matches("[0-9]{3,4}")) { esito = "14"; msg = "Codice CVV2 non valido"; }
		else if (!mese.matches("0[1-9]|1[0-2]") || !anno.matches("[0-9]{2}")
				|| YearMonth.of(2000 + Integer.parseInt(anno), Integer.parseInt(mese)).isBefore(YearMonth.now())) { esito = "54"; msg = "Carta scaduta"; }
		else if (!("," + cinema.s("carte") + ",").contains("," + f.getOrDefault("CC_TYPE", "") + ",")) { esito = "57"; msg = "Circuito non accettato"; }
		boolean ok = esito.equals("00");
		r.put("Error", ok ? "false" : "true");
		r.put("Esito", esito);
		if (ok) {
			Payment p = new Payment();
			p.idOrdine = idOrdine;
			p.idTrans = "TR" + nextTrans++;
			p.amount = amount;
			p.panMd5 = md5(pan);
			p.email = f.getOrDefault("CC_EMAIL", "");
			p.cinema = cinema.s("id");
			payments.put(idOrdine, p);
			System.setProperty(CHARGED_PROPERTY, amount);
			r.put("IdTrans", p.idTrans);
			r.put("PanMD5", p.panMd5);
			r.put("idOrdine", idOrdine);
			r.put("Messaggio", msg);
		} else {
			r.put("errorMessage", msg);
		}
		return r;
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- accounts

	Rec user(String email) { return users.get(email.trim().toLowerCase()); }

	/** _checkLogin: the user id for an active account and its password, -1 for one not yet activated, else 0. */
	String checkLogin(String email, String pwd) {
		Rec u = user(email);
		if (u == null || !u.s("password").equals(pwd)) return "0";
		if (u.s("stato").equals("attivo")) return u.s("id");
		return u.s("stato").equals("da_attivare") ? "-1" : "0";
	}

	/** Account with this email and password that is active, else null (profile read, disable). */
	Rec activeUser(String email, String pwd) {
		Rec u = user(email);
		return u != null && u.s("stato").equals("attivo") && u.s("password").equals(pwd) ? u : null;
	}

	/*
	 * _registrazione rule, from the account state of the email:
	 *   no account, or a disabled one      -> a new account "da_attivare" (not yet activated) is stored: "0"
	 *   an active account                  -> "1" (already registered)
	 *   an account not yet activated       -> "10" (the app then asks for the activation mail again)
	 *   email or password missing          -> "-1"
	 * An account becomes active when its activation mail is sent (sendConfirmAccount): the stand-in has no
	 * mailbox, so sending the mail stands for the user following its link.
	 */
	String register(Map<String, String> f) {
		String email = f.getOrDefault("email", "").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || f.getOrDefault("pwd", "").isEmpty()) return "-1";
		Rec u = user(email);
		if (u != null && u.s("stato").equals("attivo")) return "1";
		if (u != null && u.s("stato").equals("da_attivare")) return "10";
		u = new Rec("utente");
		u.put("id", String.valueOf(nextUser++));
		u.put("email", email);
		u.put("stato", "da_attivare");
		applyProfile(u, f);
		users.put(email.toLowerCase(), u);
		return "0";
	}

	/** _registrazioneUpdate: "1" when an active account with this email exists (its profile is updated), else "0". */
	String update(Map<String, String> f) {
		Rec u = user(f.getOrDefault("email", ""));
		if (u == null || !u.s("stato").equals("attivo")) return "0";
		applyProfile(u, f);
		return "1";
	}

	private static void applyProfile(Rec u, Map<String, String> f) {
		String[][] map = {{"nome", "nome"}, {"cognome", "cognome"}, {"luogo_nascita", "luogonascita"}, {"sesso", "sesso"},
				{"indirizzo", "indirizzo"}, {"ncivico", "ncivico"}, {"cap", "cap"}, {"citta", "citta"}, {"provincia", "provincia"},
				{"nazione", "nazione"}, {"pwd", "password"}, {"cons_indmer", "cons_indmer"}, {"cons_procom", "cons_procom"}};
		for (String[] m : map) {
			String v = f.getOrDefault(m[0], "").trim();
			if (!v.isEmpty()) u.put(m[1], v);
		}
		String d = f.getOrDefault("data_nascita", "").trim();
		if (d.matches("\\d{2}-\\d{2}-\\d{4}")) u.put("datanascita", d.substring(6) + d.substring(3, 5) + d.substring(0, 2));
	}

	/** sendConfirmAccount: the message of the JSON answer; activates an account waiting for activation. */
	String activationMail(String email) {
		Rec u = user(email);
		if (u == null || u.s("stato").equals("disattivato")) return "Nessun account registrato con l'indirizzo " + email;
		if (u.s("stato").equals("attivo")) return "L'account associato a " + u.s("email") + " è già attivo";
		u.put("stato", "attivo");
		return "Email richiesta attivazione inviata correttamente";
	}

	/** _disableLogin: disables the active account with this email and password; false if there is none. */
	boolean disable(String email, String pwd) {
		Rec u = activeUser(email, pwd);
		if (u != null) u.put("stato", "disattivato");
		return u != null;
	}

	/** _FacebookLogin: the active account whose Facebook access token this is, else null. */
	Rec facebookUser(String token) {
		for (Rec u : users.values()) if (!token.isEmpty() && token.equals(u.get("fbtoken")) && u.s("stato").equals("attivo")) return u;
		return null;
	}

	// ---------------------------------------------------------------- coupons

	/** _checkOutCartTicketo / _lockCouponTicketo checks: the coupon, or an error message. */
	Object coupon(String code, String perf, String localId, int seats, String session) {
		Rec c = coupons.get(code.trim().toUpperCase());
		if (c == null) return "Codice promozionale non valido";
		Show s = shows.get(perf);
		if (s == null || s.cinema.get("ticketo") == null || !s.cinema.s("ticketo").equals(localId))
			return "Codice promozionale non utilizzabile per questo spettacolo";
		if (seats < 1) return "Nessun posto selezionato";
		if (c.i("residui") < seats) return "Il codice consente ancora " + c.s("residui") + " ingressi";
		if (c.containsKey("bloccato") && !c.s("bloccato").equals(session)) return "Codice promozionale già in uso";
		return c;
	}

	Object lockCoupon(String code, String perf, String localId, int seats, String session) {
		Object c = coupon(code, perf, localId, seats, session);
		if (c instanceof Rec) {
			((Rec) c).put("bloccato", session);
			((Rec) c).put("bloccato_posti", String.valueOf(seats));
		}
		return c;
	}

	/** _unlockCouponTicketo: releases a locked coupon that no purchase used yet. */
	String unlockCoupon(String code) {
		Rec c = coupons.get(code.trim().toUpperCase());
		if (c == null) return "Codice promozionale non valido";
		if (!c.containsKey("bloccato")) return "Il codice non risulta bloccato";
		c.remove("bloccato");
		c.remove("bloccato_posti");
		return null;
	}

	/** _confirmCouponTicketo: uses the coupon for the purchase made with it; its entrances go down. */
	String confirmCoupon(String code) {
		Rec c = coupons.get(code.trim().toUpperCase());
		if (c == null) return "Codice promozionale non valido";
		for (Order o : orders) {
			if (c.s("codice").equals(o.coupon) && !o.couponConfirmed) {
				o.couponConfirmed = true;
				int used = 0;
				for (Line l : o.lines) if (c.s("codice").equals(l.coupon)) used++;
				c.put("residui", String.valueOf(Math.max(0, c.i("residui") - used)));
				c.remove("bloccato");
				c.remove("bloccato_posti");
				return null;
			}
		}
		return "Nessun acquisto da confermare con il codice " + c.s("codice");
	}
}
