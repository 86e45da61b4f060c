/*
 * Drives the purchase confirm screen, the forgotten-password screen and the background login
 * service against the server, checking session values, the bound-user pref, the cookie and the
 * paths the server saw over TLS. confirm builds the screen with both fields typed in. A successful
 * login ends with the screen finishing instead of showing a message, so finishing supplies the
 * condition for waitFor in those cases.
 */
package com.lanvero.ereader.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanvero.ereader.R;
import com.lanvero.ereader.ShelfActivity;
import com.lanvero.ereader.service.LoginService;
import com.lanvero.ereader.utils.Contants;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Log in before buying, the forgotten password, and the background login. */
public class LoginAccountTest extends AccountTestBase {

	private ConfirmActivity confirm(String account, String pwd) {
		ConfirmActivity c = start(ConfirmActivity.class, new Intent(app, ConfirmActivity.class));
		type(c, R.id.et_account, account);
		type(c, R.id.et_pwd, pwd);
		return c;
	}

	/**
	 * A successful login shows no message, so answer cannot be used to wait for it; isFinishing is
	 * polled instead.
	 */
	private static Callable<Boolean> finishing(final ConfirmActivity c) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return c.isFinishing();
			}
		};
	}

	@Test
	public void logInBeforeBuying() throws Exception {
		// The account has this device bound, so the server answers success 003 and opens a
		// session.
		account(EMAIL, "secret1", true);
		ConfirmActivity c = confirm(EMAIL, "secret1");
		c.findViewById(R.id.btn_confirm_buy).performClick();
		waitFor(finishing(c));
		assertEquals(EMAIL, app.session.get("user"));
		assertEquals("login", app.session.get("user_state"));
		assertEquals(EMAIL, boundUser());
		// The cookie the app keeps is the server's session cookie, and the server maps its value
		// back to this email.
		assertEquals("JSESSIONID", app.cookie.getName());
		assertEquals(EMAIL, server.sessionUser(app.cookie.getValue()));
		assertTrue(server.tlsRequests.contains("/deviceLand.action"));
	}

	@Test
	public void logInRefusals() throws Exception {
		ConfirmActivity c = confirm("r", "secret1");
		// "r" fails the app's account format check before anything is sent, as the empty request
		// list shows.
		assertEquals(c.getString(R.string.format_account), answer(c, R.id.btn_confirm_buy));
		assertTrue(server.requests.isEmpty());

		account(EMAIL, "secret1", false);
		c = confirm(EMAIL, "secret2");
		// A wrong password makes the server answer error 001, which the screen shows as
		// login_error_password.
		assertEquals(c.getString(R.string.login_error_password), answer(c, R.id.btn_confirm_buy));

		// right password, but this device is not bound to the account: bind it first
		c = confirm(EMAIL, "secret1");
		// Server answer success 002: the password is right but the device is unbound. The screen
		// finishes and opens SettingActivity, and user_state stays "normal".
		c.findViewById(R.id.btn_confirm_buy).performClick();
		waitFor(finishing(c));
		assertEquals(SettingActivity.class.getName(),
				shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		assertEquals("normal", app.session.get("user_state"));
	}

	@Test
	public void forgottenPassword() throws Exception {
		account(EMAIL, "secret1", false);
		SettingActivity setting = start(SettingActivity.class,
				new Intent(app, SettingActivity.class).setFlags(Contants.SETTING_FLAG_BIND));
		setting.findViewById(R.id.btn_pwd).performClick();
		Intent toForget = shadowOf(setting).getNextStartedActivity();
		assertEquals(Contants.BACK_FLAG_SETTING, toForget.getIntExtra("back_flag", -1));
		final ForgetpwdActivity f = start(ForgetpwdActivity.class, toForget);
		type(f, R.id.et_email, EMAIL);
		// The lock is released when the block ends, letting the server send its answer, which
		// waitFor then sees as the success message.
		synchronized (server.requests) { // the server holds its answer: the screen stays free, its progress shows
			f.findViewById(R.id.btn_send).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return message(f).length() > 0;
			}
		});
		assertEquals(f.getString(R.string.getbackpwd_success), message(f));
		// Paired arrays: a well-formed unknown email reaches the server and gets failure; "nobody"
		// fails the email format check in the app.
		String[] emails = { "nobody@mail.example", "nobody" };
		int[] messages = { R.string.getbackpwd_failure, R.string.format_email };
		for (int i = 0; i < emails.length; i++) {
			type(f, R.id.et_email, emails[i]);
			assertEquals(f.getString(messages[i]), answer(f, R.id.btn_send));
		}
		// Two requests: the first success and the unknown email, because the malformed one never
		// left the app. The equal lists show that every request went over TLS.
		assertEquals(2, server.requests.size());
		assertEquals(server.requests, server.tlsRequests);
	}

	@Test
	public void backgroundLoginOfTheBoundUser() throws Exception {
		account(EMAIL, "secret1", true);
		app.session.put("user", EMAIL); // as the app reads bind_user at start
		start(ShelfActivity.class, new Intent(app, ShelfActivity.class)); // the app's start
		ShadowLooper.idleMainLooper();
		// Starting the shelf only records the service intent, so the test builds and starts
		// LoginService itself.
		Intent login = shadowOf(app).getNextStartedService();
		assertEquals("com.lanvero.ereader.service.Login_SERVICE", login.getAction());
		// startCommand takes flags 0 and startId 1.
		Robolectric.buildService(LoginService.class, login).create().startCommand(0, 1);
		// The app handler gets SYS_TASK_SYNCDEVICES once the background login has gone through, so
		// the session and cookie checks below can follow.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return appTasks.contains(Contants.SYS_TASK_SYNCDEVICES);
			}
		});
		assertEquals("login", app.session.get("user_state"));
		assertNotNull(app.cookie);
		assertTrue(server.tlsRequests.contains("/deviceLand.action"));
	}
}
