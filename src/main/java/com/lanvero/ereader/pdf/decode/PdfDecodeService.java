package com.lanvero.ereader.pdf.decode;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;

/**
 * Opens a document and renders its pages off the UI thread.
 */
public interface PdfDecodeService {
	void setContentResolver(ContentResolver contentResolver);

	/** The view the pages are shown in; zoom 1.0 renders a page at its width. */
	void setContainerView(View containerView);

	/** Opens the document; throws RuntimeException("PDF file is corrupted") when it can't. */
	void open(Uri fileUri);

	int getPageCount();

	/** Page size in points; throws RuntimeException("error loading page") for a bad page. */
	int getPageWidth(int pageIndex);

	int getPageHeight(int pageIndex);

	/**
	 * Renders the slice (fractions of the page) of page pageIndex at zoom on the decoding thread
	 * and hands the bitmap (null when it failed) to the callback there.
	 */
	void decodePage(int pageIndex, float zoom, RectF pageSlice, DecodeCallback callback);

	void recycle();

	public interface DecodeCallback {
		void decodeComplete(Bitmap bitmap);
	}
}
