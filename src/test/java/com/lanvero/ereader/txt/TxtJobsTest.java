/*
 * Drives the TXT reader, TxtView, under Robolectric as a user would. A book opens through the
 * BookViewActivity path, pages turn by touch, and the menu's seek bar jumps between them. The
 * tests also change text size and brightness, toggle bookmarks, and move between the catalogue,
 * introduction and bookmark screens and back. Before each test a 130-line book is written and the
 * app scans for it. Helpers from TxtReading build intents, start screens, send touches and keys,
 * and wait for a page named by its first line. Several tests close the reader and reopen it to
 * check that the page, scroll offset, text size and brightness were kept.
 */
package com.lanvero.ereader.txt;

import static com.lanvero.ereader.txt.TxtReading.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvero.ereader.BooksListActivity;
import com.lanvero.ereader.MountedSdcard;
import com.lanvero.ereader.R;
import com.lanvero.ereader.ShelfActivity;
import com.lanvero.ereader.db.service.BookmarkService;
import com.lanvero.ereader.epub.view.EpubBookMarkAct;
import com.lanvero.ereader.epub.view.EpubIntroductionAct;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.model.Bookmark;
import com.lanvero.ereader.txt.view.TxtCatalogAct;
import com.lanvero.ereader.txt.view.TxtView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The TXT reader's jobs, from the shelf and the list through BookViewActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedSdcard.class)
public class TxtJobsTest {

	// 130 lines: pages of 40, 40, 40 and 10 lines
	@Before
	public void putBook() throws Exception {
		// Runs before every test, so each one starts with the book on disk and known to the app,
		// and book("txtjob") finds it.
		write("txtjob", 130);
		app().scanBook(); // as the app does at start
	}

	@AfterClass
	public static void removeBook() {
		// Only the main book is removed here; tests that write other books delete those files
		// themselves.
		new File(BOOKS + "txtjob.txt").delete();
	}

	@Test
	public void opensAtFirstPageAndReopensWhereLeft() throws Exception {
		Intent intent = viaBookView("txtjob", 1);
		ActivityController<TxtView> c = Robolectric.buildActivity(TxtView.class, intent).setup();
		TxtView reader = c.get();
		// waitPage takes the first line of a page: 1, 41, 81 or 121 for the four pages.
		waitPage(reader, 1);
		assertEquals("txtjob", ((TextView) reader.findViewById(R.id.text_bookname)).getText().toString());
		assertEquals(lines(1, 40), text(reader).getText().toString());
		// read on: one step down the page, then on to page 2 and one step into it
		for (int i = 0; i < 10 && !text(reader).getText().toString().startsWith("第41行"); i++) {
			touch(scroll(reader), 200, 100);
			settle();
		}
		touch(scroll(reader), 200, 100);
		settle();
		// This offset, one step into the second page, is saved by the destroy below and must come
		// back on reopening.
		int y = scroll(reader).getScrollY();
		assertTrue(y > 0);
		c.pause().stop().destroy();

		Book book = book("txtjob");
		assertEquals(1, book.getPages());
		assertEquals(50, book.getReadProgress().intValue());
		// Reads the stored readtime straight from the app's E_Reader database.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(reader.getDatabasePath("E_Reader").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		Cursor row = db.rawQuery("select readtime from books where id=?", new String[] { "" + book.getId() });
		assertTrue(row.moveToFirst());
		assertEquals(14, row.getString(0).length()); // yyyyMMddHHmmss
		row.close();
		db.close();
		SharedPreferences sp = reader.getSharedPreferences("E-Reader", Context.MODE_PRIVATE);
		assertEquals(1, sp.getInt("" + book.getId(), -1));

		reader = start(TxtView.class, viaBookView("txtjob", 1));
		waitPage(reader, 41);
		final TxtView again = reader;
		waitFor(() -> scroll(again).getScrollY() == y);
		// Back from this reader starts ShelfActivity and finishes the reader.
		key(reader, KeyEvent.KEYCODE_BACK);
		Intent back = shadowOf(reader).getNextStartedActivity();
		assertEquals(ShelfActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(reader.isFinishing());
	}

	/**
	 * The other book's id is the first book's id with a 2 appended, so id 7 gives 72. It must open
	 * at its first page with no scroll, not at the offset saved for the first book.
	 */
	@Test
	public void bookWhoseIdEndsInAnothersKeyOpensAtItsFirstPage() throws Exception {
		ActivityController<TxtView> c = Robolectric.buildActivity(TxtView.class, viaBookView("txtjob", 1)).setup();
		waitPage(c.get(), 1);
		touch(scroll(c.get()), 250, 250);
		settle();
		assertTrue(scroll(c.get()).getScrollY() > 0);
		c.pause().stop().destroy(); // keeps the page and the offset
		write("txtjob-other", 130);
		withId("txtjob-other", Integer.parseInt(book("txtjob").getId() + "2"));
		TxtView reader = start(TxtView.class, viaBookView("txtjob-other", 1));
		// The file is removed once the reader has started, since the class cleanup removes only
		// txtjob.txt.
		new File(BOOKS + "txtjob-other.txt").delete();
		waitPage(reader, 1);
		assertEquals(0, scroll(reader).getScrollY());
	}

	@Test
	public void placeLeftAtAPageEndInLandscapeReopensAtThePortraitEnd() throws Exception {
		// The saved place is made in landscape: seek to page index 1, step back to the bottom of
		// page one, then close.
		RuntimeEnvironment.setQualifiers("+land");
		ActivityController<TxtView> c = Robolectric.buildActivity(TxtView.class, viaBookView("txtjob", 1)).setup();
		waitPage(c.get(), 1);
		key(c.get(), KeyEvent.KEYCODE_MENU);
		seek((SeekBar) c.get().findViewById(R.id.txt_readProgress), 1);
		waitPage(c.get(), 41);
		touch(scroll(c.get()), 100, 200);
		waitAtBottomOfPageOne(c.get());
		c.pause().stop().destroy();
		// a page of 6 lines scrolls in landscape, and is shorter than the portrait screen
		write("txtjob-short", 6);
		app().scanBook();
		c = Robolectric.buildActivity(TxtView.class, viaBookView("txtjob-short", 1)).setup();
		waitPage(c.get(), 1);
		touch(scroll(c.get()), 250, 250);
		settle();
		assertTrue(scroll(c.get()).getScrollY() > 0);
		c.pause().stop().destroy();
		// In portrait the bottom of page one is a different offset, so the reader must settle at
		// the portrait maximum, not the landscape value.
		RuntimeEnvironment.setQualifiers("+port");
		TxtView reader = start(TxtView.class, viaBookView("txtjob", 1));
		waitAtBottomOfPageOne(reader);
		settle();
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle()); // no endless scroll retries
		reader = start(TxtView.class, viaBookView("txtjob-short", 1));
		new File(BOOKS + "txtjob-short.txt").delete();
		waitPage(reader, 1);
		// The short page fits the portrait screen, so its saved landscape offset gives 0 here, and
		// nothing stays queued on the main looper.
		assertEquals(0, scroll(reader).getScrollY());
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void aTapOnAScreensSeekBarWhereItStandsOpensThatPage() throws Exception {
		TxtView reader = start(TxtView.class, viaBookView("txtjob", 1));
		waitPage(reader, 1);
		key(reader, KeyEvent.KEYCODE_MENU);
		seek((SeekBar) reader.findViewById(R.id.txt_readProgress), 2);
		waitPage(reader, 81);
		int[] tools = { R.id.txt_book_catalog, R.id.txt_book_synopsis, R.id.txt_book_bookmark };
		int[] bars = { R.id.cl_readProgress, R.id.in_readProgress, R.id.br_readProgress };
		List<Class<? extends Activity>> screens = Arrays.asList(TxtCatalogAct.class, EpubIntroductionAct.class,
				EpubBookMarkAct.class);
		for (int k = 0; k < 3; k++) {
			click(reader, tools[k]);
			Activity screen = start(screens.get(k), next(reader));
			SeekBar bar = (SeekBar) screen.findViewById(bars[k]);
			assertEquals(2, bar.getProgress());
			seek(bar, 2);
			reader = start(TxtView.class, next(screen));
			waitPage(reader, 81);
			// Reopens the menu on the new reader, as before the loop, so the next tool can be
			// clicked.
			key(reader, KeyEvent.KEYCODE_MENU);
		}
	}

	@Test
	public void turnsPagesByTapAndSwipeBothWays() throws Exception {
		final TxtView reader = start(TxtView.class, viaBookView("txtjob", 2));
		waitPage(reader, 1);
		for (int i = 0; i < 10 && !text(reader).getText().toString().startsWith("第41行"); i++) {
			touch(scroll(reader), 250, 250);
			settle();
		}
		assertEquals(lines(41, 80), text(reader).getText().toString());
		assertEquals(0, scroll(reader).getScrollY());
		touch(scroll(reader), 100, 200);
		waitAtBottomOfPageOne(reader);
		touch(scroll(reader), 200, 100);
		waitPage(reader, 41);
		assertEquals(0, scroll(reader).getScrollY());
		touch(scroll(reader), 100, 100);
		waitAtBottomOfPageOne(reader);
	}

	/**
	 * The bottom is the largest scroll offset, the text view's bottom minus the scroll view's
	 * height: 1200 - 800 gives 400. Requiring more than 0 rules out a page that fits the screen.
	 */
	private static void waitAtBottomOfPageOne(final TxtView reader) throws Exception {
		waitPage(reader, 1);
		waitFor(() -> scroll(reader).getScrollY() > 0
				&& scroll(reader).getScrollY() == text(reader).getBottom() - scroll(reader).getHeight());
	}

	@Test
	public void seekBarJumpsAndTheLastPageSaysSo() throws Exception {
		final TxtView reader = start(TxtView.class, viaBookView("txtjob", 1));
		waitPage(reader, 1);
		key(reader, KeyEvent.KEYCODE_MENU);
		SeekBar bar = (SeekBar) reader.findViewById(R.id.txt_readProgress);
		// Four pages give a bar from 0 to 3, so 3 is the last page, shown as page4 in the popup
		// and as 4 / 4 with 0 pages left in the counter.
		assertEquals(3, bar.getMax());
		seek(bar, 3);
		final PopupWindow shown = popup();
		assertTrue(shown.isShowing());
		assertEquals("txtjob\npage4", ((TextView) shown.getContentView()).getText().toString());
		waitPage(reader, 121);
		assertEquals(lines(121, 130), text(reader).getText().toString());
		assertEquals("4 / 4当前书还剩0页", ((TextView) reader.findViewById(R.id.txt_currentOrTotalPage)).getText().toString());
		// the page popup goes 1.5 s after the finger leaves the bar
		Thread.sleep(1600);
		waitFor(() -> !shown.isShowing());
		touch(scroll(reader), 250, 250); // hides the bars
		// Three more taps on the last page leave its text as it is, and the toast says it is
		// already the last page.
		for (int i = 0; i < 3; i++) {
			touch(scroll(reader), 250, 250);
			settle();
		}
		assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());
		assertEquals(lines(121, 130), text(reader).getText().toString());
	}

	@Test
	public void textSizeAndBrightnessAreKept() throws Exception {
		Intent intent = viaBookView("txtjob", 1);
		ActivityController<TxtView> c = Robolectric.buildActivity(TxtView.class, intent).setup();
		TxtView reader = c.get();
		waitPage(reader, 1);
		key(reader, KeyEvent.KEYCODE_MENU);
		click(reader, R.id.txt_zoom);
		assertTrue(popup().isShowing());
		// The larger-text button raises the text size to 20.
		assertTrue(popup().getContentView().findViewById(R.id.larghButton).performClick());
		assertEquals(20f, text(reader).getTextSize(), 0.01f);
		click(reader, R.id.txt_brightness);
		settle();
		SeekBar bright = (SeekBar) popup().getContentView().findViewById(R.id.brightSeekBar);
		// (the popup's bar is as narrow as its thumb, so it is moved by its own listener)
		bright.setProgress(3);
		shadowOf(bright).getOnSeekBarChangeListener().onStopTrackingTouch(bright);
		// Bar position 3 gives a window brightness of 0.3.
		assertEquals(0.3f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		c.pause().stop().destroy();

		// Reopening the book shows that both settings were kept.
		reader = start(TxtView.class, viaBookView("txtjob", 1));
		waitPage(reader, 1);
		assertEquals(20f, text(reader).getTextSize(), 0.01f);
		assertEquals(0.3f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void bookmarkTogglesAndTheListReopensThere() throws Exception {
		TxtView reader = start(TxtView.class, viaBookView("txtjob", 1));
		waitPage(reader, 1);
		touch(scroll(reader), 250, 250);
		settle();
		final int y = scroll(reader).getScrollY();
		assertTrue(y > 0);
		key(reader, KeyEvent.KEYCODE_MENU);
		BookmarkService marks = new BookmarkService(reader);
		int id = book("txtjob").getId();
		// Three clicks toggle the mark: added, removed, then added again, each confirmed by its
		// toast.
		click(reader, R.id.txt_bookmark);
		assertEquals("添加书签成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, marks.getDataByBookId(id).size());
		click(reader, R.id.txt_bookmark);
		assertEquals("删除书签成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, marks.getDataByBookId(id).size());
		click(reader, R.id.txt_bookmark);
		Bookmark mark = marks.getDataByBookId(id).get(0);
		// The mark stores page 1, and its intro field holds the scroll offset y as text, which the
		// list uses to reopen the same place.
		assertEquals(1, mark.getPage());
		assertEquals("" + y, mark.getIntro());

		click(reader, R.id.txt_book_bookmark);
		EpubBookMarkAct list = start(EpubBookMarkAct.class, next(reader));
		ListView items = (ListView) list.findViewById(R.id.br_bookmark_list);
		// populateItems lays out the list's rows so the first one can be clicked.
		shadowOf(items).populateItems();
		assertTrue(shadowOf(items).performItemClick(0));
		final TxtView there = start(TxtView.class, next(list));
		waitPage(there, 1);
		waitFor(() -> scroll(there).getScrollY() == y);
	}

	@Test
	public void catalogueShowsTheListAndLeadsOn() throws Exception {
		Book book = book("txtjob");
		// The stored list separates entries with a literal backslash and n, and the catalogue
		// screen shows them on separate lines.
		book.setList("第一章 Start\\n第二章 The end");
		app().bookService.update(book);
		TxtView reader = start(TxtView.class, viaBookView("txtjob", 2));
		waitPage(reader, 1);
		key(reader, KeyEvent.KEYCODE_MENU);
		click(reader, R.id.txt_book_catalog);
		TxtCatalogAct catalogue = start(TxtCatalogAct.class, next(reader));
		assertEquals("第一章 Start\n第二章 The end",
				((TextView) catalogue.findViewById(R.id.cl_read_catalog)).getText().toString());
		seek((SeekBar) catalogue.findViewById(R.id.cl_readProgress), 2);
		reader = start(TxtView.class, next(catalogue));
		waitPage(reader, 81);

		key(reader, KeyEvent.KEYCODE_MENU);
		click(reader, R.id.txt_book_synopsis);
		EpubIntroductionAct intro = start(EpubIntroductionAct.class, next(reader));
		// The catalogue opened from the introduction leads back to BooksListActivity, not to the
		// reader, and finishes.
		click(intro, R.id.in_book_catalog);
		catalogue = start(TxtCatalogAct.class, next(intro));
		key(catalogue, KeyEvent.KEYCODE_BACK);
		assertEquals(BooksListActivity.class.getName(), next(catalogue).getComponent().getClassName());
		assertTrue(catalogue.isFinishing());
	}
}
