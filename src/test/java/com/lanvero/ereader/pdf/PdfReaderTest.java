/*
 * Drives the PDF reader end to end on the fixture's three-page PDF: opening at the stored page,
 * tap zones and the toolbar, saving the page on leaving, bookmarks, the introduction and catalogue
 * screens, a file that is not a PDF, and the file browser. Each test opens the book through
 * openIntent with flag 1 (shelf) or 2 (list), and the tests check that Back leads to the shelf or
 * to the list to match. Pages are checked by the colour drawn, through waitForPage.
 */
package com.lanvero.ereader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvero.ereader.BookReadListTemporary;
import com.lanvero.ereader.BookViewActivity;
import com.lanvero.ereader.BooksListActivity;
import com.lanvero.ereader.R;
import com.lanvero.ereader.ShelfActivity;
import com.lanvero.ereader.db.service.BookmarkService;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.pdf.activity.BaseViewerActivity;
import com.lanvero.ereader.pdf.activity.PdfBookmarkAct;
import com.lanvero.ereader.pdf.activity.PdfCatalogViewAct;
import com.lanvero.ereader.pdf.activity.PdfIntroductionAct;
import com.lanvero.ereader.pdf.activity.PdfMainAct;
import com.lanvero.ereader.pdf.utils.PdfViewJump;
import com.lanvero.ereader.pdf.view.PdfDocumentView_format;
import com.lanvero.ereader.txt.view.TxtView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The PDF reader's jobs, opened from the shelf or the list through BookViewActivity. */
public class PdfReaderTest extends PdfFixture {

	@Test
	public void openDrawsTheStoredPageAndClosesTheDialog() throws Exception {
		// Stored pages are zero-based: 2 is the third page, drawn in COLOURS[2].
		app.bookService.modifyPage(2, book.getId());
		Intent open = openIntent(book, 1);
		assertEquals(FILE.getPath(), open.getData().getPath());
		PdfMainAct reader = reader(open, 2).get();
		// The shared progress dialog must be gone once the page is drawn.
		assertFalse(BaseViewerActivity.pd.isShowing());

		// Opened with flag 1, Back starts the shelf and finishes the reader.
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		next(reader, ShelfActivity.class);
		assertTrue(reader.isFinishing());
	}

	@Test
	public void tapZonesTurnPagesAndToolbarSeeksZoomsAndHides() throws Exception {
		PdfMainAct reader = reader(openIntent(book, 1), 0).get();
		PdfDocumentView_format view = view(reader);
		// A tap at 90% of the width turns forward and one at 10% turns back; on page 0 a further
		// back tap only shows a toast.
		tap(reader, 0.9f);
		waitForPage(reader, 1);
		tap(reader, 0.1f);
		waitForPage(reader, 0);
		tap(reader, 0.1f);
		assertEquals("已经到第一页了", ShadowToast.getTextOfLatestToast());

		// Menu shows the toolbar, its seek bar jumps; Menu hides it again
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, view.toolRelativeLayout.getVisibility());
		// The bar's maximum is the page count minus one: three pages give 2.
		assertEquals(2, view.readSeekBar.getMax());
		seekTo(view, 2);
		waitForPage(reader, 2);
		// The label shows the one-based page over the total and the pages left: index 2 of 3 gives
		// "3 / 3" and 3 - 3 = 0 left.
		assertEquals("3 / 3当前书还剩0页",
				((TextView) reader.findViewById(R.id.currentOrTotalPage)).getText().toString());

		// zoom in twice: the page grows, the coloured quarter's edge moves left of 20% of the view
		reader.findViewById(R.id.zoom).performClick();
		assertTrue(view.zoomPopupWindow.isShowing());
		View larger = view.zoomPopupWindow.getContentView().findViewById(R.id.larghButton);
		assertEquals(COLOURS[2], colourAt(view, 0.2f, 0.5f));
		larger.performClick();
		larger.performClick();
		// Zoomed drawing arrives later, so the test waits until 20% across turns white.
		waitFor(() -> colourAt(view, 0.2f, 0.5f) == Color.WHITE);
		assertEquals(COLOURS[2], colourAt(view, 0.02f, 0.5f));

		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, view.toolRelativeLayout.getVisibility());
		// Hiding the toolbar also closes the zoom popup.
		assertFalse(view.zoomPopupWindow.isShowing());
		// On the last page a forward tap only shows a toast.
		tap(reader, 0.9f);
		assertEquals("已经到最后一页了", ShadowToast.getTextOfLatestToast());

		// a long press shows the toolbar, a tap hides it
		long t = SystemClock.uptimeMillis();
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 100, 0));
		// Advancing the looper past the long-press timeout before sending UP lets the long-press
		// callback fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		reader.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 150, 100, 0));
		assertEquals(View.VISIBLE, view.toolRelativeLayout.getVisibility());
		tap(reader, 0.5f);
		assertEquals(View.GONE, view.toolRelativeLayout.getVisibility());
	}

	@Test
	public void leavingSavesThePageAndReopeningStartsThere() throws Exception {
		ActivityController<PdfMainAct> c = reader(openIntent(book, 2), 0);
		tap(c.get(), 0.9f);
		waitForPage(c.get(), 1);
		c.pause().stop();
		Book saved = app.bookService.find(book.getId());
		// Index 1 is saved; 66 matches the second of three pages as a truncated percentage, 2 *
		// 100 / 3.
		assertEquals(1, saved.getPages());
		assertEquals(66, (int) saved.getReadProgress());
		// The readtime column is read straight from the database and checked only for its
		// 14-character length.
		Cursor time = SQLiteDatabase.openDatabase(app.getDatabasePath("E_Reader").getPath(), null, SQLiteDatabase.OPEN_READWRITE)
				.rawQuery("select readtime from books where id=?", new String[] { "" + book.getId() });
		assertTrue(time.moveToFirst() && time.getString(0).length() == 14);

		// The saved book reopens on page index 1, not on 0.
		PdfMainAct again = reader(openIntent(saved, 2), 1).get();
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Opened with flag 2, Back goes to the list rather than the shelf.
		next(again, BooksListActivity.class);
	}

	@Test
	public void bookmarkIsStoredListedAndItsRowOpensThePage() throws Exception {
		PdfMainAct reader = reader(openIntent(book, 1), 0).get();
		PdfDocumentView_format view = view(reader);
		seekTo(view, 2);
		waitForPage(reader, 2);
		reader.findViewById(R.id.bookmark).performClick();
		// The bookmark button shows a popup window, found as the app's latest one.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.addBookmark).performClick();
		// The bookmark stores the zero-based page, 2.
		assertEquals(2, new BookmarkService(app).getDataByBookId(book.getId()).get(0).getPage());

		reader.findViewById(R.id.book_bookmark).performClick();
		Intent marks = next(reader, PdfBookmarkAct.class);
		// The bookmark screen gets the total and the zero-based current page, the file path and
		// the open flag 1 it must return with.
		assertEquals(3, marks.getIntExtra("totalPage", 0));
		assertEquals(2, marks.getIntExtra("currentPage", 0));
		assertEquals(FILE.getPath(), marks.getStringExtra("bookuri"));
		assertEquals(1, marks.getIntExtra("open", 0));
		PdfBookmarkAct list = Robolectric.buildActivity(PdfBookmarkAct.class, marks).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.bookmark_list);
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		// Rows show pages one-based, so index 2 appears as "3".
		assertEquals("3", ((TextView) row.findViewById(R.id.bookmarklist_bookpage)).getText().toString());
		// dragging the seek bar shows the page it would open
		SeekBar bar = (SeekBar) list.findViewById(R.id.readProgress);
		// Tracking has to start first so the popup exists; progress 1 is then shown one-based as
		// "page2".
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		bar.setProgress(1);
		assertEquals("pdftest\npage2", ((TextView) shadowOf(app).getLatestPopupWindow().getContentView()).getText().toString());
		rows.performItemClick(row, 0, 0);
		Intent open = next(list, PdfMainAct.class);
		// readPage is one-based, 3, while the reader lands on index 2.
		assertEquals(3, open.getIntExtra("readPage", 0));
		reader(open, 2);
	}

	@Test
	public void introductionAndCatalogueLeadToEachOtherAndBack() throws Exception {
		// The catalogue text holds a literal backslash-n, which the catalogue screen must show as
		// a real line break.
		book.setList("Chapter one\\nChapter two");
		PdfMainAct reader = reader(openIntent(book, 2), 0).get();
		tap(reader, 0.9f);
		waitForPage(reader, 1);
		reader.findViewById(R.id.book_synopsis).performClick();
		Intent intro = next(reader, PdfIntroductionAct.class);
		assertEquals(1, intro.getIntExtra("currentPage", 0));
		PdfIntroductionAct introduction = Robolectric.buildActivity(PdfIntroductionAct.class, intro).setup().get();
		assertEquals("pdftest", ((TextView) introduction.findViewById(R.id.read_synopsis_bookname)).getText().toString());

		introduction.findViewById(R.id.book_catalog).performClick();
		Intent cat = next(introduction, PdfCatalogViewAct.class);
		PdfCatalogViewAct catalogue = Robolectric.buildActivity(PdfCatalogViewAct.class, cat).setup().get();
		assertEquals("Chapter one\nChapter two",
				((TextView) catalogue.findViewById(R.id.read_catalog)).getText().toString());

		catalogue.findViewById(R.id.book_bookmark).performClick();
		PdfBookmarkAct marks = Robolectric.buildActivity(PdfBookmarkAct.class, next(catalogue, PdfBookmarkAct.class)).setup().get();
		// The list flag 2 is carried through introduction, catalogue and bookmarks, and comes back
		// with the reader intent.
		tap(marks, 0.9f);
		Intent back = next(marks, PdfMainAct.class);
		assertEquals(2, back.getIntExtra("open", 0));
		assertEquals(FILE.getPath(), back.getData().getPath());

		// Back from the catalogue honours the same flag and goes to the list.
		catalogue.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		next(catalogue, BooksListActivity.class);
	}

	@Test
	public void aFileThatIsNoPdfGoesBackToTheShelfWithItsMessage() throws Exception {
		write(new File(BOOKS + "pdftest-bad.pdf"), "no pdf at all");
		// The reader is built without waiting for a page, since a file that is not a PDF never
		// draws one.
		PdfMainAct reader = Robolectric.buildActivity(PdfMainAct.class, openIntent(bookNamed("pdftest-bad"), 1)).setup().get();
		next(reader, ShelfActivity.class);
		assertTrue(reader.isFinishing());
		// The reader leaves its error text in the app's preferences under Exceptionmessage.
		assertEquals("解密异常", app.getSharedPreferences("E-Reader", Context.MODE_PRIVATE).getString("Exceptionmessage", null));
	}

	@Test
	public void fileBrowserOpensEachTypeInItsReaderAndJumpSendsOpen() throws Exception {
		// A folder outside the books folder, removed again in finally whatever the test's outcome.
		File dir = new File("/sdcard/pdftest-browse");
		File txt = new File(dir, "notes.txt");
		write(txt, "Some plain text.\n");
		write(new File(dir, "other.doc"), "x");
		writePdf(new File(dir, "two.pdf"), 2);
		try {
			BookReadListTemporary browser = Robolectric.buildActivity(BookReadListTemporary.class).setup().get();
			ListView list = (ListView) browser.findViewById(R.id.bookread_List);
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				names.add((String) list.getAdapter().getItem(i));
			// The browser lists the books folder's PDF too, and leaves out other.doc.
			assertTrue(names.contains("pdftest.pdf"));
			assertFalse(names.contains("other.doc"));

			list.performItemClick(null, names.indexOf("notes.txt"), 0);
			Intent view = next(browser, BookViewActivity.class);
			BookViewActivity dispatch = Robolectric.buildActivity(BookViewActivity.class, view).setup().get();
			// A text file goes through BookViewActivity to TxtView, which must stay open.
			assertFalse(Robolectric.buildActivity(TxtView.class, next(dispatch, TxtView.class)).setup().get().isFinishing());

			// a shelf PDF left on page 3, then a PDF of two pages from the browser: not the shelf's book
			app.bookService.modifyPage(2, book.getId());
			// The session still holds the shelf book stored on index 2; two.pdf must open at 0
			// instead, and index 2 would be out of range for its two pages.
			app.session.put("book", app.bookService.find(book.getId()));
			list.performItemClick(null, names.indexOf("two.pdf"), 0);
			dispatch = Robolectric.buildActivity(BookViewActivity.class, next(browser, BookViewActivity.class)).setup().get();
			ActivityController<PdfMainAct> two = reader(next(dispatch, PdfMainAct.class), 0);
			assertFalse(two.get().isFinishing()); // not refused
			two.pause().stop();
			// Stopping two.pdf's reader must not overwrite the shelf book's stored page.
			assertEquals(2, app.bookService.find(book.getId()).getPages());

			// The jump helper must start the reader with the open flag it is given.
			new PdfViewJump(browser).initJumpView(2, FILE.getPath());
			Intent jump = next(browser, PdfMainAct.class);
			assertEquals(2, jump.getIntExtra("open", 0));
		} finally {
			txt.delete();
			new File(dir, "other.doc").delete();
			new File(dir, "two.pdf").delete();
			dir.delete();
		}
	}
}
