/*
 * Stand-in for the store's server, account part (not part of the app): register
 * (deviceLogin), log in (deviceLand), bind, unbind and get back the password, with the codes
 * the app's screens read. Passwords are compared as the app sends them (MD5, upper case).
 */
package com.lanvero.stub;

import com.lanvero.stub.StoreServer.Account;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

class AccountHandlers {

	static void register(final StoreServer server) {
		// Register: a new account bound to the asking device; answers the user key file.
		// error 001: email in use, 002: device bound to an account already.
		server.handle("/deviceLogin.action", new Call(server) {
			void answer(HttpExchange ex, String email, String password, String deviceId) throws IOException {
				synchronized (server) {
					if (server.account(email) != null) {
						StoreServer.json(ex, "error", "001");
					} else if (server.ownerOf(deviceId) != null) {
						StoreServer.json(ex, "error", "002");
					} else {
						server.addAccount(email, password).devices.add(deviceId);
						byte[] key = ("XHEK " + deviceId + "\n" + email + "\n").getBytes(StandardCharsets.UTF_8);
						StoreServer.send(ex, "application/octet-stream", key, "user.spk");
					}
				}
			}
		});
		// Log in: success 003 (with a session cookie), success 002 (the password is right but the
		// device is not bound to the account), error 001 (no such account or wrong password).
		// The bound device may log its user in with an empty password (background login).
		server.handle("/deviceLand.action", new Call(server) {
			void answer(HttpExchange ex, String email, String password, String deviceId) throws IOException {
				Account a = server.account(email);
				boolean bound = a != null && a.devices.contains(deviceId);
				if (a != null && (password.equals(a.password) || (bound && password.length() == 0))) {
					if (bound) {
						server.startSession(ex, email);
						StoreServer.json(ex, "success", "003");
					} else {
						StoreServer.json(ex, "success", "002");
					}
				} else {
					StoreServer.json(ex, "error", "001");
				}
			}
		});
		// Bind: error 001 wrong account or password, 002 the account's device limit, 003 the device
		// is bound to another account.
		server.handle("/deviceBinding.action", new Call(server) {
			void answer(HttpExchange ex, String email, String password, String deviceId) throws IOException {
				synchronized (server) {
					Account a = server.account(email);
					Account owner = server.ownerOf(deviceId);
					if (a == null || !password.equals(a.password)) {
						StoreServer.json(ex, "error", "001");
					} else if (owner != null && owner != a) {
						StoreServer.json(ex, "error", "003");
					} else if (owner == null && a.devices.size() >= StoreServer.DEVICE_LIMIT) {
						StoreServer.json(ex, "error", "002");
					} else {
						a.devices.add(deviceId);
						StoreServer.json(ex, "success", "001");
					}
				}
			}
		});
		// Unbind: error 001 wrong account or password, 002 the device is bound to another
		// account, 003 the device is not bound.
		server.handle("/deviceUnbinding.action", new Call(server) {
			void answer(HttpExchange ex, String email, String password, String deviceId) throws IOException {
				synchronized (server) {
					Account a = server.account(email);
					Account owner = server.ownerOf(deviceId);
					if (a == null || !password.equals(a.password)) {
						StoreServer.json(ex, "error", "001");
					} else if (owner == null) {
						StoreServer.json(ex, "error", "003");
					} else if (owner != a) {
						StoreServer.json(ex, "error", "002");
					} else {
						a.devices.remove(deviceId);
						StoreServer.json(ex, "success", "001");
					}
				}
			}
		});
		// Get back the password: success when the email has an account (the mail is "sent").
		server.handle("/deviceGetbackPWD.action", new Call(server) {
			void answer(HttpExchange ex, String email, String password, String deviceId) throws IOException {
				if (server.account(email) != null) {
					StoreServer.json(ex, "success", "001");
				} else {
					StoreServer.json(ex, "error", "001");
				}
			}
		});
	}

	/** Reads the JSON body's email, password and deviceId (missing ones as ""). */
	abstract static class Call implements HttpHandler {
		final StoreServer server;

		Call(StoreServer server) {
			this.server = server;
		}

		public void handle(HttpExchange ex) throws IOException {
			try {
				JSONObject o = StoreServer.jsonBody(ex);
				answer(ex, o.optString("email"), o.optString("password"), o.optString("deviceId"));
			} catch (org.json.JSONException e) {
				StoreServer.json(ex, "error", "000");
			}
		}

		abstract void answer(HttpExchange ex, String email, String password, String deviceId) throws IOException;
	}
}
