/*
 * Stand-in for the store's server (not part of the app): a small in-process HTTP server on
 * 127.0.0.1 ports 80 and 443 (TLS), built on the JDK's com.sun.net.httpserver. stubs/hosts points every host
 * name the app names at 127.0.0.1, so the app's URLs stay as written and the Host is ignored.
 * It keeps accounts, device bindings and login sessions in memory. The account calls are in
 * AccountHandlers; other parts register their own paths with handle(path, handler).
 * Answers are the callers' JSON: {"state":"success"|"error","info":code}.
 */
package com.lanvero.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreServer {

	/** Devices one account may bind. */
	public static final int DEVICE_LIMIT = 3;

	/** An account: its password as the app sends it (MD5, upper case) and its bound devices. */
	public static class Account {
		public final String email;
		public final String password;
		public final Set<String> devices = Collections.synchronizedSet(new LinkedHashSet<String>());

		Account(String email, String password) {
			this.email = email;
			this.password = password;
		}
	}

	private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final Map<String, HttpHandler> handlers = new LinkedHashMap<String, HttpHandler>();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	/** Paths asked for, in order (e.g. "/deviceLand.action"). */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The paths of those that came over TLS (port 443). */
	public final List<String> tlsRequests = Collections.synchronizedList(new ArrayList<String>());
	private ExecutorService pool;

	public StoreServer() {
		AccountHandlers.register(this);
	}

	/** Listens on 127.0.0.1:80 and 443 (TLS); waits up to a minute while another process holds the port. */
	public synchronized void start() throws IOException {
		pool = Executors.newCachedThreadPool();
		serve(HttpServer.create(), 80);
		serve(Catalogue.tlsServer(), 443); // the https hosts (the account calls and the store part)
	}

	/**
	 * Binds an unbound server (an HttpServer, or an HttpsServer already given its configurator)
	 * on 127.0.0.1:port with every registered path and starts it; stop() stops it. Call it from
	 * start(), after the pool exists.
	 */
	public synchronized void serve(HttpServer s, int port) throws IOException {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				s.bind(new InetSocketAddress("127.0.0.1", port), 50);
				break;
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		for (Map.Entry<String, HttpHandler> e : handlers.entrySet()) {
			s.createContext(e.getKey(), wrap(e.getValue()));
		}
		s.setExecutor(pool);
		s.start();
		servers.add(s);
	}

	public synchronized void stop() {
		for (HttpServer s : servers) {
			s.stop(0);
		}
		servers.clear();
		if (pool != null) {
			pool.shutdownNow();
		}
	}

	/** Serves a path (a prefix, as HttpServer contexts are) on every port, now and after start(). */
	public synchronized void handle(String path, HttpHandler handler) {
		handlers.put(path, handler);
		for (HttpServer s : servers) {
			s.createContext(path, wrap(handler));
		}
	}

	private HttpHandler wrap(final HttpHandler h) {
		return new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				requests.add(ex.getRequestURI().getPath());
				if (ex instanceof HttpsExchange) {
					tlsRequests.add(ex.getRequestURI().getPath());
				}
				try {
					h.handle(ex);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						json(ex, "error", "000");
					} catch (IOException ignored) {
					}
				} finally {
					ex.close();
				}
			}
		};
	}

	// ---- accounts, devices, sessions ----

	/** Creates an account (password as the app sends it); null when the email is taken. */
	public Account addAccount(String email, String password) {
		Account a = new Account(email, password);
		return accounts.putIfAbsent(email, a) == null ? a : null;
	}

	public Account account(String email) {
		return email == null ? null : accounts.get(email);
	}

	public Map<String, Account> accounts() {
		return accounts;
	}

	/** The account a device is bound to, or null. */
	public Account ownerOf(String deviceId) {
		if (deviceId == null) {
			return null;
		}
		for (Account a : accounts.values()) {
			if (a.devices.contains(deviceId)) {
				return a;
			}
		}
		return null;
	}

	/** Starts a login session for the email and sets its cookie on the answer. */
	public void startSession(HttpExchange ex, String email) {
		String id = UUID.randomUUID().toString().replace("-", "");
		sessions.put(id, email);
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
	}

	/** The email logged in with the request's session cookie, or null. */
	public String sessionUser(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String line : cookies) {
				for (String c : line.split(";")) {
					c = c.trim();
					if (c.startsWith("JSESSIONID=")) {
						String user = sessionUser(c.substring("JSESSIONID=".length()));
						if (user != null) {
							return user;
						}
					}
				}
			}
		}
		return null;
	}

	/** The email logged in with a session id (the JSESSIONID cookie's value), or null. */
	public String sessionUser(String sessionId) {
		return sessionId == null ? null : sessions.get(sessionId);
	}

	// ---- request and answer helpers ----

	public static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	/** The request's JSON body ({} when empty). */
	public static JSONObject jsonBody(HttpExchange ex) throws IOException, JSONException {
		String s = new String(body(ex), StandardCharsets.UTF_8).trim();
		return new JSONObject(s.length() == 0 ? "{}" : s);
	}

	public static void json(HttpExchange ex, String state, String info) throws IOException {
		JSONObject o = new JSONObject();
		try {
			o.put("state", state);
			o.put("info", info);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		json(ex, o);
	}

	public static void json(HttpExchange ex, JSONObject o) throws IOException {
		send(ex, "application/json;charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8), null);
	}

	/** A 200 answer; with a file name it goes out as an attachment. */
	public static void send(HttpExchange ex, String type, byte[] data, String fileName) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (fileName != null) {
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		}
		ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
