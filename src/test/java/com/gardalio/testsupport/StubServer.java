/*
 * Stand-in for the ticketing back end: the test helper that starts the stand-in server (stubs/server,
 * com.gardalio.stubserver.StandInServer) on 127.0.0.1:80 and :443 once per JVM, making target/stub.p12 with
 * stubs/cert.sh when it is missing. Robolectric loads test classes once per sandbox, so the running servers and
 * the server state are kept in the JVM-wide system properties (JDK types only): start() is idempotent across
 * sandboxes, stop() closes both ports (the "server unreachable" case) and a later start() opens them again on the
 * same state. Card payments stay refused until a test calls StandInServer.setPaymentAccepted(true). answer()
 * gives one path a fixed reply (a reply the stand-in never sends, often a changed copy of one that fetch() reads)
 * until forget(). A SOAP body that is not well-formed XML gets a 500, as the real service answers it (the stand-in
 * reads its fields by pattern).
 */
package com.gardalio.testsupport;

import com.gardalio.stubserver.StandInServer;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;

public final class StubServer {

	private static final String SERVERS = "com.gardalio.stubserver.servers", HANDLER = "com.gardalio.stubserver.handler";

	private StubServer() {
	}

	public static void start() {
		Properties p = System.getProperties();
		// The system Properties object is shared by every sandbox's class loader, so it serves as
		// both lock and store.
		synchronized (p) {
			if (p.get(SERVERS) != null) return;
			try {
				File keyStore = new File("target/stub.p12");
				// Both keystores are remade when either is missing; this needs sh and runs in the
				// working directory.
				if (!keyStore.exists() || !new File("target/trust.p12").exists()) {
					if (new ProcessBuilder("sh", "stubs/cert.sh").inheritIO().start().waitFor() != 0)
						throw new IllegalStateException("stubs/cert.sh failed");
				}
				// The handler outlives stop(), so the server state carries over to the next
				// start().
				HttpHandler handler = (HttpHandler) p.get(HANDLER);
				if (handler == null) {
					handler = new StandInServer(new File("stubs/data/stub-data.txt"));
					p.put(HANDLER, handler);
				}
				p.put(SERVERS, StandInServer.listen(wellFormedSoap(handler), "127.0.0.1", 80, 443, keyStore));
			} catch (Exception e) {
				// SERVERS stays unset on failure, so the next start() tries again.
				throw new IllegalStateException("the stand-in server did not start", e);
			}
		}
	}

	private static HttpHandler wellFormedSoap(HttpHandler standIn) {
		return exchange -> {
			// The body is read once and replaced by a copy below, so the handler can still read it
			// after the XML check.
			byte[] body = exchange.getRequestBody().readAllBytes();
			// Only non-empty bodies to the SOAP path are checked; the rest pass straight through.
			if (exchange.getRequestURI().getPath().equals("/iphone/WSC_Iphone.asmx") && body.length > 0) {
				try {
					DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
				} catch (Exception e) {
					byte[] fault = ("request is not well-formed XML: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
					exchange.sendResponseHeaders(500, fault.length);
					exchange.getResponseBody().write(fault);
					exchange.close();
					return;
				}
			}
			exchange.setStreams(new ByteArrayInputStream(body), null);
			standIn.handle(exchange);
		};
	}

	public static void stop() {
		Properties p = System.getProperties();
		synchronized (p) {
			HttpServer[] servers = (HttpServer[]) p.remove(SERVERS);
			if (servers != null) for (HttpServer s : servers) s.stop(0);
		}
	}

	/** Answers every request to this path (on both ports) with this XML body, until forget(path). */
	public static void answer(String path, String xml) {
		answer(path, 200, xml);
	}

	/**
	 * A second answer for the same path fails in createContext; call forget(path) first. stop()
	 * drops every answer.
	 */
	public static void answer(String path, int status, String xml) {
		start();
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		for (HttpServer s : (HttpServer[]) System.getProperties().get(SERVERS)) {
			s.createContext(path, exchange -> {
				exchange.getRequestBody().readAllBytes();
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(status, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
	}

	/**
	 * Needs running servers: unlike answer(), it does not call start().
	 */
	public static void forget(String path) {
		for (HttpServer s : (HttpServer[]) System.getProperties().get(SERVERS)) s.removeContext(path);
	}

	/** The stand-in server's reply to a GET of this URL. */
	public static String fetch(String url) {
		start();
		// Any failure, including an HTTP error status, fails the test as an AssertionError.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
