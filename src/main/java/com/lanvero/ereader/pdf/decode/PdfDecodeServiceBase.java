/*
 * Opens a document through the codec context and queues every render, and the final recycle, on
 * one single-thread executor, so they run in the order they were submitted. setContentResolver
 * must come before open, which resolves the uri with it, and setContainerView before decodePage,
 * which reads the view's size.
 */
package com.lanvero.ereader.pdf.decode;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.lanvero.ereader.pdf.codec.interfaces.PdfCodecContext;
import com.lanvero.ereader.pdf.codec.interfaces.PdfCodecDocument;
import com.lanvero.ereader.pdf.codec.interfaces.PdfCodecPage;
import com.lanvero.ereader.pdf.codec.impl.PdfDocument;
import com.lanvero.ereader.pdf.utils.PdfFilePathUri;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Renders pages on one decoding thread, so the codec is never used by two threads at once.
 * At zoom 1.0 a page fits into the container view.
 */
public class PdfDecodeServiceBase implements PdfDecodeService {
	private static final String TAG = "PdfDecodeService";
	private final PdfCodecContext codecContext;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private ContentResolver contentResolver;
	private View containerView;
	private PdfCodecDocument document;

	public PdfDecodeServiceBase(PdfCodecContext codecContext) {
		this.codecContext = codecContext;
	}

	public void setContentResolver(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
		codecContext.setContentResolver(contentResolver);
	}

	public void setContainerView(View containerView) {
		this.containerView = containerView;
	}

	public void open(Uri fileUri) {
		document = codecContext.openDocument(PdfFilePathUri.retrieve(
				contentResolver, fileUri));
	}

	public int getPageCount() {
		return document.getPageCount();
	}

	public int getPageWidth(int pageIndex) {
		return document.getPage(pageIndex).getWidth();
	}

	public int getPageHeight(int pageIndex) {
		return document.getPage(pageIndex).getHeight();
	}

	public void decodePage(final int pageIndex, final float zoom,
			final RectF pageSlice, final DecodeCallback callback) {
		// The size is read on the calling thread when the render is queued, not when it runs.
		final int viewWidth = containerView.getWidth();
		final int viewHeight = containerView.getHeight();
		executor.submit(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					PdfCodecPage page = document.getPage(pageIndex);
					page.waitForDecode();
					// Fits the whole page in the view, then applies zoom. A 600 x 800 page in a
					// 1200 x 1000 view gives min(2.0, 1.25) = 1.25, and zoom 2 makes 2.5, a 1500 x
					// 2000 render from which pageSlice is cut.
					float scale = Math.min((float) viewWidth / page.getWidth(),
							(float) viewHeight / page.getHeight()) * zoom;
					bitmap = page.renderBitmap(Math.round(page.getWidth() * scale),
							Math.round(page.getHeight() * scale), pageSlice);
				} catch (RuntimeException e) {
					// A failed render is logged rather than thrown, so the callback still runs,
					// with a null bitmap.
					Log.e(TAG, "decoding page " + pageIndex + " failed", e);
				}
				callback.decodeComplete(bitmap);
			}
		});
	}

	public void recycle() {
		// Runs after the renders already queued, on the decoding thread.
		executor.submit(new Runnable() {
			public void run() {
				if (document instanceof PdfDocument) {
					((PdfDocument) document).recycle();
				}
			}
		});
		// Tasks already queued, the recycle included, still run; any decodePage submitted after
		// this is rejected by the executor.
		executor.shutdown();
	}
}
