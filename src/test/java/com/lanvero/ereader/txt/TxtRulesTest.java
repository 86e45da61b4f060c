/*
 * Checks the TXT reader's paging on books written before each test: an 80-line book that splits
 * into two pages of 40 lines, a 5-line book that fits on one page, and the bookmark list's
 * next-page flag, which sends the reader to page one for a single opening only. Each test opens
 * the reader through the book view as the shelf does, then compares the page text with what lines
 * builds.
 */
package com.lanvero.ereader.txt;

import static com.lanvero.ereader.txt.TxtReading.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvero.ereader.MountedSdcard;
import com.lanvero.ereader.R;
import com.lanvero.ereader.epub.view.EpubBookMarkAct;
import com.lanvero.ereader.txt.view.TxtView;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The rules the TXT reader's paging and its saved place rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedSdcard.class)
public class TxtRulesTest {

	@Before
	public void putBooks() throws Exception {
		// Both books are rewritten and the card rescanned before every test, so book() finds each
		// of them by name.
		write("txtrule80", 80);
		write("txtrule5", 5);
		app().scanBook();
	}

	@AfterClass
	public static void removeBooks() {
		new File(BOOKS + "txtrule80.txt").delete();
		new File(BOOKS + "txtrule5.txt").delete();
	}

	@Test
	public void pageCountAndTheLastPagesLines() throws Exception {
		// 80 lines: two full pages
		TxtView reader = start(TxtView.class, viaBookView("txtrule80", 1));
		waitPage(reader, 1);
		key(reader, KeyEvent.KEYCODE_MENU);
		SeekBar bar = (SeekBar) reader.findViewById(R.id.txt_readProgress);
		// The seek bar has one step per page, so a max of 1 means two pages.
		assertEquals(1, bar.getMax());
		// seek puts the finger at left padding plus the full inner width times 1/1, the bar's
		// right end.
		seek(bar, 1);
		waitPage(reader, 41);
		assertEquals(lines(41, 80), text(reader).getText().toString());
		assertEquals("2 / 2当前书还剩0页", ((TextView) reader.findViewById(R.id.txt_currentOrTotalPage)).getText().toString());

		// 5 lines: one page shorter than the screen, which is already the last
		reader = start(TxtView.class, viaBookView("txtrule5", 1));
		waitPage(reader, 1);
		assertEquals(lines(1, 5), text(reader).getText().toString());
		// A tap with no movement at x 250 on the only page brings up the last-page toast instead
		// of turning the page.
		touch(scroll(reader), 250, 250);
		assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nextFromTheBookmarkListStartsAtPageOneOnceOnly() throws Exception {
		// the bookmark list's next-page sets this flag and opens the reader
		EpubBookMarkAct.nextPageListener = true;
		Intent intent = viaBookView("txtrule80", 1);
		ActivityController<TxtView> c = Robolectric.buildActivity(TxtView.class, intent).setup();
		waitPage(c.get(), 1);
		key(c.get(), KeyEvent.KEYCODE_MENU);
		seek((SeekBar) c.get().findViewById(R.id.txt_readProgress), 1);
		waitPage(c.get(), 41);
		// Running the reader's exit path after the seek leaves page two as the saved place.
		c.pause().stop().destroy();

		TxtView reader = start(TxtView.class, viaBookView("txtrule80", 1));
		waitPage(reader, 41);
	}
}
