/*
 * Starts each store service through an intent and startCommand and checks what it leaves in the
 * app. The download service fetches pending books and sets sys_state while working, and the device
 * sync sends the stored sync time. The object sync fills in listed books and their covers, and the
 * update service sends the app's version and hands a package to the installer. A last test checks
 * the upgrade dialog, shown at once and again on a screen started afterwards. Accounts and books
 * come from the StoreTestBase helpers.
 */
package com.lanvero.ereader.store;

import static com.lanvero.ereader.user.AccountTestBase.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.lanvero.ereader.R;
import com.lanvero.ereader.StoreActivity;
import com.lanvero.ereader.service.DownloadService;
import com.lanvero.ereader.service.SyncDevicesServices;
import com.lanvero.ereader.service.SyncObjectService;
import com.lanvero.ereader.service.UpdateService;
import com.lanvero.ereader.utils.Contants;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The services, each started by an intent as the host starts it, and the upgrade notice. */
public class StoreServicesTest extends StoreTestBase {

	/**
	 * create then startCommand, with flags 0 and start id 1, runs the service's start path on the
	 * test thread. The action may be null for services started without one.
	 */
	static void start(Class<? extends Service> service, String action) {
		Robolectric.buildService(service, new Intent(action)).create().startCommand(0, 1);
	}

	@Test
	public void downloadServiceDownloadsThePendingBooks() throws Exception {
		app.session.put("user", account("down@mail.example", A));
		pending(A);
		start(DownloadService.class, "com.lanvero.ereader.service.DOWNLOAD_SERVICE");
		// sys_state is already 1 when startCommand returns, before the pooled download finishes.
		assertEquals(1, sysState());
		waitFor(() -> state(A) == 2 && sysState() == 0);
		assertArrayEquals(bound(deviceId()), Files.readAllBytes(new File(BOOKS + A + ".xhe").toPath()));
		// started again with nothing to download, the app stays in its normal state
		start(DownloadService.class, "com.lanvero.ereader.service.DOWNLOAD_SERVICE");
		ShadowLooper.idleMainLooper();
		assertEquals(0, sysState());
	}

	@Test
	public void syncDevicesServiceSyncsSinceTheLastSync() throws Exception {
		// restart re-runs onCreate after sync_time is written, so the app reads the new value as
		// on a launch.
		app.getSharedPreferences("E-Reader", Context.MODE_PRIVATE).edit().putString("sync_time", "2020-01-01 00:00:00").commit();
		restart(null);
		app.session.put("user", account("since@mail.example", A));
		start(SyncDevicesServices.class, null);
		// The service sets sys_state 2 at once, before the sync work completes.
		assertEquals(2, sysState());
		waitFor(() -> state(A) == 2 && sysState() == 0);
		// The synTime sent to the sync endpoint is the stored last sync time, not the current
		// time.
		assertEquals("2020-01-01 00:00:00", catalogue.lastBody.get("/deviceSynchro.action").getString("synTime"));
	}

	@Test
	public void syncObjectServiceSyncsTheListedBooks() throws Exception {
		app.session.put("user", account("object@mail.example", A));
		// One listed book whose time is newer than the stored record; the service syncs the
		// objects held in app.syncBooks.
		app.syncBooks = new JSONArray().put(new JSONObject().put("id", A).put("type", "book").put("times", "2030-01-01 00:00:00"));
		start(SyncObjectService.class, null);
		waitFor(() -> state(A) == 2 && sysState() == 0 && new File("/sdcard/Readerbox/images/" + A + ".jpg").exists());
		// The name comes from the book's properties in the catalogue folder, not from a value set
		// by the test.
		assertEquals("Store Book", app.bookService.getBook(A).getName());
	}

	@Test
	public void updateServiceAsksForAnUpdate() throws Exception {
		start(UpdateService.class, null);
		waitFor(() -> catalogue.lastBody.containsKey("/deviceUpdate.action"));
		JSONObject asked = catalogue.lastBody.get("/deviceUpdate.action");
		// The update request carries the app's version code 1 and version name 1.0.
		assertEquals(1, asked.getInt("versionCode"));
		assertEquals("1.0", asked.getString("versionName"));
		Thread.sleep(500); // the answer (001, no update) saves nothing
		assertFalse(new File("/sdcard/Readerbox/temp/E_Reader_update.apk").exists());
		// a package it has is handed to the installer, from the service in a task of its own
		UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		service.updateApk("/sdcard/Readerbox/temp/E_Reader_update.apk");
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("file:///sdcard/Readerbox/temp/E_Reader_update.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void upgradeNoticeOnTheScreens() {
		app.handler.sendEmptyMessage(Contants.SYS_TASK_UPDATE);
		ShadowLooper.idleMainLooper();
		// at once above the screen shown, then on each screen as it starts
		assertEquals("Your software need to upgrade!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// A screen started afterwards shows its own dialog with the upgrade title.
		Robolectric.buildActivity(StoreActivity.class).setup();
		assertEquals(app.getString(R.string.upgrade_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
