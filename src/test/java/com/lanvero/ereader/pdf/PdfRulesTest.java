/*
 * Checks the rules below the reader screen: the codec's page count, page reuse, index errors and
 * slice rendering; the decode service's sizing against its container and its error reports; and
 * which stored page the reader saves or refuses. Codec and service errors are RuntimeExceptions
 * whose exact message assertFails compares. Reader checks use PdfFixture's openIntent and
 * colour-based page waits.
 */
package com.lanvero.ereader.pdf;

import static com.lanvero.ereader.pdf.PdfFixture.COLOURS;
import static com.lanvero.ereader.pdf.PdfFixture.FILE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;

import com.lanvero.ereader.ShelfActivity;
import com.lanvero.ereader.pdf.activity.PdfMainAct;
import com.lanvero.ereader.pdf.codec.impl.PdfContext;
import com.lanvero.ereader.pdf.codec.interfaces.PdfCodecDocument;
import com.lanvero.ereader.pdf.codec.interfaces.PdfCodecPage;
import com.lanvero.ereader.pdf.decode.PdfDecodeService;
import com.lanvero.ereader.pdf.decode.PdfDecodeServiceBase;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Rules the reader rests on: page count and index bounds, the saved page, the decoder's errors. */
public class PdfRulesTest extends PdfFixture {
	static final File BAD = new File(BOOKS + "pdftest-bad.pdf");

	/**
	 * Passes only when r throws a RuntimeException with exactly this message; fail throws an
	 * AssertionError, which is not caught here, so a call that throws nothing fails the test.
	 */
	static void assertFails(String message, Runnable r) {
		try {
			r.run();
			fail("no " + message);
		} catch (RuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void codecCountsPagesKeepsIndexBoundsAndRendersSlices() throws Exception {
		write(BAD, "no pdf at all");
		final PdfCodecDocument doc = new PdfContext().openDocument(FILE.getPath());
		assertEquals(3, doc.getPageCount());
		PdfCodecPage page = doc.getPage(1);
		// Asking again for the same index returns the same page object.
		assertSame(page, doc.getPage(1));
		assertEquals(200, page.getWidth());
		assertEquals(300, page.getHeight());
		// -1 and 3 lie on either side of the three valid indices, 0 to 2.
		assertFails("error loading page", () -> doc.getPage(-1));
		assertFails("error loading page", () -> doc.getPage(3));
		// the lower left quarter of the page drawn at 400x600
		Bitmap slice = page.renderBitmap(400, 600, new RectF(0, 0.5f, 0.5f, 1));
		// A rect half the width and half the height of a 400x600 drawing gives 200x300; the
		// coloured 50 of 200 units cover 100 pixels at that scale, so x 90 is green and x 110
		// white.
		assertEquals(200, slice.getWidth());
		assertEquals(300, slice.getHeight());
		assertEquals(COLOURS[1], slice.getPixel(90, 150));
		assertEquals(Color.WHITE, slice.getPixel(110, 150));

		// Content that is not a PDF and a file that does not exist give the same message.
		assertFails("PDF file is corrupted", () -> new PdfContext().openDocument(BAD.getPath()));
		assertFails("PDF file is corrupted", () -> new PdfContext().openDocument(BOOKS + "pdftest-none.pdf"));
	}

	@Test
	public void decodeServiceRendersAtTheContainersSizeAndReportsErrors() throws Exception {
		final PdfDecodeServiceBase service = new PdfDecodeServiceBase(new PdfContext());
		View container = new View(app);
		// A 100x600 container makes width the limit, so pages are fitted to 100 wide.
		container.layout(0, 0, 100, 600);
		service.setContentResolver(app.getContentResolver());
		service.setContainerView(container);
		assertFails("PDF file is corrupted", () -> service.open(Uri.fromFile(new File(BOOKS + "pdftest-none.pdf"))));
		service.open(Uri.fromFile(FILE));
		assertEquals(3, service.getPageCount());
		assertFails("error loading page", () -> service.getPageWidth(3));

		// Capacity 2 suffices for the two decodes; poll waits up to 5 s because the callback may
		// arrive from another thread.
		final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(2);
		PdfDecodeService.DecodeCallback callback = new PdfDecodeService.DecodeCallback() {
			public void decodeComplete(Bitmap bitmap) {
				results.add(bitmap == null ? "none" : bitmap);
			}
		};
		// An invalid index reaches the callback as a null bitmap, recorded as "none", instead of
		// throwing to the caller.
		service.decodePage(3, 1f, new RectF(0, 0, 1, 1), callback);
		assertEquals("none", results.poll(5, TimeUnit.SECONDS));
		// fitted into 100 wide the page is 100x150; zoom 2 makes it 200x300, of which the left half
		service.decodePage(2, 2f, new RectF(0, 0, 0.5f, 1), callback);
		// 100 is half of 200; the coloured quarter is 50 of those pixels, so x 45 is blue and x 55
		// white.
		Bitmap half = (Bitmap) results.poll(5, TimeUnit.SECONDS);
		assertEquals(100, half.getWidth());
		assertEquals(300, half.getHeight());
		assertEquals(COLOURS[2], half.getPixel(45, 150));
		assertEquals(Color.WHITE, half.getPixel(55, 150));
		service.recycle();
	}

	@Test
	public void firstPageIsNeverSavedAndAStoredPageOutOfBoundsIsRefused() throws Exception {
		// The book is stored on index 2, then seeked back to 0; after stopping, the stored page is
		// still 2, so page 0 was not saved.
		app.bookService.modifyPage(2, book.getId());
		ActivityController<PdfMainAct> c = reader(openIntent(book, 1), 2);
		seekTo(view(c.get()), 0);
		waitForPage(c.get(), 0);
		c.pause().stop();
		assertEquals(2, app.bookService.find(book.getId()).getPages());

		// 3 is past the last index, 2: the reader refuses, goes back to the shelf and leaves its
		// message in the preferences.
		app.bookService.modifyPage(3, book.getId());
		PdfMainAct reader = Robolectric.buildActivity(PdfMainAct.class, openIntent(book, 1)).setup().get();
		next(reader, ShelfActivity.class);
		assertEquals("不支持的PDF文件", app.getSharedPreferences("E-Reader", Context.MODE_PRIVATE).getString("Exceptionmessage", null));
	}
}
