/*
 * Robolectric tests that write a small three-chapter EPUB to the shadowed sdcard, let the app's
 * book scan register it, and then drive the reader screen the way a user would. They open it
 * through BookViewActivity, turn pages with taps, swipes, MENU tools, seek bars and popups, and
 * check the shown text, the scroll offset, toasts and rows in the app database. setUp writes the
 * book and puts it in the app session before each test, and tearDown destroys every controller
 * collected in `opened` and deletes the file. waitFor and settle advance the main looper in small
 * steps between short real sleeps, so assertions run only after text and layout have appeared.
 */
package com.lanvero.ereader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvero.ereader.BookViewActivity;
import com.lanvero.ereader.BooksListActivity;
import com.lanvero.ereader.EreaderApp;
import com.lanvero.ereader.MountedSdcard;
import com.lanvero.ereader.R;
import com.lanvero.ereader.ShelfActivity;
import com.lanvero.ereader.db.service.BookmarkService;
import com.lanvero.ereader.epub.view.EpubBookMarkAct;
import com.lanvero.ereader.epub.view.EpubCatalogAct;
import com.lanvero.ereader.epub.view.EpubIntroductionAct;
import com.lanvero.ereader.epub.view.EpubView;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.txt.TxtReading;
import com.lanvero.ereader.utils.Contants;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The EPUB reader's jobs, opened from the shelf or the list through BookViewActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedSdcard.class)
public class EpubReaderTest {
	/**
	 * Lives in the books folder that setUp's scanBook call is expected to report, under the name
	 * Tale.
	 */
	static final File FILE = new File("/sdcard/Readerbox/books/Tale.epub");

	/**
	 * A small book: the OPF lists the chapters out of spine order, chapter two holds an image,
	 * chapter three's file has no extension and its ncx content tag a space before "/>", and its six
	 * lines scroll in landscape but fit the portrait screen.
	 */
	public static void makeBook(File f) throws Exception {
		// The books folder may not exist yet in a fresh environment; for a temp file whose folder
		// exists, mkdirs just returns false.
		f.getParentFile().mkdirs();
		// Forty paragraphs make chapters one and two taller than one screen, so page turns scroll
		// within a chapter before moving to the next one.
		StringBuilder longText = new StringBuilder();
		for (int k = 1; k <= 40; k++)
			longText.append("<p>Line ").append(k).append(" of the first chapter.</p>\n");
		// Pairs of entry name and content, written in this order so mimetype comes first. The
		// manifest lists c3, c2, c1, the reverse of the spine. The third navPoint's replace turns
		// `src="Text/c3.xhtml"/>` into `src="Text/c3" />`, which matches the extension-less
		// chapter file.
		String[][] entries = {
			{ "mimetype", "application/epub+zip" },
			{ "META-INF/container.xml", "<?xml version=\"1.0\"?>\n<container><rootfiles>\n"
				+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>\n"
				+ "</rootfiles></container>" },
			{ "OEBPS/content.opf", "<?xml version=\"1.0\"?>\n<package><metadata><dc:title id=\"t\">Tale</dc:title>"
				+ "<dc:creator opf:role=\"aut\">Ann</dc:creator></metadata>\n"
				+ "<manifest>\n <item id=\"c3\" href=\"Text/c3\" media-type=\"application/xhtml+xml\"/>\n"
				+ " <item href=\"Text/c2.xhtml\" id=\"c2\" media-type=\"application/xhtml+xml\"/>\n"
				+ " <item id=\"c1\" href=\"Text/c1.xhtml\" media-type=\"application/xhtml+xml\"/>\n"
				+ " <item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n</manifest>\n"
				+ "<spine toc=\"ncx\">\n <itemref idref=\"c1\"/>\n <itemref idref=\"c2\" linear=\"yes\"/>\n"
				+ " <itemref idref=\"c3\"/>\n</spine></package>" },
			{ "OEBPS/toc.ncx", "<ncx><navMap>\n" + nav(1, "Opening") + nav(2, "Picture &amp; Word")
				+ nav(3, "Ending").replace(".xhtml\"/>", "\" />") + "</navMap></ncx>" },
			{ "OEBPS/Text/c1.xhtml", html("<h1>Chapter One</h1>\n" + longText) },
			{ "OEBPS/Text/c2.xhtml", html("<h2>Chapter Two</h2>\n<p><img alt=\"pic\" src=\"../Images/pic.png\"/></p>\n"
				+ "<p>Under the <span class=\"uline\">picture</span> text.</p>\n" + longText.toString().replace("first", "second")) },
			{ "OEBPS/Text/c3", html("<h2>Chapter Three</h2>\n<p>The end.<br/><br/>Thanks for reading.</p>") },
		};
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
		// Every text entry is stored as UTF-8; the entries are not closed one by one, because
		// putNextEntry closes the previous one.
		for (String[] e : entries) {
			zip.putNextEntry(new ZipEntry(e[0]));
			zip.write(e[1].getBytes("UTF-8"));
		}
		// Chapter two's `../Images/pic.png`, taken relative to OEBPS/Text, points at this entry.
		zip.putNextEntry(new ZipEntry("OEBPS/Images/pic.png"));
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(120, 80, java.awt.image.BufferedImage.TYPE_INT_RGB);
		// ImageIO writes a blank 120x80 PNG straight into the open entry, and closing the zip
		// afterwards finishes that entry.
		javax.imageio.ImageIO.write(img, "png", zip);
		zip.close();
	}

	/**
	 * The navPoint's id and playOrder both come from n, and it points at Text/c<n>.xhtml. Titles
	 * are XML text, so "Picture &amp; Word" is expected to reach the catalogue as "Picture &
	 * Word".
	 */
	static String nav(int n, String title) {
		return "<navPoint id=\"n" + n + "\" playOrder=\"" + n + "\">\n <navLabel>\n  <text>" + title
				+ "</text>\n </navLabel>\n <content src=\"Text/c" + n + ".xhtml\"/>\n</navPoint>\n";
	}

	/**
	 * The head holds a title "t", yet the reader's text is expected to start with the chapter
	 * heading, so the head is not shown.
	 */
	static String html(String body) {
		return "<html><head><title>t</title></head>\n<body>\n" + body + "\n</body></html>";
	}

	EreaderApp app;
	/**
	 * The scanned Book named Tale; it stays null if the scan does not find the file, and later
	 * calls on it would then throw.
	 */
	Book book;

	@Before
	public void setUp() throws Exception {
		app = (EreaderApp) RuntimeEnvironment.getApplication();
		makeBook(FILE);
		for (Book b : app.scanBook())
			if ("Tale".equals(b.getName()))
				book = b;
		// The open helpers start BookViewActivity, which the tests expect to take the book from
		// this session entry; some tests put a different book here before opening.
		app.session.put("book", book);
		// Static flags outlive a single test in the same class loader, so each test starts with
		// all three cleared.
		EpubBookMarkAct.bookMarkListener = EpubBookMarkAct.nextPageListener = EpubCatalogAct.caTalogListener = false;
	}

	@After
	public void tearDown() {
		// Tests already destroy some readers themselves through ctl, and the isDestroyed check
		// skips those.
		for (ActivityController<?> a : opened)
			if (!a.get().isDestroyed())
				a.pause().stop().destroy();
		FILE.delete();
	}

	// ---- driving the screens ----

	static void waitFor(BooleanSupplier c) throws InterruptedException {
		// A 60-second wall-clock limit. Each round advances the looper's clock by 10 ms and sleeps
		// 5 ms of real time, so work running elsewhere gets a chance to post back.
		long end = System.currentTimeMillis() + 60000;
		while (!c.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
		// Checked once more after the loop, so a condition never reached fails with a message
		// instead of the test hanging.
		assertTrue("condition not reached", c.getAsBoolean());
	}

	static void settle() throws InterruptedException {
		// Ten rounds advance the looper by 200 ms in all, which lets delayed scroll and popup work
		// run before the next step.
		for (int k = 0; k < 10; k++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
	}

	/** Opens the book as the shelf (1) or the list (2) does. */
	EpubView open(int openFlag) throws Exception {
		// openFlag 1 stands for the shelf and 2 for the list; the back tests expect the reader to
		// return to the matching screen.
		Intent i = new Intent(app, BookViewActivity.class).putExtra("openFlag", openFlag);
		// setup() runs the activity through create, start and resume, and BookViewActivity is
		// expected to start EpubView on its own.
		Activity bva = Robolectric.buildActivity(BookViewActivity.class, i).setup().get();
		return reader(next(bva, EpubView.class));
	}

	static Intent next(Activity a, Class<?> c) {
		// Taking the intent removes it from the shadow's queue, so each started screen can be
		// checked only once.
		Intent n = shadowOf(a).getNextStartedActivity();
		assertNotNull(n);
		assertEquals(c.getName(), n.getComponent().getClassName());
		return n;
	}

	/**
	 * The controller of the latest reader; tests pause, stop and destroy it to make the reader
	 * save its place before reopening.
	 */
	ActivityController<EpubView> ctl;

	EpubView reader(Intent i) throws Exception {
		// The controller is tracked in `opened`, so tearDown also destroys readers the test leaves
		// open.
		ctl = Robolectric.buildActivity(EpubView.class, i).setup();
		opened.add(ctl);
		final EpubView v = ctl.get();
		// Waits until the chapter text is set and the view has been measured; the settle
		// afterwards lets the saved scroll offset be applied.
		waitFor(() -> text(v).length() > 0 && txt(v).getHeight() > 0);
		settle();
		return v;
	}

	/** Screens that finish are destroyed after the test, as the system would. */
	final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<ActivityController<?>>();

	<T extends Activity> T screen(Intent i, Class<T> c) {
		// The controller is tracked so tearDown can destroy this screen.
		ActivityController<T> a = Robolectric.buildActivity(c, i).setup();
		opened.add(a);
		return a.get();
	}

	static TextView txt(Activity v) {
		return v.findViewById(R.id.txtview);
	}

	static String text(Activity v) {
		TextView t = txt(v);
		// Returns "" while the text view is missing, so waitFor's condition can be polled without
		// a null check.
		return t == null ? "" : t.getText().toString();
	}

	static int scrollY(Activity v) {
		return ((ScrollView) v.findViewById(R.id.scrollview)).getScrollY();
	}

	/**
	 * Sends DOWN at x1, MOVE to x2 only when x1 and x2 differ, and UP at x2, all at y 200 over 60
	 * ms. Equal x values make a plain tap.
	 */
	static void touch(Activity v, float x1, float x2) throws InterruptedException {
		View s = v.findViewById(R.id.scrollview);
		long t = SystemClock.uptimeMillis();
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 200, 0));
		if (x1 != x2)
			s.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x2, 200, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, 200, 0));
		settle();
	}

	/** Turns forward (by taps or by swipes) until the chapter with this title shows. */
	static void turnUntil(Activity v, String title, boolean swipe) throws InterruptedException {
		// At most 30 turns, so a chapter that is never reached fails the assertion instead of
		// looping forever. Taps use x 280; swipes go from 250 to 100, leftwards, which the tests
		// treat as forward.
		for (int k = 0; k < 30 && !text(v).startsWith(title); k++)
			touch(v, swipe ? 250 : 280, swipe ? 100 : 280);
		assertTrue(text(v).startsWith(title));
	}

	/**
	 * A tap at x 280 on the right side turns forward, and one at x 40 on the left turns back.
	 */
	static void tapNext(Activity v) throws InterruptedException { touch(v, 280, 280); }
	static void tapBack(Activity v) throws InterruptedException { touch(v, 40, 40); }

	static void key(Activity v, int code) {
		// Calls onKeyDown directly, bypassing the normal key dispatch.
		v.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/** Shows the tools (MENU) and clicks one of them. */
	static void tool(Activity v, int id) throws InterruptedException {
		// MENU shows the tool bar. Tests press MENU again afterwards to hide it before turning
		// pages.
		key(v, KeyEvent.KEYCODE_MENU);
		v.findViewById(id).performClick();
		settle();
	}

	static PopupWindow popup() {
		// The most recent PopupWindow the application created: the zoom, brightness or
		// chapter-preview popup, whichever opened last.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** How many of the process's open files are this file. */
	public static int handles(File f) throws java.io.IOException {
		// Counts entries in /proc/self/fd whose canonical path equals the file's own, so 0 means
		// the process holds no open handle to it.
		int n = 0;
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().equals(f.getCanonicalPath()))
				n++;
		return n;
	}

	String column(String col) {
		// Opens the app's database file E_Reader directly and reads one column of this book's row;
		// col is pasted into the SQL, while the id is bound as a parameter.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("E_Reader").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		Cursor c = db.rawQuery("select " + col + " from books where id=?", new String[] { "" + book.getId() });
		// Assumes the row exists; getString would fail on an empty cursor.
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		db.close();
		return s;
	}

	// ---- jobs ----

	@Test
	public void openShowsChaptersAndReopenRestoresPlace() throws Exception {
		EpubView v = open(1);
		assertEquals("Tale", ((TextView) v.findViewById(R.id.text_bookname)).getText().toString());
		// The whole chapter is expected in one text view, so the last line is already in the text
		// on its first page.
		assertTrue(text(v).startsWith("Chapter One\n"));
		assertTrue(text(v).contains("Line 40 of the first chapter."));
		turnUntil(v, "Chapter Two", false);
		assertTrue(text(v).startsWith("Chapter Two\n"));
		// Exactly one image span, with a non-zero height, shows the picture was decoded and sized.
		ImageSpan[] img = ((Spanned) txt(v).getText()).getSpans(0, text(v).length(), ImageSpan.class);
		assertTrue(img.length == 1 && img[0].getDrawable().getBounds().height() > 0);
		assertTrue(text(v).contains("Under the picture"));
		assertEquals(0, handles(FILE)); // the image's archive is closed once it is read
		turnUntil(v, "Chapter Three", false);
		assertTrue(text(v).contains("The end."));
		// Tapping back at the start of chapter three is expected to land on chapter two's last
		// page, which means an offset above zero.
		tapBack(v); // back onto chapter two's last page
		int y = scrollY(v);
		assertTrue(text(v).startsWith("Chapter Two") && y > 0);
		// Destroying the reader saves its place. pages "1" is chapter two counted from 0, and
		// readprogress "33" matches 1 * 100 / 3 in integer arithmetic.
		ctl.pause().stop().destroy();
		assertEquals("1", column("pages"));
		assertEquals("33", column("readprogress"));
		assertEquals(14, column("readtime").length());

		// Reopening from the list must restore both the chapter and the exact offset y.
		v = open(2);
		assertTrue(text(v).startsWith("Chapter Two"));
		assertEquals(y, scrollY(v));
	}

	@Test
	public void pagesTurnByTapAndSwipeAcrossChapters() throws Exception {
		EpubView v = open(1);
		tapNext(v);
		int jump = scrollY(v);
		assertTrue(jump > 0);
		// Each turn moves by the same step: tap once to jump, swipe forward to 2 * jump, swipe
		// back to jump.
		touch(v, 250, 100); // swipe left: forward
		assertEquals(2 * jump, scrollY(v));
		touch(v, 100, 250); // swipe right: back
		assertEquals(jump, scrollY(v));
		turnUntil(v, "Chapter Two", true);
		assertTrue(text(v).startsWith("Chapter Two") && scrollY(v) == 0);
		touch(v, 100, 250); // back over the chapter end lands on chapter one's last page
		assertTrue(text(v).startsWith("Chapter One"));
		int last = scrollY(v);
		// The reader's last page is the largest possible scroll: the text view's bottom minus the
		// scroll view's height.
		assertEquals(txt(v).getBottom() - v.findViewById(R.id.scrollview).getHeight(), last);

		key(v, KeyEvent.KEYCODE_MENU); // the chapter seek bar
		SeekBar bar = v.findViewById(R.id.epub_readProgress);
		// Max 2 means positions 0, 1 and 2 for the three chapters.
		assertEquals(2, bar.getMax());
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		// Emulates a drag: while tracking, a new position shows the preview popup, and releasing
		// opens chapter index 2.
		l.onStartTrackingTouch(bar);
		bar.setProgress(2);
		assertTrue(popup().isShowing());
		l.onStopTrackingTouch(bar);
		settle();
		assertTrue(text(v).startsWith("Chapter Three"));
		// Two seconds on, the popup is expected to be hidden again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(popup().isShowing());
		// MENU hides the bar, so the next tap reaches the page; a tap on the last page of the last
		// chapter only shows a toast.
		key(v, KeyEvent.KEYCODE_MENU);
		tapNext(v);
		assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());
		assertTrue(text(v).startsWith("Chapter Three"));
	}

	@Test
	public void textSizeAndBrightnessAreKept() throws Exception {
		EpubView v = open(1);
		// 17 is the starting size. Each larger click adds 3 (17, 20, 23, 26, 29), so the fourth
		// click reaches the cap and the fifth only shows the maximum toast.
		assertEquals(17f, txt(v).getTextSize(), 0.01);
		tool(v, R.id.epub_zoom);
		View zoom = popup().getContentView();
		for (int k = 0; k < 5; k++)
			zoom.findViewById(R.id.larghButton).performClick();
		settle();
		assertEquals("已经是最大了", ShadowToast.getTextOfLatestToast());
		assertEquals(29f, txt(v).getTextSize(), 0.01);
		assertTrue(text(v).startsWith("Chapter One"));
		// One smaller click takes 29 back to 26.
		zoom.findViewById(R.id.smallButton).performClick();
		settle();
		assertEquals(26f, txt(v).getTextSize(), 0.01);

		v.findViewById(R.id.epub_brightness).performClick();
		SeekBar bright = popup().getContentView().findViewById(R.id.brightSeekBar);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bright).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bright);
		// Progress 8 is expected to become a window brightness of 0.8, that is, a tenth of the
		// progress.
		bright.setProgress(8);
		l.onStopTrackingTouch(bright);
		assertEquals(0.8f, v.getWindow().getAttributes().screenBrightness, 0.001);
		ctl.pause().stop().destroy();

		// Both size and brightness must survive the reader being destroyed and reopened from the
		// list.
		v = open(2);
		assertEquals(26f, txt(v).getTextSize(), 0.01);
		assertEquals(0.8f, v.getWindow().getAttributes().screenBrightness, 0.001);
		tool(v, R.id.epub_zoom);
		// From 26, three smaller clicks reach 17, so the fourth only shows the minimum toast.
		for (int k = 0; k < 4; k++)
			popup().getContentView().findViewById(R.id.smallButton).performClick();
		assertEquals("已经是最小了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bookmarkTogglesAndItsListReopensTheReaderThere() throws Exception {
		EpubView v = open(1);
		tapNext(v);
		tapNext(v);
		int y = scrollY(v);
		// The tool bar stays up, so the same button is clicked three times: add, remove, add. The
		// page ends up with one mark at offset y in chapter one.
		tool(v, R.id.epub_bookmark);
		assertEquals("添加书签成功!", ShadowToast.getTextOfLatestToast());
		v.findViewById(R.id.epub_bookmark).performClick();
		assertEquals("删除书签成功!", ShadowToast.getTextOfLatestToast());
		v.findViewById(R.id.epub_bookmark).performClick();
		assertEquals("添加书签成功!", ShadowToast.getTextOfLatestToast());
		key(v, KeyEvent.KEYCODE_MENU);
		// Moving to chapter two first means the bookmark list must be what brings the reader back.
		turnUntil(v, "Chapter Two", false);

		tool(v, R.id.epub_book_bookmark);
		EpubBookMarkAct marks = screen(next(v, EpubBookMarkAct.class), EpubBookMarkAct.class);
		ListView list = marks.findViewById(R.id.br_bookmark_list);
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("Tale", ((TextView) row.findViewById(R.id.bookmarklist_bookname)).getText().toString());
		// The row shows 1 for a mark in chapter one.
		assertEquals("1", ((TextView) row.findViewById(R.id.bookmarklist_bookpage)).getText().toString());
		shadowOf(list).performItemClick(0);
		v = reader(next(marks, EpubView.class));
		assertTrue(text(v).startsWith("Chapter One"));
		assertEquals(y, scrollY(v));
	}

	@Test
	public void introductionCatalogueAndBackLeadWhereTheySay() throws Exception {
		// "\\n" is a backslash followed by n in the string; the introduction screen is expected to
		// show it as a real line break.
		book.setSysnopsis("First line\\nsecond part");
		EpubView v = open(2);
		tool(v, R.id.epub_book_synopsis);
		EpubIntroductionAct intro = screen(next(v, EpubIntroductionAct.class), EpubIntroductionAct.class);
		assertEquals("Tale", ((TextView) intro.findViewById(R.id.read_synopsis_bookname)).getText().toString());
		// The default author and publisher strings are expected here, not the creator written in
		// the OPF.
		assertEquals(app.getString(R.string.default_author), ((TextView) intro.findViewById(R.id.read_author)).getText().toString());
		assertEquals(app.getString(R.string.default_publish), ((TextView) intro.findViewById(R.id.read_publish)).getText().toString());
		assertEquals("First line\nsecond part", ((TextView) intro.findViewById(R.id.read_synopsis_text)).getText().toString());
		assertNotNull(intro.findViewById(R.id.book_cover).getBackground());

		tool(intro, R.id.in_book_catalog);
		EpubCatalogAct cat = screen(next(intro, EpubCatalogAct.class), EpubCatalogAct.class);
		ListView list = cat.findViewById(R.id.epub_cl_catalog_list);
		assertEquals(3, list.getCount());
		assertEquals("Picture & Word", list.getItemAtPosition(1));
		// Chapter three's file name has no dot, and opening it from the catalogue must still work.
		shadowOf(list).performItemClick(2); // a file name without a dot
		v = reader(next(cat, EpubView.class));
		assertTrue(text(v).startsWith("Chapter Three"));
		tool(v, R.id.epub_book_catalog); // a tap on the bar where it stands: the chapter it shows
		cat = screen(next(v, EpubCatalogAct.class), EpubCatalogAct.class);
		SeekBar bar = cat.findViewById(R.id.epub_cl_readProgress);
		// Start and stop with no move in between: the bar keeps its position, so the chapter
		// already shown opens again.
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		v = reader(next(cat, EpubView.class));
		assertTrue(text(v).startsWith("Chapter Three"));

		// Back from the reader leads to where the book was first opened: the list for flag 2 here,
		// the shelf for flag 1 below, even when leaving from the catalogue.
		key(v, KeyEvent.KEYCODE_BACK);
		next(v, BooksListActivity.class);
		v = open(1);
		tool(v, R.id.epub_book_catalog);
		cat = screen(next(v, EpubCatalogAct.class), EpubCatalogAct.class);
		key(cat, KeyEvent.KEYCODE_BACK);
		next(cat, ShelfActivity.class);
	}

	// ---- rules the jobs rest on ----

	@Test
	public void bookmarkToggleMatchesOnlyTheSameChapterAndPage() throws Exception {
		EpubView v = open(1);
		// The first mark goes on chapter one's first page, at offset 0.
		tool(v, R.id.epub_bookmark); // chapter 1, first page
		key(v, KeyEvent.KEYCODE_MENU);
		tapNext(v);
		int y = scrollY(v);
		tool(v, R.id.epub_bookmark); // a page further on: a second bookmark
		assertEquals("添加书签成功!", ShadowToast.getTextOfLatestToast());
		key(v, KeyEvent.KEYCODE_MENU);
		tapBack(v);
		// Back at offset 0, the toggle must match the first mark by both chapter and offset and
		// leave the mark at y alone.
		tool(v, R.id.epub_bookmark); // back on the first page: removes only that one
		assertEquals("删除书签成功!", ShadowToast.getTextOfLatestToast());
		java.util.List<com.lanvero.ereader.model.Bookmark> left = new BookmarkService(app).getDataByBookId(book.getId());
		assertEquals(1, left.size());
		// The remaining mark keeps its scroll offset as text in intro and its chapter as page 1.
		assertEquals("" + y, left.get(0).getIntro());
		assertEquals(1, left.get(0).getPage());
	}

	@Test
	public void bookWhoseIdEndsInAnothersKeyOpensAtItsOwnPlace() throws Exception {
		EpubView v = open(1);
		tapNext(v);
		assertTrue(scrollY(v) > 0);
		// Destroying the reader saves chapter one and a non-zero offset for this book's id.
		ctl.pause().stop().destroy(); // keeps the chapter and the offset
		File other = new File(FILE.getParent(), "Other.epub");
		makeBook(other);
		// The other book's id is this one's with a 1 appended, so id 7 would become 71. It must
		// not pick up book 7's saved offset.
		app.session.put("book", TxtReading.withId("Other", Integer.parseInt(book.getId() + "1")));
		v = open(1);
		other.delete();
		assertTrue(text(v).startsWith("Chapter One") && scrollY(v) == 0);
	}

	@Test
	public void catalogueReopenedListsEachTitleOnce() throws Exception {
		EpubView v = open(1);
		tool(v, R.id.epub_book_catalog);
		Intent toCatalogue = next(v, EpubCatalogAct.class);
		// A first catalogue instance runs its whole life cycle, then a second one is built from
		// the same intent. It still lists three titles, so titles must not pile up across
		// instances.
		Robolectric.buildActivity(EpubCatalogAct.class, toCatalogue).setup().pause().stop().destroy();
		EpubCatalogAct cat = screen(toCatalogue, EpubCatalogAct.class);
		assertEquals(3, ((ListView) cat.findViewById(R.id.epub_cl_catalog_list)).getCount());
	}

	@Test
	public void bookWithoutContainerGoesBackToTheShelfWithAMessage() throws Exception {
		// An archive with only an empty mimetype entry has no META-INF/container.xml.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(FILE));
		zip.putNextEntry(new ZipEntry("mimetype"));
		zip.close();
		Intent i = new Intent(app, BookViewActivity.class).putExtra("openFlag", Contants.BOOKSHELF_OPEN);
		Activity bva = Robolectric.buildActivity(BookViewActivity.class, i).setup().get();
		final EpubView v = Robolectric.buildActivity(EpubView.class, next(bva, EpubView.class)).setup().get();
		// The reader is expected to finish by itself, start the shelf and leave its error text in
		// the E-Reader preferences under Exceptionmessage.
		waitFor(() -> v.isFinishing());
		next(v, ShelfActivity.class);
		assertEquals("书籍格式异常！", app.getSharedPreferences("E-Reader", Context.MODE_PRIVATE).getString("Exceptionmessage", null));
	}

	@Test
	public void placeSavedOnALongerLayoutReopensAtTheChapterEnd() throws Exception {
		EpubView v = open(1); // read to the end of chapter one at size 29 ...
		tool(v, R.id.epub_zoom);
		// Four larger clicks take 17 to 29, so chapter one's last page is saved at an offset only
		// reachable at that size.
		for (int k = 0; k < 4; k++)
			popup().getContentView().findViewById(R.id.larghButton).performClick();
		key(v, KeyEvent.KEYCODE_MENU);
		turnUntil(v, "Chapter Two", false);
		tapBack(v); // chapter one's last page
		ctl.pause().stop().destroy();
		File other = new File(FILE.getParent(), "Other.epub"); // ... then size 17 in another book
		makeBook(other);
		for (Book b : app.scanBook())
			if ("Other".equals(b.getName()))
				app.session.put("book", b);
		v = open(1);
		tool(v, R.id.epub_zoom);
		// The size is kept across books, so four smaller clicks in Other take it back from 29 to
		// 17.
		for (int k = 0; k < 4; k++)
			popup().getContentView().findViewById(R.id.smallButton).performClick();
		settle();
		ctl.pause().stop().destroy();
		other.delete();
		app.session.put("book", book);
		v = open(1);
		assertTrue(text(v).startsWith("Chapter One"));
		// At 17 the saved offset is past the end, so the reader is expected to clamp it to the
		// chapter's last page, and the idle looper shows it is not retrying the scroll.
		assertEquals(txt(v).getBottom() - v.findViewById(R.id.scrollview).getHeight(), scrollY(v));
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle()); // no endless scroll retries
		ctl.pause().stop().destroy();
		// In landscape, chapter three's six lines scroll, so a forward swipe saves a non-zero
		// offset.
		RuntimeEnvironment.setQualifiers("+land"); // chapter three scrolls in landscape ...
		v = open(1);
		turnUntil(v, "Chapter Three", true);
		touch(v, 250, 100);
		assertTrue(scrollY(v) > 0);
		ctl.pause().stop().destroy();
		RuntimeEnvironment.setQualifiers("+port"); // ... and fits the portrait screen
		v = open(1);
		// In portrait the whole chapter fits, so the saved offset cannot be reached and the reader
		// is expected to stay at 0 with nothing left queued.
		assertTrue(text(v).startsWith("Chapter Three") && scrollY(v) == 0); // the whole chapter shows
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}
}
