/*
 * Robolectric tests of the app's start-up and of the shelf screen. Book files of five types and
 * one cover JPEG are written to the card once for the whole class, before any Application exists,
 * so the app's own start-up scan finds them. Each test then reads what that scan put in the table,
 * or builds a fresh ShelfActivity and drives it. cells() keeps only this test's books from the
 * shelf grid and tags each cell with its adapter position, which the tap test uses to click the
 * matching item.
 */
package com.lanvero.ereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvero.ereader.epub.view.EpubView;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.paper.PaperActivity;
import com.lanvero.ereader.pdf.activity.PdfMainAct;
import com.lanvero.ereader.txt.view.TxtView;
import com.lanvero.ereader.user.SettingActivity;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.MyException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** Start, shelf, top bar and boot: the app as it starts on a device with books on its card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MountedSdcard.class, ImplicitServiceIntents.class })
public class ShelfJobsTest {

	static final String BOOKS = "/sdcard/Readerbox/books/";
	// The cover is named after the b book, so that book is expected to show it while the others
	// fall back to the no-image drawable.
	static final String COVER = "/sdcard/Readerbox/images/shelfjob-b.jpg";
	static final String[] FILES = { "shelfjob-a.pdf", "shelfjob-b.epub", "shelfjob-c.txt",
			"shelfjob-d.zip", "shelfjob-e.doc" };

	// Robolectric makes the Application before each test, so the card is filled before any.
	@BeforeClass
	public static void putBooks() throws Exception {
		// Both folders are made first because FileOutputStream does not create missing parent
		// folders.
		new File(BOOKS).mkdirs();
		new File(COVER).getParentFile().mkdirs();
		for (String name : FILES) {
			FileOutputStream out = new FileOutputStream(BOOKS + name);
			// The content is four ASCII bytes; the tests below depend only on each file's name and
			// extension.
			out.write("book".getBytes());
			out.close();
		}
		// A real 40x55 JPEG lets the cover decode to a bitmap whose description names this path.
		ImageIO.write(new BufferedImage(40, 55, BufferedImage.TYPE_INT_RGB), "jpg", new File(COVER));
	}

	@AfterClass
	public static void removeBooks() {
		// Deleting after the class keeps these files out of other test classes that scan the same
		// card folder.
		for (String name : FILES) {
			new File(BOOKS + name).delete();
		}
		new File(COVER).delete();
	}

	private EreaderApp app() {
		// Robolectric makes a new Application for each test, so it is fetched on each call instead
		// of being kept in a field.
		return (EreaderApp) RuntimeEnvironment.getApplication();
	}

	private ShelfActivity shelf() {
		return Robolectric.buildActivity(ShelfActivity.class).setup().get();
	}

	/** The grid's cells of this test's books, in grid order. */
	private List<View> cells(ShelfActivity shelf) {
		GridView grid = (GridView) shelf.findViewById(R.id.bookshelvegrid);
		List<View> cells = new ArrayList<View>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each cell is built fresh from the adapter; setTag(i) records its grid position for
			// callers that click it.
			View cell = grid.getAdapter().getView(i, null, grid);
			if (((TextView) cell.findViewById(R.id.label)).getText().toString().startsWith("shelfjob-")) {
				cell.setTag(i);
				cells.add(cell);
			}
		}
		return cells;
	}

	@Test
	public void startScansTheCardAndShelfShowsBooks() {
		EreaderApp app = app();
		// Start-up is expected to create the newspaper and temp folders on the card.
		assertTrue(new File("/sdcard/Readerbox/newspaper").isDirectory());
		assertTrue(new File("/sdcard/Readerbox/temp").isDirectory());
		// the app's own start put the books in the table, the .doc not
		assertNotNull(app.bookService.isExistBook("shelfjob-a", "pdf"));
		// The .zip book is stored with type paper; .doc is not one of the types taken, so it gets
		// no row.
		assertEquals("paper", app.bookService.isExistBook("shelfjob-d", "zip").getType());
		assertEquals(null, app.bookService.isExistBook("shelfjob-e", "doc"));

		// as on a device, a missing or unreadable image decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		List<String> names = new ArrayList<String>();
		for (View cell : cells(shelf())) {
			String name = ((TextView) cell.findViewById(R.id.label)).getText().toString();
			names.add(name);
			BitmapDrawable cover = (BitmapDrawable) ((ImageView) cell.findViewById(R.id.a_book)).getDrawable();
			// The shadow bitmap's description records its source: the cover file for shelfjob-b,
			// and the noimg drawable for the rest, whose covers are missing.
			String made = shadowOf(cover.getBitmap()).getDescription();
			assertTrue(name + ": " + made, made.contains("shelfjob-b".equals(name) ? COVER : "drawable/noimg"));
		}
		// Only the four taken types appear, in a-to-d order; the .doc book is absent.
		assertEquals("[shelfjob-a, shelfjob-b, shelfjob-c, shelfjob-d]", names.toString());
	}

	@Test
	public void tapOpensTheReaderForEachType() {
		ShelfActivity shelf = shelf();
		GridView grid = (GridView) shelf.findViewById(R.id.bookshelvegrid);
		Class<?>[] readers = { PdfMainAct.class, EpubView.class, TxtView.class, PaperActivity.class };
		String[] exts = { "pdf", "epub", "txt", "zip" };
		List<View> cells = cells(shelf);
		for (int i = 0; i < 4; i++) {
			int position = (Integer) cells.get(i).getTag();
			// The tagged position serves as both position and id. The shelf is expected to store
			// the chosen book in app.session and ask for BookViewActivity with openFlag 1.
			grid.performItemClick(cells.get(i), position, position);
			Intent open = shadowOf(shelf).getNextStartedActivity();
			assertEquals(BookViewActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(1, open.getIntExtra("openFlag", 0));
			assertEquals("shelfjob-" + "abcd".charAt(i), ((Book) app().session.get("book")).getName());

			// BookViewActivity is expected to choose the reader by book type, pass the file path
			// as the intent data, and finish.
			BookViewActivity view = Robolectric.buildActivity(BookViewActivity.class, open).setup().get();
			Intent reader = shadowOf(view).getNextStartedActivity();
			assertEquals(readers[i].getName(), reader.getComponent().getClassName());
			assertEquals(BOOKS + "shelfjob-" + "abcd".charAt(i) + "." + exts[i], reader.getData().getPath());
			// The open extra is 1 for the PDF, EPUB and text readers, and 0 for the paper reader
			// at index 3.
			assertEquals(i < 3 ? 1 : 0, reader.getIntExtra("open", 0));
			assertTrue(view.isFinishing());
		}
	}

	@Test
	public void exceptionMessageIsShownOnceThenCleared() {
		ShelfActivity reader = shelf();
		// The exception handler is expected to send the user back to ShelfActivity carrying the
		// message.
		MyException.receiveException(reader, new RuntimeException("test"), "Book file damaged");
		Intent back = shadowOf(reader).getNextStartedActivity();
		assertEquals(ShelfActivity.class.getName(), back.getComponent().getClassName());

		// The shelf built from that intent shows the message and clears ExceptionFlag, so the
		// second shelf below shows no toast.
		Robolectric.buildActivity(ShelfActivity.class, back).setup();
		assertEquals("Book file damaged", ShadowToast.getTextOfLatestToast());
		SharedPreferences sp = app().getSharedPreferences("E-Reader", Context.MODE_PRIVATE);
		assertFalse(sp.getBoolean("ExceptionFlag", true));
		ShadowToast.reset();
		shelf();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void backSendsTheExitMessage() {
		final List<Integer> sent = new ArrayList<Integer>();
		// The handler is replaced before the shelf is built, so the message sent on back is
		// recorded in sent.
		app().handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				sent.add(msg.what);
			}
		};
		ShelfActivity shelf = shelf();
		assertTrue(shelf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The message reaches the handler through the main looper, so the looper is idled before
		// the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[" + Contants.SYS_TASK_EXIT + "]", sent.toString());
		assertTrue(shelf.isFinishing());
	}

	@Test
	public void topBarButtons() {
		ShelfActivity shelf = shelf();
		// The state image's background is expected to be built from the state_normal drawable.
		assertEquals(R.drawable.state_normal, shadowOf(shelf.findViewById(R.id.img_state).getBackground()).getCreatedFromResId());
		shelf.findViewById(R.id.btn_options).performClick();
		Intent options = shadowOf(shelf).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), options.getComponent().getClassName());
		// The settings intent's flags read 2 while no user is in the session, and 3 once one is
		// put there.
		assertEquals(2, options.getFlags());
		app().session.put("user", "reader@mail.example");
		shelf.findViewById(R.id.btn_options).performClick();
		assertEquals(3, shadowOf(shelf).getNextStartedActivity().getFlags());

		shelf.findViewById(R.id.btn_booklist).performClick();
		assertEquals(BooksListActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
		// The list and store buttons both finish the shelf, so a new shelf is built before the
		// store button is clicked.
		assertTrue(shelf.isFinishing());
		shelf = shelf();
		shelf.findViewById(R.id.btn_store).performClick();
		assertEquals(StoreActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shelf.isFinishing());
	}

	@Test
	public void moveFilePutsTheFileIntoTheFilesFolder() throws Exception {
		ShelfActivity shelf = shelf();
		// The file is placed in the app's data folder, which is the parent of getFilesDir;
		// moveFile is expected to move it into the files folder with .spk added to its name.
		File key = new File(shelf.getFilesDir().getParentFile(), "mrd");
		new FileOutputStream(key).close();
		shelf.moveFile(key);
		assertTrue(new File(shelf.getFilesDir(), "mrd.spk").exists());
		// The moved file is deleted so that later tests do not see it.
		new File(shelf.getFilesDir(), "mrd.spk").delete();
	}

	@Test
	public void bootStartsTheShelf() {
		EreaderApp app = app();
		// The boot broadcast is delivered on the main looper. The receiver is expected to start
		// the shelf with FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity from a
		// context that is not an activity.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(ShelfActivity.class.getName(), start.getComponent().getClassName());
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
