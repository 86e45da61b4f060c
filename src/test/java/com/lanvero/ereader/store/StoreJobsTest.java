/*
 * Exercises the store's jobs against StoreTestBase's server and helpers: buying through the store
 * WebView's links, the sync at start that downloads an account's books, the shelf's state icon,
 * fetching a purchase after Back and a new shelf, a device no longer bound, and opening a
 * downloaded book. Purchases and syncs finish in the background, so tests waitFor state(id) to
 * reach 2 and sysState() to return to 0. Opening checks run BookViewActivity through opened, which
 * expects the text reader on the plain copy.
 */
package com.lanvero.ereader.store;

import static com.lanvero.ereader.user.AccountTestBase.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvero.ereader.BookViewActivity;
import com.lanvero.ereader.BooksListActivity;
import com.lanvero.ereader.R;
import com.lanvero.ereader.ShelfActivity;
import com.lanvero.ereader.StoreActivity;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.txt.view.TxtView;
import com.lanvero.ereader.user.ConfirmActivity;
import com.lanvero.ereader.user.SettingActivity;
import com.lanvero.ereader.utils.Contants;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The store's jobs: the store and buying, the sync and download at start, opening a bound book. */
public class StoreJobsTest extends StoreTestBase {

	static Intent next(Activity from, Class<?> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void storeLoadsItsPageAndHandlesBuyLinks() throws Exception {
		// The store buttons of both the list and the shelf must start StoreActivity.
		BooksListActivity list = Robolectric.buildActivity(BooksListActivity.class).setup().get();
		list.findViewById(R.id.btn_store).performClick();
		next(list, StoreActivity.class);
		ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
		shelf.findViewById(R.id.btn_store).performClick();
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class, next(shelf, StoreActivity.class)).setup().get();
		WebView web = (WebView) store.findViewById(R.id.webview);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith("http://store.example/pad/index.jsp?a="));
		// The loaded URL is fetched directly to check that the served page carries a buy link for
		// book A.
		InputStream in = new URL(page).openStream();
		String html = new String(in.readAllBytes(), "UTF-8");
		in.close();
		assertTrue(html, html.contains("Store Book <a href=\"/createListBook.action?id=" + A + "\""));

		WebViewClient client = shadowOf(web).getWebViewClient();
		String buy = "http://store.example/createListBook.action?id=";
		// Each buy link is handled by the app, not the WebView: with no user it starts
		// SettingActivity, with a user ConfirmActivity, and for a book already downloaded to this
		// device it only shows a toast and starts nothing.
		assertTrue(client.shouldOverrideUrlLoading(web, buy + B));
		next(store, SettingActivity.class);
		app.session.put("user", account("buyer@mail.example", A, C));
		assertTrue(client.shouldOverrideUrlLoading(web, buy + B));
		next(store, ConfirmActivity.class);
		downloaded(B, deviceId());
		assertTrue(client.shouldOverrideUrlLoading(web, buy + B));
		assertEquals("您已购买过这本书!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(store).getNextStartedActivity());

		// bought: the book is fetched, downloaded, and the store goes back to the shelf
		for (String done : new String[] { "successBuy.jsp?id=" + A, "paperBuy.jsp?id=" + C }) {
			store = Robolectric.buildActivity(StoreActivity.class).setup().get();
			web = (WebView) store.findViewById(R.id.webview);
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://store.example/" + done);
			next(store, ShelfActivity.class);
			assertTrue(store.isFinishing());
		}
		waitFor(() -> state(A) == 2 && state(C) == 2 && sysState() == 0);
		assertEquals("Store Book", app.bookService.getBook(A).getName());
		assertEquals("paper", app.bookService.getBook(C).getType());
	}

	@Test
	public void syncAtStartDownloadsTheAccountsBooks() throws Exception {
		String email = account("sync@mail.example", A, B);
		restart(email);
		final List<Integer> states = new ArrayList<Integer>();
		final List<Integer> icons = new ArrayList<Integer>();
		// every change of sys_state, as the app makes it (the sync result waits for the main looper)
		app.session = new HashMap<String, Object>(app.session) {
			@Override
			public Object put(String key, Object value) {
				Object old = super.put(key, value);
				if ("sys_state".equals(key) && !value.equals(old)) {
					states.add(sysState());
					icons.add(shadowOf(app.getSysStateDrawable()).getCreatedFromResId());
				}
				return old;
			}
		};
		states.add(sysState());
		icons.add(shadowOf(app.getSysStateDrawable()).getCreatedFromResId());
		waitFor(() -> state(A) == 2 && state(B) == 2 && sysState() == 0);
		// The sync goes from 2 through 1 to 0, matched by the sync, download and normal icons.
		assertEquals("[2, 1, 0]", states.toString());
		assertEquals("[" + R.drawable.state_sync + ", " + R.drawable.state_down + ", " + R.drawable.state_normal + "]",
				icons.toString());
		assertNotNull(app.getSharedPreferences("E-Reader", Context.MODE_PRIVATE).getString("sync_time", null));
		Book a = app.bookService.getBook(A);
		assertEquals("An Author", a.getAuthor());
		assertEquals(100, (int) a.getDownloadProgress());
		// The stored file must equal the content the server binds to this device.
		assertArrayEquals(bound(deviceId()), Files.readAllBytes(new File(BOOKS + A + ".xhe").toPath()));
		waitFor(() -> new File("/sdcard/Readerbox/images/" + A + ".jpg").exists());
		// No temporary .tmp file may be left behind after a finished download.
		assertFalse(new File("/sdcard/Readerbox/images/" + B + ".jpg.tmp").exists());

		// a second sync with nothing changed downloads nothing
		long tasks = app.downloadPool.getTaskCount();
		int syncs = server.requests.size();
		app.handler.sendEmptyMessage(Contants.SYS_TASK_SYNCDEVICES);
		waitFor(() -> server.requests.size() > syncs && sysState() == 0);
		assertEquals(tasks, app.downloadPool.getTaskCount());
	}

	@Test
	public void shelfStateIconFollowsTheSyncToItsEnd() throws Exception {
		restart(account("icon@mail.example", A));
		final ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
		// waitIdle runs first; the icon must then end on state_normal.
		waitIdle();
		waitFor(() -> shadowOf(shelf.findViewById(R.id.img_state).getBackground()).getCreatedFromResId()
				== R.drawable.state_normal);
	}

	@Test
	public void purchaseIsFetchedAfterBackAndANewShelf() throws Exception {
		app.session.put("user", account("again@mail.example", A));
		ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
		// Back shuts down the sync pool; a new shelf must let a later purchase still be fetched.
		shelf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertTrue(app.syncPool.isShutdown());
		Robolectric.buildActivity(ShelfActivity.class).setup(); // the app started again, same process
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		WebView web = (WebView) store.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://store.example/successBuy.jsp?id=" + A);
		waitFor(() -> state(A) == 2 && sysState() == 0);
	}

	@Test
	public void unboundDeviceIsUnbound() throws Exception {
		String email = account("moved@mail.example", A);
		// With the account's devices cleared, the restart's check removes the user, clears
		// bind_user and leaves sys_state at 0.
		server.account(email).devices.clear();
		restart(email);
		waitFor(() -> app.session.get("user") == null);
		assertNull(app.getSharedPreferences("E-Reader", Context.MODE_PRIVATE).getString("bind_user", null));
		assertEquals(0, sysState());
	}

	@Test
	public void downloadedBookOpensFromShelfAndList() throws Exception {
		downloaded(A, deviceId());
		ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
		GridView grid = (GridView) shelf.findViewById(R.id.bookshelvegrid);
		// The cell is found by its label, so the test does not depend on grid order.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (("Book " + A).equals(((TextView) cell.findViewById(R.id.label)).getText().toString())) {
				grid.performItemClick(cell, i, i);
			}
		}
		Intent open = next(shelf, BookViewActivity.class);
		// The shelf opens with flag 1 and the list with 2.
		assertEquals(1, opened(open));

		BooksListActivity list = Robolectric.buildActivity(BooksListActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.book_list);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (("Book " + A).equals(((TextView) row.findViewById(R.id.bookName)).getText().toString())) {
				row.findViewById(R.id.bookCont).performClick();
			}
		}
		ShadowLooper.idleMainLooper(); // the row tells the list through its handler
		assertEquals(2, opened(next(list, BookViewActivity.class)));
	}

	/** Runs BookViewActivity: it starts the text reader on the plain copy; gives the reader's open flag. */
	int opened(Intent open) throws Exception {
		// The temporary copy is deleted first, so the check below reads one written in this run.
		new File(Contants.BOOK_TEMP).delete();
		BookViewActivity view = Robolectric.buildActivity(BookViewActivity.class, open).setup().get();
		Intent reader = next(view, TxtView.class);
		assertEquals(Contants.BOOK_TEMP, reader.getData().getPath());
		// The temporary copy must hold the book's plain text, TEXT.
		assertEquals(TEXT, new String(Files.readAllBytes(new File(Contants.BOOK_TEMP).toPath()), "UTF-8"));
		return reader.getIntExtra("open", 0);
	}
}
