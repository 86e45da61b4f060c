/*
 * Stand-in for the store's server, store part (not part of the app): a catalogue read from a
 * folder of books and covers, the device sync (deviceSynchro, served over TLS as
 * https://sync.example), the object sync, the download of books bound to the asking device
 * ("XHE1 <deviceId>\n" then the book's bytes, as the DRM agent's stand-in reads them), the
 * update check and the store's pages. Billing answers unpaid and never grants a book: only a
 * caller's grant() gives one to an account.
 *
 * The folder holds <id>.<pdf|epub|txt|zip> (id: 13 characters; zip is a paper), an optional
 * cover <id>.jpg and optional fields <id>.properties (name, author, publish, sysnopsis, list,
 * sort, times).
 */
package com.lanvero.stub;

import com.lanvero.stub.StoreServer.Account;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Catalogue {

	/** A catalogue entry. */
	static class Item {
		File file, cover;
		String type;
		Properties fields = new Properties();
	}

	private final StoreServer server;
	private final Map<String, Item> items = new TreeMap<String, Item>();
	/** email -> (book id -> the time it was granted or last changed) */
	private final Map<String, Map<String, String>> owned = new ConcurrentHashMap<String, Map<String, String>>();
	/** The last JSON body of each path (e.g. "/deviceUpdate.action"). */
	public final Map<String, JSONObject> lastBody = new ConcurrentHashMap<String, JSONObject>();

	/** Reads the folder and serves the store's paths on server. */
	public Catalogue(StoreServer server, File folder) throws IOException {
		this.server = server;
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			int dot = name.lastIndexOf('.');
			if (dot != 13) {
				continue;
			}
			String ext = name.substring(dot + 1).toLowerCase();
			Item item = item(name.substring(0, dot));
			if ("jpg".equals(ext)) {
				item.cover = files[i];
			} else if ("properties".equals(ext)) {
				Reader r = new InputStreamReader(new FileInputStream(files[i]), StandardCharsets.UTF_8);
				item.fields.load(r);
				r.close();
			} else if (ext.matches("pdf|epub|txt|zip")) {
				item.file = files[i];
				item.type = "zip".equals(ext) ? "paper" : "book";
			}
		}
		items.values().removeIf(item -> item.file == null);
		register();
	}

	private Item item(String id) {
		Item item = items.get(id);
		if (item == null) {
			items.put(id, item = new Item());
		}
		return item;
	}

	/** Gives the account the book (or marks it changed): the next sync lists it. */
	public void grant(String email, String id) {
		owned.computeIfAbsent(email, e -> new ConcurrentHashMap<String, String>()).put(id, now());
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** An HTTPS server with the key in the trust store file (made at build time), for serve(). */
	public static HttpsServer tlsServer() throws IOException {
		try {
			char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			String store = System.getProperty("javax.net.ssl.trustStore");
			if (store == null) {
				throw new IOException("javax.net.ssl.trustStore (the key of the https hosts) is not set");
			}
			FileInputStream in = new FileInputStream(store);
			ks.load(in, pass);
			in.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			HttpsServer s = HttpsServer.create();
			s.setHttpsConfigurator(new HttpsConfigurator(ctx));
			return s;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** The account's books, or null when the email has no account or the device isn't bound. */
	private Map<String, String> books(HttpExchange ex, JSONObject o) throws IOException {
		Account a = server.account(o.optString("email"));
		if (a == null) {
			StoreServer.json(ex, "error", "001");
		} else if (!a.devices.contains(o.optString("deviceId"))) {
			StoreServer.json(ex, "error", "002");
		} else {
			Map<String, String> books = owned.get(a.email);
			return books != null ? books : new TreeMap<String, String>();
		}
		return null;
	}

	private void register() {
		// Sync: the account's books changed since synTime; error 003 when none.
		server.handle("/deviceSynchro.action", new Call() {
			void answer(HttpExchange ex, JSONObject o) throws IOException, JSONException {
				Map<String, String> books = books(ex, o);
				if (books == null) {
					return;
				}
				JSONArray list = new JSONArray();
				for (Map.Entry<String, String> b : new TreeMap<String, String>(books).entrySet()) {
					if (b.getValue().compareTo(o.optString("synTime")) >= 0) {
						list.put(new JSONObject().put("id", b.getKey())
								.put("type", items.get(b.getKey()).type).put("times", b.getValue()));
					}
				}
				if (list.length() == 0) {
					StoreServer.json(ex, "error", "003");
				} else {
					StoreServer.json(ex, new JSONObject().put("state", "success").put("time", now())
							.put("info", list));
				}
			}
		});
		// One book's fields; error 003 when it isn't the account's, 004 when unchanged since synTime.
		server.handle("/deviceObjectSynchro.action", new Call() {
			void answer(HttpExchange ex, JSONObject o) throws IOException, JSONException {
				Map<String, String> books = books(ex, o);
				if (books == null) {
					return;
				}
				String id = o.optString("id");
				String times = books.get(id);
				if (times == null) {
					StoreServer.json(ex, "error", "003");
				} else if (times.compareTo(o.optString("synTime")) < 0) {
					StoreServer.json(ex, "error", "004");
				} else {
					Item item = items.get(id);
					Properties f = item.fields;
					JSONObject info = new JSONObject().put("id", id).put("type", item.type)
							.put("name", f.getProperty("name", id))
							.put("author", f.getProperty("author", ""))
							.put("publish", f.getProperty("publish", ""))
							.put("sysnopsis", f.getProperty("sysnopsis", ""))
							.put("list", f.getProperty("list", ""))
							.put("sort", f.getProperty("sort", ""))
							.put("times", f.getProperty("times", ""))
							.put("size", bound(item, o.optString("deviceId")).length)
							.put("file", "yes")
							.put("image", item.cover != null ? "yes" : "no");
					StoreServer.json(ex, new JSONObject().put("state", "success").put("time", now())
							.put("info", info));
				}
			}
		});
		// A cover, or one of the account's books bound to the asking device.
		server.handle("/deviceDownObject.action", new Call() {
			void answer(HttpExchange ex, JSONObject o) throws IOException, JSONException {
				String id = o.optString("id");
				Item item = items.get(id);
				if ("image".equals(o.optString("type"))) {
					if (item == null || item.cover == null) {
						StoreServer.json(ex, "error", "003");
					} else {
						StoreServer.send(ex, "image/jpeg", Files.readAllBytes(item.cover.toPath()), id + ".jpg");
					}
					return;
				}
				Map<String, String> books = books(ex, o);
				if (books == null) {
					return;
				}
				if (!books.containsKey(id)) {
					StoreServer.json(ex, "error", "003");
				} else {
					StoreServer.send(ex, "application/octet-stream", bound(item, o.optString("deviceId")), id + ".xhe");
				}
			}
		});
		// No update.
		server.handle("/deviceUpdate.action", new Call() {
			void answer(HttpExchange ex, JSONObject o) throws IOException {
				StoreServer.json(ex, "error", "001");
			}
		});
		// The store's page: the catalogue with its buy links.
		server.handle("/pad/index.jsp", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				StringBuilder html = new StringBuilder("<html><body><h1>Store</h1><ul>\n");
				for (Map.Entry<String, Item> e : items.entrySet()) {
					html.append("<li>").append(e.getValue().fields.getProperty("name", e.getKey()))
							.append(" <a href=\"/createListBook.action?id=").append(e.getKey())
							.append("\">Buy</a></li>\n");
				}
				page(ex, html.append("</ul></body></html>").toString());
			}
		});
		// Billing: the order stays unpaid.
		server.handle("/createListBook.action", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				page(ex, "<html><body>Order " + ex.getRequestURI().getQuery()
						+ ": unpaid. <a href=\"/pad/index.jsp\">Back</a></body></html>");
			}
		});
	}

	/** The book's bytes as the device receives them: bound to deviceId. */
	static byte[] bound(Item item, String deviceId) throws IOException {
		byte[] head = ("XHE1 " + deviceId + "\n").getBytes(StandardCharsets.UTF_8);
		byte[] data = Files.readAllBytes(item.file.toPath());
		byte[] all = new byte[head.length + data.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(data, 0, all, head.length, data.length);
		return all;
	}

	static void page(HttpExchange ex, String html) throws IOException {
		StoreServer.send(ex, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8), null);
	}

	/** Reads the JSON body, keeps it in lastBody and answers it. */
	abstract class Call implements HttpHandler {
		public void handle(HttpExchange ex) throws IOException {
			try {
				JSONObject o = StoreServer.jsonBody(ex);
				lastBody.put(ex.getRequestURI().getPath(), o);
				answer(ex, o);
			} catch (JSONException e) {
				StoreServer.json(ex, "error", "000");
			}
		}

		abstract void answer(HttpExchange ex, JSONObject o) throws IOException, JSONException;
	}
}
