/*
 * Checks the rules behind syncing and downloading store books against the catalogue server that
 * the base class starts. It covers when a book needs a sync, one download phase per sync round,
 * and how sys_state and downNum follow queued downloads. It also covers progress and resume from a
 * partial .tmp file, a missing books folder, a book bound to another device, and where the device
 * id comes from. Each test binds this device to an account with account(...) and seeds books with
 * pending or downloaded. It then drives the app through handler messages and polls with waitFor
 * until the pools settle.
 */
package com.lanvero.ereader.store;

import static com.lanvero.ereader.epub.EpubReaderTest.handles;
import static com.lanvero.ereader.user.AccountTestBase.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.lanvero.ereader.BookViewActivity;
import com.lanvero.ereader.utils.Contants;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The rules the sync and the download rest on, and the DRM binding. */
public class StoreRulesTest extends StoreTestBase {

	/**
	 * needSync(id, time) is false for a book with no record. For A left pending by pending(), it
	 * is true even when the given time is older than the stored update time, so the unfinished
	 * state alone asks for a sync.
	 */
	@Test
	public void needSyncForUnfinishedOrOutdatedBooks() throws Exception {
		assertFalse(app.bookService.needSync(A, "2030-01-01 00:00:00"));
		pending(A); // updated 2020-01-01
		assertTrue(app.bookService.needSync(A, "2019-01-01 00:00:00"));
		// With the state set to -1, only the time decides: one second past the stored 2020-01-01
		// 00:00:00 needs a sync, and the same instant does not.
		app.bookService.modifyState(A, -1);
		assertTrue(app.bookService.needSync(A, "2020-01-01 00:00:01"));
		assertFalse(app.bookService.needSync(A, "2020-01-01 00:00:00"));
	}

	@Test
	public void eachSyncRoundDownloadsOnceAllItsBooksAreSynced() throws Exception {
		final List<Integer> tasks = new CopyOnWriteArrayList<Integer>();
		final Handler appHandler = app.handler;
		// The replacement handler records each message's what and then passes the message to the
		// app's own handler, so the flow is unchanged. It must be installed before the first sync
		// message is sent.
		app.handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				tasks.add(m.what);
				appHandler.handleMessage(m);
			}
		};
		String email = account("rounds@mail.example", A);
		app.session.put("user", email);
		app.handler.sendEmptyMessage(Contants.SYS_TASK_SYNCDEVICES);
		waitIdle();
		// Exactly one message whose what is 3 must reach the handler during the round.
		assertEquals(1, Collections.frequency(tasks, 3));
		// the next round lists A again and the new B: one download phase, B downloaded once
		catalogue.grant(email, B);
		// Clearing both records makes the second round's counts and requests start from zero.
		tasks.clear();
		server.requests.clear();
		app.handler.sendEmptyMessage(Contants.SYS_TASK_SYNCDEVICES);
		// Waiting for B's state 2 before waiting for idle keeps the checks from passing before the
		// second round has done its work.
		waitFor(() -> state(B) == 2);
		waitIdle();
		assertEquals(1, Collections.frequency(tasks, 3));
		// A single download request shows that only the new book B is fetched, and A, downloaded
		// in the first round, is not fetched again.
		assertEquals(Arrays.asList("/deviceDownObject.action"), downloads());
	}

	/**
	 * Copies the server's recorded request paths and keeps only download requests. retainAll keeps
	 * each occurrence, so two downloads would show as two entries, and the server's own list is
	 * left as it is.
	 */
	List<String> downloads() {
		List<String> list = new CopyOnWriteArrayList<String>(server.requests);
		list.retainAll(Arrays.asList("/deviceDownObject.action"));
		return list;
	}

	@Test
	public void downloadingLastsUntilTheLastBookIsDone() throws Exception {
		app.session.put("user", account("two@mail.example", A, B));
		pending(A);
		pending(B);
		// the pool's three threads wait, so both downloads are still queued when the state is read
		CountDownLatch hold = new CountDownLatch(1);
		for (int i = 0; i < 3; i++) {
			app.downloadPool.execute(() -> {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
			});
		}
		// idleMainLooper handles the message at once. The two downloads sit queued behind the
		// blocked tasks, so sys_state is already 1 and downNum counts both.
		app.handler.sendEmptyMessage(Contants.SYS_TASK_DOWN);
		ShadowLooper.idleMainLooper();
		assertEquals(1, sysState());
		assertEquals(2, app.downNum);
		// Releases the blocking tasks. Each poll checks that sys_state stays 1 until both books
		// reach state 2 (2 + 2 = 4), so the app must not return to 0 after the first book alone.
		hold.countDown();
		waitFor(() -> {
			assertTrue(sysState() == 1 || state(A) + state(B) == 4);
			return sysState() == 0;
		});
		assertEquals(0, app.downNum);
	}

	@Test
	public void downloadProgressAndResume() throws Exception {
		app.session.put("user", account("resume@mail.example", A));
		pending(A);
		// The file the store serves for this device; its first 10 bytes are written as the partial
		// .tmp file.
		byte[] whole = bound(deviceId());
		Files.write(new File(BOOKS + A + ".xhe.tmp").toPath(), Arrays.copyOf(whole, 10));
		Message progress = app.handler.obtainMessage(Contants.SYS_TASK_DOWN_PRO);
		Bundle data = new Bundle();
		// Reports a quarter of the file's length: for a 40-byte file, length 10 gives 25 percent.
		data.putFloat("length", whole.length / 4f);
		data.putString("sid", A);
		progress.setData(data);
		progress.sendToTarget();
		ShadowLooper.idleMainLooper();
		assertEquals(25, (int) app.bookService.getBook(A).getDownloadProgress());

		app.handler.sendEmptyMessage(Contants.SYS_TASK_DOWN);
		waitFor(() -> state(A) == 2 && sysState() == 0);
		// The finished file must equal the whole served file, with no bytes doubled or missing
		// where the .tmp part ended.
		assertArrayEquals(whole, Files.readAllBytes(new File(BOOKS + A + ".xhe").toPath()));
		assertEquals(100, (int) app.bookService.getBook(A).getDownloadProgress());
		// and the app holds the book's file open no more
		assertEquals(0, handles(new File(BOOKS + A + ".xhe")) + handles(new File(BOOKS + A + ".xhe.tmp")));
	}

	@Test
	public void aDownloadWithoutItsFolderEndsAndTheBookWaitsForTheNextSync() throws Exception {
		app.session.put("user", account("nofolder@mail.example", A));
		pending(A);
		// Renaming the books folder away leaves the download with no folder; the finally block
		// puts it back so later tests have it.
		File books = new File(BOOKS), aside = new File("/sdcard/Readerbox/books-aside");
		assertTrue(books.renameTo(aside));
		try {
			app.handler.sendEmptyMessage(Contants.SYS_TASK_DOWN);
			waitFor(() -> sysState() == 0);
			assertEquals(0, app.downNum);
			// The failed download leaves A in state 1, the state pending() gives, so the next sync
			// can take it up again.
			assertEquals(1, state(A));
		} finally {
			aside.renameTo(books);
		}
	}

	@Test
	public void bookBoundToAnotherDeviceOpensNothing() throws Exception {
		// The book's file is bound to a device id other than this device's.
		app.session.put("book", downloaded(A, "0A1B2C3D4E5F"));
		BookViewActivity view = Robolectric.buildActivity(BookViewActivity.class,
				new Intent().putExtra("openFlag", Contants.BOOKLIST_OPEN)).setup().get();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Drm Exception"));
		assertNull(shadowOf(view).getNextStartedActivity());
		assertTrue(view.isFinishing());
		assertFalse(new File(Contants.BOOK_TEMP).exists());
	}

	@Test
	public void placeholderMacFallsThroughToTheAndroidId() {
		// restart re-runs onCreate with no bound user, and the device id it puts in the session is
		// the ANDROID_ID value set just before.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1c9f2e7a3b4c60");
		restart(null);
		assertEquals("5d1c9f2e7a3b4c60", deviceId());
	}
}
