/*
 * Runs a small HTTP server bound to the loopback address that connects the animation client to an
 * ExperimentHost. Requests go to one of three handlers that first check the HTTP method and reply
 * 405 on a mismatch. The handlers read parameters through parseQuery, call the host, and finish
 * through respond, which always closes the exchange. start must come before any request can
 * arrive, and stop may be followed by a new start.
 */
package com.miremex.engine.gui;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Creates the server through which the animation client talks to an {@link ExperimentHost}: a
 * loopback HTTP server that hands the host's update packets to the client ({@code GET /update}) and
 * passes user actions ({@code POST /action?id=..&action=..}) and commands
 * ({@code POST /command?name=..&argument=..}) back to the host.
 */
final class ExperimentServerSupport {

	private ExperimentServerSupport() {
	}

	/**
	 * @return a new server for the given host, not started yet
	 */
	static IExperimentServer newServer(ExperimentHost host) {
		return new LoopbackServer(host);
	}

	/**
	 * server and executor are both null while stopped and both set while running; the synchronized
	 * start and stop keep them in step.
	 */
	private static final class LoopbackServer implements IExperimentServer {

		private final ExperimentHost host;

		private HttpServer server;

		private ExecutorService executor;

		LoopbackServer(ExperimentHost host) {
			this.host = host;
		}

		@Override
		public synchronized int start() throws IOException {
			// A second start rebuilds nothing and returns the port already in use.
			if (server != null) {
				return server.getAddress().getPort();
			}
			// Port 0 lets the system pick a free port, so callers must use the returned number; a
			// backlog of 0 leaves the queue length to the system.
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			s.createContext("/update", this::handleUpdate);
			s.createContext("/action", this::handleAction);
			s.createContext("/command", this::handleCommand);
			// A single daemon thread runs every handler, so requests are served one at a time and
			// in order, and this thread does not keep the JVM alive.
			executor = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "experiment-server");
				t.setDaemon(true);
				return t;
			});
			s.setExecutor(executor);
			s.start();
			server = s;
			return s.getAddress().getPort();
		}

		@Override
		public synchronized void stop() {
			if (server != null) {
				// stop(0) does not wait for open exchanges, and shutdownNow then interrupts the
				// handler thread. Clearing both fields lets a later start build a fresh server.
				server.stop(0);
				executor.shutdownNow();
				server = null;
				executor = null;
			}
		}

		private void handleUpdate(HttpExchange exchange) throws IOException {
			if (!"GET".equals(exchange.getRequestMethod())) {
				respond(exchange, 405, null);
				return;
			}
			Map<String, String> query = parseQuery(exchange);
			// The flag is false unless the parameter is "true" in any letter case. A null packet
			// is answered with 204 and no body.
			AnimationPacket packet = host.getUpdate(Boolean.parseBoolean(query.get("ignoreOutOfDateFrames")));
			respond(exchange, packet == null ? 204 : 200, packet == null ? null : packet.toJSON());
		}

		private void handleAction(HttpExchange exchange) throws IOException {
			if (!"POST".equals(exchange.getRequestMethod())) {
				respond(exchange, 405, null);
				return;
			}
			Map<String, String> query = parseQuery(exchange);
			long id;
			try {
				// Long.parseLong also throws NumberFormatException when id is missing, so both a
				// malformed id and an absent id give 400.
				id = Long.parseLong(query.get("id"));
			} catch (NumberFormatException e) {
				respond(exchange, 400, null);
				return;
			}
			host.executeUserAction(id, query.get("action"));
			respond(exchange, 204, null);
		}

		private void handleCommand(HttpExchange exchange) throws IOException {
			if (!"POST".equals(exchange.getRequestMethod())) {
				respond(exchange, 405, null);
				return;
			}
			Map<String, String> query = parseQuery(exchange);
			String name = query.get("name");
			if (name == null) {
				respond(exchange, 400, null);
				return;
			}
			try {
				// A RuntimeException from the host becomes a 500 reply carrying its message, or
				// "null" when the exception has no message. Any other error leaves the handler.
				host.executeCommand(name, query.get("argument"));
			} catch (RuntimeException e) {
				respond(exchange, 500, String.valueOf(e.getMessage()));
				return;
			}
			respond(exchange, 204, null);
		}

		private static Map<String, String> parseQuery(HttpExchange exchange) {
			Map<String, String> result = new HashMap<>();
			String query = exchange.getRequestURI().getRawQuery();
			if (query == null || query.isEmpty()) {
				return result;
			}
			// Splitting the raw query before decoding keeps an encoded & inside its value:
			// argument=a%26b yields "a&b". A pair without = maps to "", and a repeated key keeps
			// its last value.
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
			return result;
		}

		private static void respond(HttpExchange exchange, int status, String body) throws IOException {
			try {
				if (body == null) {
					// A length of -1 tells HttpExchange that no body follows.
					exchange.sendResponseHeaders(status, -1);
				} else {
					byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
					exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
					exchange.sendResponseHeaders(status, bytes.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(bytes);
					}
				}
			} finally {
				// Closing in finally ends the exchange even when sending the headers or writing
				// the body fails.
				exchange.close();
			}
		}
	}
}
