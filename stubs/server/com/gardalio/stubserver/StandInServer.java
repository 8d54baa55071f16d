/*
 * Stand-in for the ticketing back end the app calls: one HTTP (127.0.0.1:80) and HTTPS (127.0.0.1:443) server
 * built on the JDK's com.sun.net.httpserver, routing by path whatever the host. It answers every call of
 * shared/notes/protocol.md (XML, JSON, RSS and PNG posters) from the data and state kept in
 * StandInData. The card gateway (executePayment) refuses every payment unless a test has called
 * setPaymentAccepted(true). Run: java com.gardalio.stubserver.StandInServer [data file] [key store] [http port] [https port]
 */
package com.gardalio.stubserver;

import com.gardalio.stubserver.StandInData.Line;
import com.gardalio.stubserver.StandInData.Order;
import com.gardalio.stubserver.StandInData.Rec;
import com.gardalio.stubserver.StandInData.Seat;
import com.gardalio.stubserver.StandInData.Show;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer implements HttpHandler {

	private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy"), SLASH = DateTimeFormatter.ofPattern("dd/MM/yyyy"),
			STAMP = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
	private static final String POSTER_HOST = "http://mobile.posters.example", FEED_HOST = "http://www.oggialcinema.net";

	private final StandInData data;
	private final Map<String, byte[]> images = new HashMap<>();

	public StandInServer(File dataFile) throws Exception {
		data = new StandInData(dataFile);
	}

	/** Billing stand-in switch: only a test's own call makes executePayment accept (JVM-wide, any class loader). */
	public static void setPaymentAccepted(boolean accepted) {
		System.setProperty(StandInData.PAYMENT_PROPERTY, String.valueOf(accepted));
	}

	/** The amount in cents of the last payment the card gateway accepted (JVM-wide, any class loader). */
	public static String lastChargedAmount() {
		return System.getProperty(StandInData.CHARGED_PROPERTY);
	}

	/** Binds the handler on host:httpPort (http) and host:httpsPort (https, key store password "changeit"). */
	public static HttpServer[] listen(HttpHandler handler, String host, int httpPort, int httpsPort, File keyStore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		HttpServer http = HttpServer.create(new InetSocketAddress(host, httpPort), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(host, httpsPort), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		for (HttpServer s : new HttpServer[] {http, https}) {
			s.createContext("/", handler);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stand-in-server");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
		return new HttpServer[] {http, https};
	}

	public static void main(String[] args) throws Exception {
		if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
		StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "stubs/data/stub-data.txt"));
		listen(server, "127.0.0.1", args.length > 2 ? Integer.parseInt(args[2]) : 80, args.length > 3 ? Integer.parseInt(args[3]) : 443,
				new File(args.length > 1 ? args[1] : "target/stub.p12"));
		System.out.println("Stand-in server listening on 127.0.0.1 (http and https)");
	}

	// ---------------------------------------------------------------- HTTP plumbing

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
	}

	private static Reply xml(String s) { return new Reply(200, "text/xml; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
	private static Reply json(int status, String s) { return new Reply(status, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
	private static Reply html(String s) { return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
	private static Reply notFound(String what) { return new Reply(404, "text/plain; charset=utf-8", (what + " not found\n").getBytes(StandardCharsets.UTF_8)); }

	@Override
	public void handle(HttpExchange ex) {
		Reply r;
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, false);
			byte[] raw = ex.getRequestBody().readAllBytes();
			String body = "";
			if (raw.length > 0 && raw[0] != '<') q.putAll(decode(new String(raw, StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1, true));
			else body = new String(raw, StandardCharsets.UTF_8);
			synchronized (data) {
				r = route(path, q, body, ex.getRequestHeaders().getFirst("SOAPAction"));
			}
		} catch (Exception e) {
			r = new Reply(500, "text/plain; charset=utf-8", ("stand-in server error: " + e).getBytes(StandardCharsets.UTF_8));
		}
		try {
			ex.getResponseHeaders().set("Content-Type", r.type);
			ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(r.body);
			}
		} catch (Exception ignored) {
		} finally {
			ex.close();
		}
	}

	/** Query strings keep "+" as is (the app never form-encodes them); form bodies are Latin-1 with "+" for space. */
	private static Map<String, String> decode(String s, Charset cs, boolean plusIsSpace) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(unescape(k, cs, plusIsSpace), unescape(v, cs, plusIsSpace));
		}
		return m;
	}

	private static String unescape(String s, Charset cs, boolean plusIsSpace) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				try {
					out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				} catch (RuntimeException ignored) {
				}
			}
			if (c == '+' && plusIsSpace) out.write(' ');
			else out.writeBytes(String.valueOf(c).getBytes(cs));
		}
		return new String(out.toByteArray(), cs);
	}

	private Reply route(String path, Map<String, String> q, String body, String soapAction) throws Exception {
		if (path.equals("/iphone/WSC_Iphone.asmx") && !body.isEmpty()) return soap(body, soapAction);
		if (path.startsWith("/iphone/WSC_Iphone.asmx/") || path.startsWith("/iphone/WSC_Payment_SSB.asmx/"))
			return call(path.substring(path.lastIndexOf('/') + 1), q);
		if (path.equals("/wtjsonservices.ashx")) {
			if (!"sendConfirmAccount".equals(q.get("wtid"))) return json(404, "{\"userdata\":null}");
			return json(200, "{\"userdata\":{\"Message\":" + jstr(data.activationMail(p(q, "email"))) + "}}");
		}
		if (path.startsWith("/api/mobileadv/")) return adv(path.substring("/api/mobileadv/".length()).split("/"));
		if (path.equals("/feed/") || path.equals("/feed")) return rss();
		if (path.equals("/iphone/HandlerLocandina.ashx")) return poster(q);
		if (path.matches("/news/\\d+/?")) return newsPage(Integer.parseInt(path.replaceAll("\\D", "")));
		if (path.matches("/trailer/\\w+\\.html")) return trailerPage(path.substring(9, path.length() - 5));
		return notFound(path);
	}

	private static String p(Map<String, String> q, String k) { String v = q.get(k); return v == null ? "" : v.trim(); }

	// ---------------------------------------------------------------- XML writing

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** XML writer that never writes an empty field element. */
	private static final class Xml {
		final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		Xml open(String tag) { b.append('<').append(tag).append('>'); return this; }
		Xml openNs(String tag, String ns) { b.append('<').append(tag).append(" xmlns=\"").append(ns).append("\">"); return this; }
		Xml close(String tag) { b.append("</").append(tag).append('>'); return this; }
		Xml f(String tag, Object v) {
			if (v != null && !v.toString().isEmpty()) b.append('<').append(tag).append('>').append(esc(v.toString())).append("</").append(tag).append('>');
			return this;
		}
		Xml fields(Map<String, String> m) { for (Map.Entry<String, String> e : m.entrySet()) f(e.getKey(), e.getValue()); return this; }
		Xml attrs(String tag, Map<String, String> m) {
			b.append('<').append(tag);
			for (Map.Entry<String, String> e : m.entrySet()) b.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
			b.append("/>");
			return this;
		}
		Xml records(String root, String rec, List<Map<String, String>> rows) {
			openNs(root, "http://ws.example/");
			for (Map<String, String> r : rows) open(rec).fields(r).close(rec);
			return close(root);
		}
		public String toString() { return b.toString(); }
	}

	private static Reply single(String el, String value) { return xml(new Xml().openNs(el, "http://ws.example/").b.append(esc(value)).append("</" + el + ">").toString()); }

	private static Reply records(String root, String rec, List<Map<String, String>> rows) { return xml(new Xml().records(root, rec, rows).toString()); }

	private static Reply flat(String root, Map<String, String> m) { return xml(new Xml().openNs(root, "http://ws.example/").fields(m).close(root).toString()); }

	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	// ---------------------------------------------------------------- records

	private Map<String, String> film(Rec f) {
		return map("iCodFilm", f.s("id"), "TitoloFilm", f.s("titolo"), "HashTitoloFilm", f.s("hash"), "Descrizione", f.s("descrizione"),
				"Durata", f.s("durata"), "Genere", f.s("genere"), "Regia", f.s("regia"), "Cast", f.s("cast"), "Nazione", f.s("nazione"),
				"Anno", f.s("anno"), "InizioProgrammazione", data.today.plusDays(f.i("inizio")).format(DMY) + " 00:00",
				"FineProgrammazione", data.today.plusDays(f.i("fine")).format(DMY) + " 23:59", "iCodTrailer", f.s("trailer"));
	}

	private static Map<String, String> cinema(Rec c) {
		return map("id_cinema", c.s("id"), "cinema", c.s("nome"), "indirizzo", c.s("indirizzo"), "citta", c.s("citta"), "provincia", c.s("provincia"),
				"cap", c.s("cap"), "latitudine", c.s("lat"), "longitudine", c.s("lng"), "telefono", c.s("telefono"), "idimage", c.s("idimage"));
	}

	private static Map<String, String> event(Show s) {
		return map("sDataSolare", s.day.format(SLASH), "sOraInizio", s.time, "iCodEvento", s.id, "sala", s.rule.s("sala"), "iCodSala", s.rule.s("icodsala"),
				"PrenEnabled", s.rule.s("pren"), "CreditCardEnabled", s.rule.s("cc"), "CinecardEnabled", s.rule.s("cinecard"),
				"TitoloFilm", s.film.s("titolo"), "iCodFilm", s.film.s("id"), "id_cinema", s.cinema.s("id"));
	}

	private static String money(float v) { return String.format(Locale.US, "%.2f", v); }

	private static float total(List<Line> lines) {
		float t = 0;
		for (Line l : lines) t += Float.parseFloat(l.prezzo) + Float.parseFloat(l.suppl);
		return t;
	}

	private static Map<String, String> ticketRow(Order o, Line l) {
		Show s = o.show;
		return map("CODICE_RITIRO", o.code, "Titolo", s.film.s("titolo"), "DataEvento", s.day.format(DMY), "OraEvento", s.time, "Sala", s.rule.s("sala"),
				"iCodSala", s.rule.s("icodsala"), "IdPosto", l.seat.id, "Fila", l.seat.fila, "Settore", l.seat.settore, "Biglietto", l.label,
				"idbiglietto", l.fareId, "Prezzo", l.prezzo, "Supplemento", l.suppl, "TIPO_PRENOTAZIONE", o.type, "iCodEvento", s.id,
				"idtransaction", o.idTrans, "id_cinema", s.cinema.s("id"), "cinema", s.cinema.s("nome"));
	}

	private static boolean sameCinema(String idcinema, Show s) { return idcinema.equals("0") || idcinema.equals(s.cinema.s("id")); }

	private List<Show> upcoming(String cinema, Rec film) {
		List<Show> r = new ArrayList<>();
		for (Show s : data.shows.values())
			if (!s.day.isBefore(data.today) && (cinema == null || s.cinema.s("id").equals(cinema)) && (film == null || s.film == film)) r.add(s);
		r.sort((a, b) -> (a.day + a.time).compareTo(b.day + b.time));
		return r;
	}

	private Rec filmByHash(String hash) {
		for (Rec f : data.films.values()) if (f.s("hash").equalsIgnoreCase(hash)) return f;
		return null;
	}

	private List<Map<String, String>> films(String idcinema) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Rec f : data.films.values())
			if (idcinema.equals("0") || !upcoming(idcinema, f).isEmpty()) rows.add(film(f));
		return rows;
	}

	// ---------------------------------------------------------------- plain (GET and form POST) calls

	private Reply call(String op, Map<String, String> q) {
		String idcinema = p(q, "idcinema"), email = p(q, "email");
		String one = idcinema.equals("0") ? data.cinemas.keySet().iterator().next() : idcinema;
		switch (op) {
			case "_checkLogin":
				return single("int", data.checkLogin(email, p(q, "pwd")));
			case "_disableLogin":
				return data.disable(email, p(q, "pwd")) ? single("int", "1") : single("string", "Email o password non validi");
			case "_FacebookLogin": {
				Rec u = data.facebookUser(p(q, "accessToken"));
				if (u == null) return flat("FacebookLoginResponse", map("stato", "0", "messaggio", "Accesso con Facebook non riuscito"));
				return flat("FacebookLoginResponse", map("stato", "1", "idutente", u.s("id"), "email", u.s("email"), "password", u.s("password"),
						"nome", u.s("nome"), "cognome", u.s("cognome")));
			}
			case "_getDatiIscrizione": {
				Rec u = data.activeUser(email, p(q, "pwd"));
				if (u == null) return single("string", "Email o password non validi");
				return flat("UserData", map("email", u.s("email"), "password", u.s("password"), "nome", u.s("nome"), "cognome", u.s("cognome"),
						"sesso", u.s("sesso"), "datanascita", u.s("datanascita"), "luogonascita", u.s("luogonascita"), "indirizzo", u.s("indirizzo"),
						"ncivico", u.s("ncivico"), "cap", u.s("cap"), "citta", u.s("citta"), "provincia", u.s("provincia"), "nazione", u.s("nazione")));
			}
			case "_registrazione":
				return single("int", data.register(q));
			case "_registrazioneUpdate":
				return single("int", data.update(q));
			case "_getFilmsFG":
			case "_getFilms":
				return records("filmList", "Films", data.cinemas.containsKey(p(q, "id_cinema")) || p(q, "id_cinema").equals("0") ? films(p(q, "id_cinema")) : new ArrayList<>());
			case "_getAllFilmsFromGroupOrCinemaAndDate":
				return records("filmList", "Films", p(q, "idgruppo").equals(data.config.s("gruppo")) ? films(idcinema.isEmpty() ? "0" : idcinema) : new ArrayList<>());
			case "_getInfoFilmFromHash":
			case "_getInfoFilm": {
				Rec f = op.equals("_getInfoFilm") ? data.films.get(p(q, "idfilm")) : filmByHash(p(q, "hash_titolo"));
				if (f == null) return single("string", "Film non trovato");
				return flat("evento", film(f));
			}
			case "_getCinemasFromGroup": {
				List<Map<String, String>> rows = new ArrayList<>();
				if (p(q, "idgruppo").equals(data.config.s("gruppo"))) for (Rec c : data.cinemas.values()) rows.add(cinema(c));
				return records("cinemaRegionList", "cinemas", rows);
			}
			case "_getCinemasFromCoordinateAndFilm":
				return cinemasForFilm(q);
			case "_getInfoCinema": {
				Rec c = data.cinemas.get(one);
				if (c == null) return single("string", "Cinema non trovato");
				Map<String, String> m = cinema(c);
				m.put("nome", c.s("nome"));
				m.put("prenotazioni", c.s("prenotazioni"));
				m.put("acquisti", c.s("acquisti"));
				m.put("cinecard", c.s("cinecard"));
				return flat("InfoCinema", m);
			}
			case "_getProgrammazione":
			case "_getProgrammazioneFromHash": {
				Rec f = op.equals("_getProgrammazione") ? data.films.get(p(q, "idfilm")) : filmByHash(p(q, "hash_titolo"));
				List<Map<String, String>> rows = new ArrayList<>();
				if (f != null && data.cinemas.containsKey(one)) for (Show s : upcoming(one, f)) rows.add(event(s));
				return records("ProgrammazioneList", "Programmazione", rows);
			}
			case "_getMappaPerformanceIPH":
			case "_getMappaPerformanceIPHST":
				return seatMap(data.shows.get(p(q, "icodevento")) != null && idcinema.equals("0") ? data.shows.get(p(q, "icodevento"))
						: data.show(idcinema, p(q, "icodevento")), op.endsWith("ST"));
			case "setBloccoPostiIPH":
				return single("short", String.valueOf(data.lock(idcinema, p(q, "iCodEvento"), p(q, "sSessionId"), p(q, "listaPosti"))));
			case "setSbloccoPostiIPH":
				return single("short", data.unlock(idcinema, p(q, "iCodEvento"), p(q, "sSessionId"), p(q, "listaPosti")) > 0 ? "0" : "1");
			case "_setReservationTRMTrackId":
			case "_setCardReservationTrackId": {
				boolean card = op.startsWith("_setCard");
				Object o = data.book(data.show(idcinema, p(q, "iCodEvento")), p(q, "udid"), card ? "CINECARD" : "PRENOTAZIONE", p(q, "elencoPosti"),
						p(q, "sCardNumber"), p(q, "sPin"));
				if (o instanceof String) return flat("results", map("status", "KO", "message", (String) o));
				Order order = (Order) o;
				String msg = (card ? "Prenotazione con Cinecard effettuata" : "Prenotazione effettuata") + ". Codice ritiro " + order.code
						+ ": ritira i biglietti alla cassa almeno 30 minuti prima dello spettacolo.";
				return flat("results", map("status", "OK", "message", msg, "codice", order.code, "posti", String.valueOf(order.lines.size())));
			}
			case "_getAllTransactionFromEmail": {
				List<Map<String, String>> rows = new ArrayList<>();
				for (Order o : data.orders)
					if (o.email.equalsIgnoreCase(email) && sameCinema(idcinema, o.show))
						for (Line l : o.lines) if (!l.freed) rows.add(ticketRow(o, l));
				return records("InfoIdordini", "Ordini", rows);
			}
			case "_getTransactionInfo": {
				List<Map<String, String>> rows = new ArrayList<>();
				for (Order o : data.orders)
					if (!o.idTrans.equals("0") && o.idTrans.equals(p(q, "idtransaction")) && sameCinema(idcinema, o.show))
						for (Line l : o.lines) {
							Map<String, String> m = ticketRow(o, l);
							m.put("idVend", String.valueOf(l.vend));
							m.put("idOrdine", o.idOrdine);
							m.put("Titolare", o.holder);
							m.put("DataEmissione", o.at.format(STAMP));
							m.put("SigilloFiscale", StandInData.md5(o.code + l.seat.id + l.vend).substring(0, 16).toUpperCase());
							rows.add(m);
						}
				return records("TicketsList", "Ticket", rows);
			}
			case "setLiberaPrenotazione": {
				Object o = data.free(idcinema, p(q, "userid"), p(q, "idPerformance"), p(q, "aiProgPosti"));
				if (o instanceof String) return records("InfoPrenotazioni", "Prenotazione", List.of(map("msg_status_prenotazione", (String) o, "IdPosto", p(q, "aiProgPosti"))));
				return records("InfoPrenotazioni", "Prenotazione", List.of(map("msg_status_prenotazione", "Prenotazione Eliminata", "IdPosto", p(q, "aiProgPosti"),
						"iCodEvento", p(q, "idPerformance"), "CODICE_RITIRO", ((Order) o).code)));
			}
			case "_getAllTransactionFromWebDbByEmail":
				return history(email, p(q, "idgroup"));
			case "getCardEnabled": {
				List<Map<String, String>> rows = new ArrayList<>();
				Rec c = data.cinemas.get(one);
				if (c != null) for (String id : c.s("carte").split(",")) rows.add(map("IdCarta", id.trim(), "Nome", data.cards.get(id.trim()).s("nome")));
				return records("gruppiList", "CreditCard", rows);
			}
			case "getIdOrdine": {
				String id = data.newOrderId(one);
				return id == null ? single("errore", "Cinema non trovato") : single("string", id);
			}
			case "executePayment":
				return flat("ResponsePayment", data.pay(q));
			default:
				return single("errore", "Operazione sconosciuta: " + op);
		}
	}

	private Reply cinemasForFilm(Map<String, String> q) {
		List<Map<String, String>> rows = new ArrayList<>();
		Rec f = filmByHash(p(q, "hash_titolo"));
		double lat = num(p(q, "latitudine")), lng = num(p(q, "longitudine")), max = num(p(q, "max_dist"));
		if (f != null && p(q, "idgruppo").equals(data.config.s("gruppo"))) {
			for (Rec c : data.cinemas.values()) {
				double d = km(lat, lng, num(c.s("lat")), num(c.s("lng")));
				if (upcoming(c.s("id"), f).isEmpty() || (max > 0 && d > max)) continue;
				Map<String, String> m = cinema(c);
				m.put("distance", String.format(Locale.ITALY, "%.1f", d));
				rows.add(m);
			}
		}
		return records("cinemasDistanceList", "cinemas", rows);
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s.replace(',', '.'));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static double km(double la1, double lo1, double la2, double lo2) {
		double dLa = Math.toRadians(la2 - la1), dLo = Math.toRadians(lo2 - lo1);
		double a = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(dLo / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Order history: one row per order of the email (idgroup 0 = every cinema, else the group's cinemas). */
	private Reply history(String email, String group) {
		List<Map<String, String>> rows = new ArrayList<>();
		if (group.equals("0") || group.equals(data.config.s("gruppo"))) {
			for (Order o : data.orders) {
				if (!o.email.equalsIgnoreCase(email)) continue;
				List<Line> live = new ArrayList<>();
				StringBuilder seats = new StringBuilder();
				for (Line l : o.lines) if (!l.freed) live.add(l);
				for (Line l : live.isEmpty() ? o.lines : live) seats.append(seats.length() > 0 ? " - " : "").append(l.seat.id);
				rows.add(map("cinema", o.show.cinema.s("nome"), "id_cinema", o.show.cinema.s("id"), "data_evento", o.show.day.format(DMY),
						"ora_evento", o.show.time, "titolo", o.show.film.s("titolo"), "sala", o.show.rule.s("sala"), "posti", seats.toString(),
						"num_biglietti", String.valueOf(live.size()), "importo", money(total(live)), "tipo", o.type, "codice_ritiro", o.code,
						"id_ordine", o.idOrdine, "idtransaction", o.idTrans, "data_ordine", o.at.format(STAMP),
						"stato", live.isEmpty() ? "ANNULLATO" : "CONFERMATO"));
			}
		}
		return records("InfoReservations", "Reservation", rows);
	}

	/** Seat map: values (grid bounds) before the sectors, each sector with its fares and seats in row/column order. */
	private Reply seatMap(Show s, boolean ticketo) {
		if (s == null) return single("errore", "Spettacolo non trovato");
		Xml x = new Xml().openNs("SalaEvento", "http://tickets.example/").f("idevento", s.id).f("idcinema", s.cinema.s("id"))
				.f("sala", s.rule.s("sala")).f("titolo", s.film.s("titolo")).f("data", s.day.format(SLASH)).f("ora", s.time);
		if (ticketo && s.cinema.get("ticketo") != null) {
			x.f("ticketo_idcinema", s.cinema.s("ticketo")).f("skin_idfilm", s.film.s("id"));
			x.open("skin_filmtype").f("codice_proprieta", s.film.s("titolo").startsWith("3D") ? "3D" : "2D").close("skin_filmtype");
		}
		x.f("min_colonna", 1).f("max_colonna", s.hall.maxCol).f("min_fila", 1).f("max_fila", s.hall.maxRow).open("settori");
		for (Rec sec : data.sectors.values()) {
			List<Seat> seats = new ArrayList<>();
			for (Seat seat : s.hall.seats) if (seat.settore.equals(sec.s("nome"))) seats.add(seat);
			if (seats.isEmpty()) continue;
			int minC = Integer.MAX_VALUE, maxC = 0, minR = Integer.MAX_VALUE, maxR = 0;
			for (Seat seat : seats) {
				minC = Math.min(minC, seat.col);
				maxC = Math.max(maxC, seat.col);
				minR = Math.min(minR, seat.row);
				maxR = Math.max(maxR, seat.row);
			}
			x.b.append("<settore nome=\"").append(esc(sec.s("nome"))).append("\" odp=\"").append(esc(sec.s("odp")))
					.append("\" descrizione=\"").append(esc(sec.s("descrizione"))).append("\">");
			x.f("min_colonna", minC).f("max_colonna", maxC).f("min_fila", minR).f("max_fila", maxR).open("prezzi");
			for (Rec fare : data.fares.getOrDefault(sec.s("nome"), new ArrayList<>())) {
				Map<String, String> a = map("tipo", fare.s("tipo"), "prezzo", fare.s("prezzo"), "supplemento", fare.s("supplemento"),
						"idbiglietto", fare.s("idbiglietto"), "biglietto", fare.s("biglietto"));
				if (fare.get("card_username") != null) a.put("card_username", fare.s("card_username"));
				x.attrs("prezzo", a);
			}
			x.close("prezzi").open("posti");
			for (Seat seat : seats)
				x.attrs("posto", map("idposto", seat.id, "fila", seat.fila, "colonna", String.valueOf(seat.col), "riga", String.valueOf(seat.row),
						"status", data.busy(s, seat.id, "") ? "1" : "0", "tipologia", seat.tipologia));
			x.close("posti").close("settore");
		}
		return xml(x.close("settori").close("SalaEvento").toString());
	}

	// ---------------------------------------------------------------- SOAP calls

	private static final Pattern FIRST_BODY_ELEMENT = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)");

	private static List<String> tags(String xml, String name) {
		List<String> r = new ArrayList<>();
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?(?:/>|>(.*?)</(?:\\w+:)?" + name + ">)", Pattern.DOTALL).matcher(xml);
		while (m.find()) r.add(m.group(1) == null ? "" : m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&").trim());
		return r;
	}

	private static String tag(String xml, String name) {
		List<String> t = tags(xml, name);
		return t.isEmpty() ? "" : t.get(0);
	}

	private Reply soap(String body, String soapAction) {
		String action = soapAction == null ? "" : soapAction.replace("\"", "").trim(), ns = "http://ws.example/";
		if (action.contains("/")) {
			ns = action.substring(0, action.lastIndexOf('/') + 1);
			action = action.substring(action.lastIndexOf('/') + 1);
		}
		if (action.isEmpty()) {
			Matcher m = FIRST_BODY_ELEMENT.matcher(body);
			if (m.find()) action = m.group(1);
		}
		Xml x = new Xml();
		x.b.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
		x.openNs(action + "Response", ns).open(action + "Result");
		switch (action) {
			case "setAcquistoPostiIPHTrackIdTKT": {
				Map<String, String> f = new HashMap<>();
				for (String k : new String[] {"idcinema", "iCodEvento", "sSessionId", "idTrans", "sCodCC", "idOrdine", "sNominativo", "sEmail"})
					f.put(k, tag(body.replaceAll("(?s)<listaPosti>.*</listaPosti>", ""), k));
				List<String[]> seats = new ArrayList<>();
				for (String c : tags(body, "cPosto"))
					seats.add(new String[] {tag(c, "codicePosto"), tag(c, "idBiglietto"), tag(c, "settore"), tag(c, "codice_ticketo"), tag(c, "pagaCliente")});
				Object o = data.purchase(f, seats);
				if (o instanceof String) {
					x.f("esito", "false").f("DescrizioneErrore", o);
					break;
				}
				Order order = (Order) o;
				x.f("esito", "true").f("idOrdine", order.idOrdine).f("CodiceRitiro", order.code).f("Importo", money(total(order.lines))).open("iListVendite");
				for (Line l : order.lines) x.open("cVend").f("idPosto", l.seat.id).f("idVend", l.vend).f("idBiglietto", l.fareId).close("cVend");
				x.close("iListVendite");
				break;
			}
			case "_checkOutCartTicketo":
			case "_lockCouponTicketo":
			case "_unlockCouponTicketo":
			case "_confirmCouponTicketo":
				coupon(action, body, x);
				break;
			default:
				x.f("esito", "false").f("DescrizioneErrore", "Operazione sconosciuta: " + action).open("Status").f("Success", "false")
						.f("Message", "Operazione sconosciuta: " + action).close("Status");
		}
		x.close(action + "Result").close(action + "Response");
		x.b.append("</soap:Body></soap:Envelope>");
		return xml(x.toString());
	}

	private void coupon(String action, String body, Xml x) {
		String code = tag(body, "CouponId"), perf = tag(body, "PerformanceId"), local = tag(body, "LocalId");
		List<String> bag = tags(body, "BagItem");
		if (action.equals("_checkOutCartTicketo")) {
			Object o = data.coupon(code, perf, local, bag.size(), "");
			if (o instanceof String) {
				x.f("esito", "false").f("DescrizioneErrore", o);
				return;
			}
			Rec c = (Rec) o;
			Show s = data.shows.get(perf);
			float price = Float.parseFloat(c.s("prezzo")), sum = 0;
			List<Object[]> items = new ArrayList<>();
			for (String b : bag) {
				Seat seat = s.hall.seat(tag(b, "SeatId"));
				Rec fare = seat == null ? null : data.fare(seat.settore, tag(b, "PriceId"));
				if (fare == null) {
					x.f("esito", "false").f("DescrizioneErrore", "Posto o tariffa non validi: " + tag(b, "SeatId"));
					return;
				}
				sum += price + Float.parseFloat(fare.s("supplemento"));
				items.add(new Object[] {b, seat, fare});
			}
			String date = s.day.format(DateTimeFormatter.ISO_LOCAL_DATE) + "T" + s.time + ":00";
			x.f("esito", "true").f("LocalId", local).f("PerformanceId", perf).f("idPacchetto", s.film.s("id")).f("dataOra", date).f("CouponId", c.s("codice"));
			x.open("Coupon").f("CouponId", c.s("codice")).f("EventDate", date).f("LocalId", local).f("TitleId", s.film.s("id"))
					.f("CustomerCharge", money(sum)).f("IsHoliday", s.day.getDayOfWeek().getValue() >= 6 ? "true" : "false").f("Mode", "PROMO")
					.f("Channel", "APP").open("PropertiesTitle").f("string", s.film.s("titolo").startsWith("3D") ? "3D" : "2D").close("PropertiesTitle")
					.open("Promotion").f("PromotionId", c.s("idpromo")).f("Caption", c.s("titolo")).f("Description", c.s("descrizione"))
					.f("Note", c.s("nota")).close("Promotion").f("AvailableUses", c.s("residui")).open("Prices").open("TicketoCouponPrice")
					.f("TicketoPriceType", "PROMO").f("Entrances", c.s("residui")).close("TicketoCouponPrice").close("Prices").close("Coupon");
			x.open("BagItems");
			for (Object[] it : items) {
				String b = (String) it[0];
				Seat seat = (Seat) it[1];
				Rec fare = (Rec) it[2];
				float extra = Float.parseFloat(fare.s("supplemento"));
				x.open("BagItem").f("PriceId", fare.s("idbiglietto")).f("SectorId", data.sectors.get(seat.settore).s("odp")).f("SeatId", seat.id)
						.f("PriceType", fare.s("tipo")).f("PriceTypeDescription", fare.s("biglietto")).f("SkinCredentials", tag(b, "SkinCredentials"))
						.open("Ticketo").f("LocalId", local).f("PerformanceId", perf).f("CouponId", c.s("codice")).f("PriceId", fare.s("idbiglietto"))
						.f("PriceDescription", c.s("titolo")).f("TicketoPriceType", "PROMO").f("PriceType", fare.s("tipo"))
						.f("PriceTypeDescription", fare.s("biglietto")).f("CustomerCharge", money(price + extra)).f("NetPrice", money(price))
						.f("ExtraPrice", money(extra)).f("Token", StandInData.md5(c.s("codice") + perf + seat.id).substring(0, 12).toUpperCase())
						.close("Ticketo").close("BagItem");
			}
			x.close("BagItems");
			return;
		}
		String error;
		if (action.equals("_lockCouponTicketo")) {
			Object o = data.lockCoupon(code, perf, local, bag.size(), tag(body, "sessionID"));
			error = o instanceof String ? (String) o : null;
		} else if (action.equals("_unlockCouponTicketo")) {
			error = data.unlockCoupon(code);
		} else {
			error = data.confirmCoupon(code);
		}
		Rec c = data.coupons.get(code.toUpperCase());
		x.f("CouponId", code).f("AvailableUses", c == null ? null : c.s("residui")).open("Status").f("Success", error == null ? "true" : "false")
				.f("Message", error == null ? (action.equals("_lockCouponTicketo") ? "Codice bloccato" : action.equals("_unlockCouponTicketo")
						? "Codice sbloccato" : "Codice utilizzato") : error).close("Status");
	}

	// ---------------------------------------------------------------- JSON, RSS and pages

	private static String jstr(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	private String posterUrl(Rec film) {
		return POSTER_HOST + "/iphone/HandlerLocandina.ashx?idcinema=0&idevento=0&t=0&i=png-l&hash=" + film.s("hash");
	}

	private Reply adv(String[] parts) {
		for (Rec a : data.advs) {
			if (parts.length >= 2 && a.s("versione").equals(parts[0]) && a.s("app").equals(parts[1])) {
				int n = a.i("news");
				Rec item = data.news.get(n - 1);
				return json(200, "{\"status\":\"ok\",\"data\":{\"id\":" + n + ",\"titolo\":" + jstr(a.s("titolo")) + ",\"url\":"
						+ jstr(FEED_HOST + "/news/" + n + "/") + ",\"immagine\":" + jstr(posterUrl(data.films.get(item.s("film")))) + "}}");
			}
		}
		return json(404, "{\"status\":\"error\",\"message\":\"pagina non trovata\"}");
	}

	private Reply rss() throws Exception {
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		b.append("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">")
				.append("<channel><title>Oggi al cinema</title><link>").append(FEED_HOST).append("/</link>")
				.append("<description>Notizie dal mondo del cinema</description><language>it-IT</language>");
		for (int i = 0; i < data.news.size(); i++) {
			Rec n = data.news.get(i);
			Rec film = data.films.get(n.s("film"));
			String link = FEED_HOST + "/news/" + (i + 1) + "/", poster = posterUrl(film);
			Date when = Date.from(data.today.plusDays(n.i("giorni")).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant());
			String descr = "<p>" + esc(n.s("testo")) + "</p>";
			b.append("<item><title>").append(esc(n.s("titolo"))).append("</title><link>").append(link).append("</link><pubDate>")
					.append(rfc822.format(when)).append("</pubDate><dc:creator>").append(esc(n.s("autore"))).append("</dc:creator><description>")
					.append(esc(descr)).append("</description><content:encoded>").append(esc("<p><img src=\"" + poster + "\"/></p>" + descr
							+ "<p>" + esc(film.s("titolo")) + " - " + esc(film.s("durata")) + "</p>")).append("</content:encoded><enclosure url=\"")
					.append(esc(poster)).append("\" length=\"").append(posterPng(film, true).length).append("\" type=\"image/png\"/><guid>")
					.append(link).append("</guid></item>");
		}
		b.append("</channel></rss>");
		return new Reply(200, "application/rss+xml; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
	}

	private Reply newsPage(int n) {
		if (n < 1 || n > data.news.size()) return notFound("news " + n);
		Rec item = data.news.get(n - 1);
		return html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(item.s("titolo")) + "</title></head><body><h1>"
				+ esc(item.s("titolo")) + "</h1><p><i>" + esc(item.s("autore")) + "</i></p><img src=\"" + esc(posterUrl(data.films.get(item.s("film"))))
				+ "\"/><p>" + esc(item.s("testo")) + "</p></body></html>");
	}

	private Reply trailerPage(String hash) {
		Rec f = filmByHash(hash);
		if (f == null) return notFound("trailer " + hash);
		return html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(f.s("titolo")) + " - trailer</title></head><body><h1>"
				+ esc(f.s("titolo")) + "</h1><img src=\"" + esc(posterUrl(f)) + "\"/><p>" + esc(f.s("descrizione")) + "</p><p>" + esc(f.s("regia"))
				+ ", " + esc(f.s("durata")) + "</p></body></html>");
	}

	// ---------------------------------------------------------------- images

	private static byte[] png(BufferedImage img) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** HandlerLocandina.ashx: the film by hash, else by idevento (iCodFilm); png-l large, png-s small. */
	private Reply poster(Map<String, String> q) throws Exception {
		Rec f = p(q, "hash").isEmpty() ? data.films.get(p(q, "idevento")) : filmByHash(p(q, "hash"));
		if (f == null) return notFound("poster");
		return new Reply(200, "image/png", posterPng(f, !p(q, "i").equals("png-s")));
	}

	private byte[] posterPng(Rec f, boolean large) throws Exception {
		String key = f.s("id") + large;
		if (images.containsKey(key)) return images.get(key);
		int w = large ? 300 : 120, h = large ? 450 : 180;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color base = new Color(Integer.parseInt(f.s("hash").substring(0, 6), 16)).darker();
		g.setPaint(new GradientPaint(0, 0, base.brighter(), 0, h, base.darker().darker()));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(255, 255, 255, 60));
		g.fillOval(w / 5, h / 6, w * 3 / 5, w * 3 / 5);
		g.setColor(new Color(0, 0, 0, 120));
		g.fillRect(0, h * 2 / 3, w, h / 3);
		try {
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, large ? 26 : 11));
			int y = h * 2 / 3 + (large ? 36 : 16);
			StringBuilder lineText = new StringBuilder();
			for (String word : f.s("titolo").split(" ")) {
				if (lineText.length() > 0 && g.getFontMetrics().stringWidth(lineText + " " + word) > w - 16) {
					g.drawString(lineText.toString(), 8, y);
					y += g.getFontMetrics().getHeight();
					lineText.setLength(0);
				}
				lineText.append(lineText.length() > 0 ? " " : "").append(word);
			}
			g.drawString(lineText.toString(), 8, y);
		} catch (Throwable noFonts) {
			// text is decoration only: without fonts the poster keeps its colours
		}
		g.dispose();
		byte[] b = png(img);
		images.put(key, b);
		return b;
	}
}
