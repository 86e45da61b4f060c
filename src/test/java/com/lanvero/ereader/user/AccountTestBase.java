/*
 * Shared setup for the account tests. One StoreServer runs per test class, and its accounts and
 * recorded request paths are cleared before every test. The app's handler is wrapped so each
 * message's what is recorded before the original handler gets it. Tests build screens with start
 * and next, fill fields with type, and use answer and waitFor to run the main looper until a reply
 * from a network thread shows on screen.
 */
package com.lanvero.ereader.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvero.ereader.EreaderApp;
import com.lanvero.ereader.ImplicitServiceIntents;
import com.lanvero.ereader.MountedSdcard;
import com.lanvero.ereader.R;
import com.lanvero.ereader.utils.StringUtils;
import com.lanvero.stub.StoreServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/** The account tests' host part: the store's stand-in server, the app, waiting for replies. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MountedSdcard.class, ImplicitServiceIntents.class })
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS for the account calls
public abstract class AccountTestBase {
	static final String EMAIL = "reader@mail.example";
	// The user key file that a successful register leaves behind; deleted after each test.
	static final String SPK = "/sdcard/Readerbox/temp/user.spk";
	// Present after a bind or register and gone after an unbind; deleted after each test so no
	// other test's exists() check can pass on it.
	static final String BACKUP = "/sdcard/Readerbox/.cfg";
	// Static, so one server serves all tests of a class, from @BeforeClass to @AfterClass.
	static StoreServer server;
	EreaderApp app;
	/** What the screens and services send to app.handler (still handled by the app). */
	final List<Integer> appTasks = new CopyOnWriteArrayList<Integer>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StoreServer();
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		// With these cleared, assertions such as requests.isEmpty() count only the current test's
		// calls.
		server.accounts().clear();
		server.requests.clear();
		server.tlsRequests.clear();
		app = (EreaderApp) RuntimeEnvironment.getApplication();
		// The original handler is captured before the field is replaced; the wrapper records
		// m.what and then hands the message on, so the app still acts on it.
		final Handler appHandler = app.handler;
		// Bound to the main looper, so recorded messages only run while a test idles that looper.
		app.handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				appTasks.add(m.what);
				appHandler.handleMessage(m);
			}
		};
	}

	@After
	public void cleanUp() {
		new File(SPK).delete();
		new File(BACKUP).delete();
	}

	String deviceId() {
		return (String) app.session.get("deviceId");
	}

	String boundUser() {
		return app.getSharedPreferences("E-Reader", Context.MODE_PRIVATE).getString("bind_user", null);
	}

	/** An account made on the server's side, as the app would send its password; bound if asked. */
	StoreServer.Account account(String email, String password, boolean bound) {
		// Stored as the upper-case MD5 hex the app sends, so the server's string equality matches
		// the app's login.
		StoreServer.Account a = server.addAccount(email, StringUtils.md5(password).toUpperCase());
		if (bound) {
			// Uses the device id from the session, so that id must already be there when bound is
			// true.
			a.devices.add(deviceId());
		}
		return a;
	}

	<T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The screen that `from` started last, started the way the app started it. */
	<T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Asserting the class first gives a readable failure before the intent is used to build
		// the screen.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String message(Activity a) {
		return ((TextView) a.findViewById(R.id.tv_message)).getText().toString();
	}

	/** Clicks and returns the message the screen shows once the (network) answer is in. */
	String answer(final Activity a, int button) throws Exception {
		((TextView) a.findViewById(R.id.tv_message)).setText("");
		// The message was cleared just before, so an old message cannot end the wait at once.
		a.findViewById(button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return message(a).length() > 0;
			}
		});
		return message(a);
	}

	public static void waitFor(Callable<Boolean> done) throws Exception {
		// The deadline is 20 s of wall-clock time. Each round sleeps 20 ms and then runs every due
		// main-looper task, so replies posted from network threads get handled. The first idle
		// runs work the click posted before the condition is checked for the first time.
		long end = System.currentTimeMillis() + 20000;
		ShadowLooper.idleMainLooper();
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}
}
