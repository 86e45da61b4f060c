/*
 * Covers registration on RegActivity: reaching it from the options screen, reading and accepting
 * the agreement, and a successful register that binds the device, saves the key and backup files
 * and asks for a device sync. It also covers a second register with the same email, the form
 * checks done in the app, and a device already bound to another account. fill types the three
 * fields, and answer clicks submit and waits for the message.
 */
package com.lanvero.ereader.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvero.ereader.R;
import com.lanvero.ereader.utils.Contants;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Register with the agreement, from the options screen, and what the register screen refuses. */
public class RegisterAccountTest extends AccountTestBase {

	private static void fill(RegActivity reg, String email, String pwd, String repwd) {
		type(reg, R.id.et_email, email);
		type(reg, R.id.et_pwd, pwd);
		type(reg, R.id.et_repwd, repwd);
	}

	@Test
	public void registerFromSettingWithAgreement() throws Exception {
		SettingActivity setting = start(SettingActivity.class,
				new Intent(app, SettingActivity.class).setFlags(Contants.SETTING_FLAG_BIND));
		setting.findViewById(R.id.btn_reg).performClick();
		Intent toReg = shadowOf(setting).getNextStartedActivity();
		// The options screen marks the register screen with its back flag.
		assertEquals(Contants.BACK_FLAG_SETTING, toReg.getIntExtra("back_flag", -1));
		ActivityController<RegActivity> regScreen = Robolectric.buildActivity(RegActivity.class, toReg).setup();
		RegActivity reg = regScreen.get();

		// Accepting on AgreeOnActivity finishes it; pausing and resuming the register screen is
		// what lets it show the acceptance on its radio button.
		reg.findViewById(R.id.btn_agreeon).performClick();
		AgreeOnActivity agree = next(reg, AgreeOnActivity.class);
		assertTrue(((TextView) agree.findViewById(R.id.tv_agreement)).getText().length() > 0);
		agree.findViewById(R.id.btn_agreeon).performClick();
		assertTrue(agree.isFinishing());
		regScreen.pause().resume();
		assertTrue(((RadioButton) reg.findViewById(R.id.rbtn_agreeon)).isChecked());

		fill(reg, EMAIL, "secret1", "secret1");
		assertEquals(reg.getString(R.string.register_success), answer(reg, R.id.btn_submit));
		// the screen shows its success before the app keeps the account; the sync request comes last
		waitFor(() -> appTasks.contains(Contants.SYS_TASK_SYNCDEVICES));
		assertEquals(EMAIL, boundUser());
		assertEquals(EMAIL, app.session.get("user"));
		assertTrue(new File(BACKUP).exists());
		// The server's key answer begins with "XHEK " and the device id, so the saved file is the
		// answer for this device.
		assertTrue(new String(Files.readAllBytes(new File(SPK).toPath())).startsWith("XHEK " + deviceId()));
		assertTrue(appTasks.contains(Contants.SYS_TASK_SYNCDEVICES));
		// The server now lists this device under the new account.
		assertEquals(EMAIL, server.ownerOf(deviceId()).email);
		assertTrue(server.tlsRequests.contains("/deviceLogin.action"));

		// the same email a second time
		app.session.put("agreement", "yes");
		// The agreement is already in the session, so the second screen can submit without the
		// agreement step; the server answers error 001 for the email in use.
		RegActivity again = start(RegActivity.class, toReg);
		fill(again, EMAIL, "secret2", "secret2");
		assertEquals(reg.getString(R.string.register_error_email), answer(again, R.id.btn_submit));
	}

	@Test
	public void badFormsShowTheirMessageAndSendNothing() throws Exception {
		RegActivity reg = start(RegActivity.class, new Intent(app, RegActivity.class).putExtra("back_flag", Contants.BACK_FLAG_SETTING));
		// Checked in order: a malformed email, a 5-character password, a repeat that does not
		// match, then a valid form with no agreement in the session. The app refuses each one
		// before sending anything.
		String[][] forms = { { "reader.mail.example", "secret1", "secret1" },
				{ EMAIL, "12345", "12345" }, { EMAIL, "secret1", "secret2" }, { EMAIL, "secret1", "secret1" } };
		int[] messages = { R.string.format_email, R.string.format_password, R.string.format_password2,
				R.string.register_error_notagreement };
		for (int i = 0; i < forms.length; i++) {
			fill(reg, forms[i][0], forms[i][1], forms[i][2]);
			assertEquals(reg.getString(messages[i]), answer(reg, R.id.btn_submit));
		}
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void deviceBoundToAnotherAccount() throws Exception {
		// Another account owns this device, so the server answers error 002 and no user is bound.
		account("other@mail.example", "secret9", true);
		app.session.put("agreement", "yes");
		RegActivity reg = start(RegActivity.class, new Intent(app, RegActivity.class).putExtra("back_flag", Contants.BACK_FLAG_SETTING));
		fill(reg, EMAIL, "secret1", "secret1");
		assertEquals(reg.getString(R.string.register_error_binding), answer(reg, R.id.btn_submit));
		assertEquals(null, boundUser());
	}
}
