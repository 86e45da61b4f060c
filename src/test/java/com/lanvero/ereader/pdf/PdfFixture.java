/*
 * Base for the PDF tests: before each test it writes a three-page PDF into the books folder and
 * finds its Book through the app's scan; after each test it deletes the files and resets the
 * reader's static open field. openIntent opens the book through BookViewActivity the way the shelf
 * or the list does, and reader builds PdfMainAct from the intent that screen starts. Pages are
 * identified by colour: writePdf fills each page's left quarter with its COLOURS entry, and
 * colourAt reads back what the view draws. waitFor keeps running the main looper and sleeping
 * until a condition holds, because drawing happens later than the call that asks for it.
 */
package com.lanvero.ereader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvero.ereader.BookViewActivity;
import com.lanvero.ereader.EreaderApp;
import com.lanvero.ereader.MountedSdcard;
import com.lanvero.ereader.R;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.pdf.activity.BaseViewerActivity;
import com.lanvero.ereader.pdf.activity.PdfMainAct;
import com.lanvero.ereader.pdf.view.PdfDocumentView_format;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The PDF tests' book: a made PDF in the books table, opened the way the shelf and the list do. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedSdcard.class)
public abstract class PdfFixture {
	/**
	 * The trailing slash lets file names be appended directly.
	 */
	static final String BOOKS = "/sdcard/Readerbox/books/";
	static final File FILE = new File(BOOKS + "pdftest.pdf");
	/**
	 * Opaque red, green and blue, one per page index; writePdf indexes this array by page, so it
	 * takes at most three pages.
	 */
	static final int[] COLOURS = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF };

	/** A PDF of 200x300 pages; page i has its left quarter filled in COLOURS[i]. */
	public static void writePdf(File f, int pages) throws IOException {
		// Objects are numbered from 1 in list order: catalog 1, page tree 2, then page i is 3+2i
		// and its content stream 4+2i; three pages give objects 1 to 8.
		List<String> objs = new ArrayList<String>();
		objs.add("<< /Type /Catalog /Pages 2 0 R >>");
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages; i++)
			kids.append(3 + 2 * i).append(" 0 R ");
		objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		for (int i = 0; i < pages; i++) {
			int c = COLOURS[i];
			// Each colour byte shrinks to its low bit, so 0xFF gives 1 and 0x00 gives 0; red
			// becomes "1 0 0 rg". The fill is 50 of the 200 units of width, the left quarter.
			String content = ((c >> 16) & 1) + " " + ((c >> 8) & 1) + " " + (c & 1) + " rg 0 0 50 300 re f";
			objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] /Contents " + (4 + 2 * i) + " 0 R >>");
			objs.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
		}
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		// The size is the object count plus one because entry 0 is the free-list head written
		// here.
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objs.size(); i++) {
			// The offset is taken before the object is appended, so it points at that object's "n
			// 0 obj" line; the text is ASCII, so character counts equal the UTF-8 byte counts
			// written.
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
		}
		// startxref has to give the byte offset where the xref table begins, which is the length
		// of everything before it.
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objs.size() + 1)
				.append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		write(f, pdf.toString());
	}

	static void write(File f, String text) throws IOException {
		// Parent folders are created first so a file can be written into a new directory; any
		// existing file is overwritten.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	static void waitFor(BooleanSupplier c) throws InterruptedException {
		// At most 500 rounds, each advancing the main looper 10 ms and sleeping 5 ms of real time
		// so background threads can progress; if the condition still fails, the assertion below
		// fails.
		for (int k = 0; k < 500 && !c.getAsBoolean(); k++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
		assertTrue("condition not reached", c.getAsBoolean());
	}

	static PdfDocumentView_format view(Activity reader) {
		ViewGroup content = (ViewGroup) reader.findViewById(android.R.id.content);
		// Relies on the reader's layout placing the document view as the first child of the root's
		// first child.
		return (PdfDocumentView_format) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/** The colour the view draws at (fx, fy) of its size: the page bitmap's pixel, else white. */
	static int colourAt(View view, float fx, float fy) {
		// One-element arrays let the anonymous Canvas record its calls; if several bitmaps are
		// drawn, the last one wins. Only this drawBitmap overload is captured.
		final Bitmap[] drawn = new Bitmap[1];
		final RectF[] where = new RectF[1];
		view.draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
				drawn[0] = bitmap;
				where[0] = dst;
			}
		});
		// The fraction becomes a view pixel, then a bitmap pixel through the destination rect's
		// scale: a 400-wide view drawing a 200-wide bitmap over 0..400 maps fx 0.15 to x 60 and
		// bitmap column 30.
		float x = fx * view.getWidth(), y = fy * view.getHeight();
		RectF d = where[0];
		if (d == null || !d.contains(x, y))
			return Color.WHITE;
		return drawn[0].getPixel((int) ((x - d.left) * drawn[0].getWidth() / d.width()),
				(int) ((y - d.top) * drawn[0].getHeight() / d.height()));
	}

	static void waitForPage(Activity reader, int page) throws InterruptedException {
		final PdfDocumentView_format view = view(reader);
		final int colour = COLOURS[page];
		// 15% across lies inside the coloured quarter at normal zoom, so the colour tells which
		// page is shown.
		waitFor(() -> colourAt(view, 0.15f, 0.5f) == colour);
		// The colour alone could match a stale bitmap, so the view's own page index is checked
		// too.
		assertEquals(page, view.getCurrentPage());
	}

	EreaderApp app;
	Book book;

	@Before
	public void setUp() throws Exception {
		app = (EreaderApp) RuntimeEnvironment.getApplication();
		// A fresh three-page PDF each time; the scan names the book after the file without its
		// extension.
		writePdf(FILE, 3);
		book = bookNamed("pdftest");
	}

	Book bookNamed(String name) {
		// Returns the first scanned book whose name matches, or null when none does.
		for (Book b : app.scanBook())
			if (name.equals(b.getName()))
				return b;
		return null;
	}

	@After
	public void tearDown() {
		FILE.delete();
		new File(BOOKS + "pdftest-bad.pdf").delete();
		// The static field outlives each test's activities, so it is reset here.
		BaseViewerActivity.open = 0;
	}

	/** The shelf (1) or the list (2) opens the book as they do: session "book", BookViewActivity. */
	Intent openIntent(Book b, int openFlag) {
		// BookViewActivity reads the book from the session key "book", so it must be put there
		// before the screen is built.
		app.session.put("book", b);
		Intent open = new Intent(app, BookViewActivity.class).putExtra("openFlag", openFlag);
		// setup() takes the screen through create, start and resume, during which it starts the
		// reader; next returns that intent.
		BookViewActivity view = Robolectric.buildActivity(BookViewActivity.class, open).setup().get();
		return next(view, PdfMainAct.class);
	}

	static Intent next(Activity from, Class<?> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	static ActivityController<PdfMainAct> reader(Intent intent, int page) throws InterruptedException {
		ActivityController<PdfMainAct> c = Robolectric.buildActivity(PdfMainAct.class, intent).setup();
		waitForPage(c.get(), page);
		return c;
	}

	static void tap(Activity a, float fx) {
		// The x position is a fraction of the display width at a fixed y of 100; a down and an up
		// 50 ms apart count as a tap.
		int x = (int) (a.getResources().getDisplayMetrics().widthPixels * fx);
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 100, 0));
	}

	static void seekTo(PdfDocumentView_format view, int page) {
		view.readSeekBar.setProgress(page);
		// setProgress alone does not jump; calling the listener's stop-tracking callback acts like
		// the user releasing the bar.
		shadowOf(view.readSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(view.readSeekBar);
	}
}
