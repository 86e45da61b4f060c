/*
 * Exercises SettingActivity's bind and unbind modes, chosen by the intent's flags, against the
 * server. It runs a bind followed by an unbind and checks their effects on the pref, the session,
 * the backup file and the server, then steps through each refusal message. submit types the
 * account only when one is given, because in unbind mode the account field already holds the
 * session's user.
 */
package com.lanvero.ereader.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.lanvero.ereader.R;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.stub.StoreServer;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** Bind and unbind on the options screen, in the modes its callers set with the intent's flags. */
public class SettingAccountTest extends AccountTestBase {

	private SettingActivity setting(int flags) {
		return start(SettingActivity.class, new Intent(app, SettingActivity.class).setFlags(flags));
	}

	private String submit(SettingActivity s, String account, String pwd) throws Exception {
		// A null account leaves the field as the screen filled it.
		if (account != null) {
			type(s, R.id.et_account, account);
		}
		type(s, R.id.et_pwd, pwd);
		return answer(s, R.id.btn_bind);
	}

	@Test
	public void bindThenUnbind() throws Exception {
		account(EMAIL, "secret1", false);
		SettingActivity bind = setting(Contants.SETTING_FLAG_BIND);
		assertEquals(bind.getString(R.string.bind_success), submit(bind, EMAIL, "secret1"));
		assertEquals(EMAIL, boundUser());
		assertEquals(EMAIL, app.session.get("user"));
		assertTrue(new File(BACKUP).exists());
		assertTrue(appTasks.contains(Contants.SYS_TASK_SYNCDEVICES));
		// The server now lists this device under the account.
		assertEquals(EMAIL, server.ownerOf(deviceId()).email);

		// the options button with a user sends 3: the account is the session's
		SettingActivity unbind = setting(Contants.SETTING_FLAG_UNBIND);
		EditText account = (EditText) unbind.findViewById(R.id.et_account);
		assertEquals(EMAIL, account.getText().toString());
		// The field is disabled, so the unbind always uses the session's account.
		assertFalse(account.isEnabled());
		assertEquals(unbind.getString(R.string.unbind_success), submit(unbind, null, "secret1"));
		assertTrue(appTasks.contains(Contants.SYS_TASK_UNBIND));
		assertNull(boundUser());
		assertNull(app.session.get("user"));
		assertFalse(new File(BACKUP).exists());
		assertNull(server.ownerOf(deviceId()));
		assertTrue(server.tlsRequests.containsAll(Arrays.asList("/deviceBinding.action", "/deviceUnbinding.action")));
	}

	@Test
	public void eachRefusalShowsItsMessage() throws Exception {
		SettingActivity bind = setting(Contants.SETTING_FLAG_BIND);
		// "r@" fails the account format check and "12" the password check; neither reaches the
		// server.
		assertEquals(bind.getString(R.string.format_account), submit(bind, "r@", "secret1"));
		assertEquals(bind.getString(R.string.format_password), submit(bind, EMAIL, "12"));
		assertTrue(server.requests.isEmpty());

		account(EMAIL, "secret1", false);
		assertEquals(bind.getString(R.string.bind_error_password), submit(bind, EMAIL, "secret2"));
		// Fills the account up to DEVICE_LIMIT with other ids; this device is still unbound, so
		// the server answers 002, shown as bind_error_limit.
		for (int i = 0; i < StoreServer.DEVICE_LIMIT; i++) {
			server.account(EMAIL).devices.add("other-device-" + i);
		}
		assertEquals(bind.getString(R.string.bind_error_limit), submit(bind, EMAIL, "secret1"));
		account("other@mail.example", "secret9", true);
		// The device now has another owner. The server checks ownership before the limit, so this
		// gives 003 even though the limit is also full.
		assertEquals(bind.getString(R.string.bind_error_binding), submit(bind, EMAIL, "secret1"));
		assertNull(boundUser());

		app.session.put("user", EMAIL);
		SettingActivity unbind = setting(Contants.SETTING_FLAG_UNBIND);
		// The password is right, but the device belongs to the other account, so the server
		// answers 002.
		assertEquals(unbind.getString(R.string.unbind_error_binding), submit(unbind, null, "secret1"));
		// The password is checked before ownership, so this gives 001.
		assertEquals(unbind.getString(R.string.unbind_error_password), submit(unbind, null, "secret2"));
		server.account("other@mail.example").devices.clear();
		// Once the device has no owner, the server answers 003.
		assertEquals(unbind.getString(R.string.unbind_error_nobind), submit(unbind, null, "secret1"));
		// None of the refusals sends SYS_TASK_UNBIND to the app handler.
		assertFalse(appTasks.contains(Contants.SYS_TASK_UNBIND));
	}
}
