package com.lanvero.ereader.store;

import static com.lanvero.ereader.user.AccountTestBase.waitFor;

import android.content.Context;

import com.lanvero.ereader.EreaderApp;
import com.lanvero.ereader.ImplicitServiceIntents;
import com.lanvero.ereader.MountedSdcard;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.stub.Catalogue;
import com.lanvero.stub.StoreServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** The store tests' host part: the store's stand-in with a catalogue of three books, the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MountedSdcard.class, ImplicitServiceIntents.class })
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS for https://sync.example
public abstract class StoreTestBase {
	/** Two text books (A with a cover and fields), a paper. */
	static final String A = "5170000000001", B = "5170000000002", C = "5170000000003";
	static final String TEXT = "A book from the store.\n";
	static final String BOOKS = "/sdcard/Readerbox/books/";
	static StoreServer server;
	static Catalogue catalogue;
	static File folder;
	EreaderApp app;

	@BeforeClass
	public static void startServer() throws Exception {
		folder = Files.createTempDirectory("catalogue").toFile();
		write(new File(folder, A + ".txt"), TEXT);
		write(new File(folder, A + ".properties"), "name=Store Book\nauthor=An Author\n");
		write(new File(folder, A + ".jpg"), "cover");
		write(new File(folder, B + ".txt"), TEXT);
		write(new File(folder, C + ".zip"), "PK paper");
		server = new StoreServer();
		catalogue = new Catalogue(server, folder);
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		for (File f : folder.listFiles()) {
			f.delete();
		}
		folder.delete();
	}

	@Before
	public void setUp() {
		app = (EreaderApp) RuntimeEnvironment.getApplication();
		catalogue.lastBody.clear();
		new File("/data/data/com.lanvero.ereader").mkdirs();
	}

	@After
	public void cleanUp() throws Exception {
		waitFor(() -> app.downloadPool.getActiveCount() == 0 && app.syncPool.getActiveCount() == 0);
		for (String id : new String[] { A, B, C }) {
			new File(BOOKS + id + ".xhe").delete();
			new File(BOOKS + id + ".xhe.tmp").delete();
			new File("/sdcard/Readerbox/images/" + id + ".jpg").delete();
			new File("/sdcard/Readerbox/images/" + id + ".jpg.tmp").delete();
		}
		new File(Contants.BOOK_TEMP).delete();
	}

	static void write(File f, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	String deviceId() {
		return (String) app.session.get("deviceId");
	}

	/** An account on the server with this device bound to it (and to no other) and the books. */
	String account(String email, String... books) {
		for (StoreServer.Account a : server.accounts().values()) {
			a.devices.remove(deviceId());
		}
		server.addAccount(email, "PWD");
		server.account(email).devices.add(deviceId());
		for (String id : books) {
			catalogue.grant(email, id);
		}
		return email;
	}

	/** The app starts again, as on the next launch, with the email bound (null: none). */
	void restart(String email) {
		app.getSharedPreferences("E-Reader", Context.MODE_PRIVATE).edit().putString("bind_user", email).commit();
		app.onCreate();
	}

	/** A book waiting for its download, as the object sync leaves it. */
	Book pending(String id) {
		Book book = new Book();
		book.setSid(id);
		book.setName("Book " + id);
		book.setSize(bound(deviceId()).length);
		book.setUpdateTime("2020-01-01 00:00:00");
		app.bookService.saveBookInfo(book);
		return app.bookService.getBook(id);
	}

	/** A book downloaded and bound to deviceId, as the sync leaves it. */
	Book downloaded(String id, String deviceId) throws Exception {
		pending(id);
		Files.write(new File(BOOKS + id + ".xhe").toPath(), bound(deviceId));
		app.bookService.modifyState(id, Contants.EBOOK_STATE_NORMAL);
		app.bookService.modifyDownloadProgress(id, 100);
		return app.bookService.getBook(id);
	}

	/** A text book's file as the store sends it to deviceId. */
	static byte[] bound(String deviceId) {
		return ("XHE1 " + deviceId + "\n" + TEXT).getBytes();
	}

	int state(String id) {
		Book book = app.bookService.getBook(id);
		return book == null ? 0 : book.getState();
	}

	int sysState() {
		return (Integer) app.session.get("sys_state");
	}

	/** Waits until the app is back to its normal state with no book waiting for download. */
	void waitIdle() throws Exception {
		waitFor(() -> sysState() == 0 && app.bookService.getDownBooks().isEmpty()
				&& app.downloadPool.getActiveCount() == 0 && app.syncPool.getActiveCount() == 0);
	}
}
