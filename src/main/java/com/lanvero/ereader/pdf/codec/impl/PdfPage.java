package com.lanvero.ereader.pdf.codec.impl;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.lanvero.ereader.pdf.codec.interfaces.PdfCodecPage;

/**
 * One page of a PdfDocument, rendered by the native renderer. Pages load synchronously.
 */
public class PdfPage implements PdfCodecPage {
	private long pageHandle;
	private final int width;
	private final int height;

	private PdfPage(long pageHandle, int width, int height) {
		this.pageHandle = pageHandle;
		this.width = width;
		this.height = height;
	}

	static PdfPage createPage(long docHandle, int pageIndex) {
		long handle = open(docHandle, pageIndex);
		if (handle == 0) {
			throw new RuntimeException("error loading page");
		}
		float[] size = new float[2];
		getSize(handle, size);
		return new PdfPage(handle, Math.round(size[0]), Math.round(size[1]));
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isDecoding() {
		return false;
	}

	public void waitForDecode() {
	}

	/**
	 * Renders the part pageSliceRect (fractions of the page) of the page scaled to
	 * pageWidth x pageHeight; the bitmap has the slice's size.
	 */
	public synchronized Bitmap renderBitmap(int pageWidth, int pageHeight, RectF pageSliceRect) {
		int left = Math.round(pageSliceRect.left * pageWidth);
		int top = Math.round(pageSliceRect.top * pageHeight);
		int w = Math.max(1, Math.round(pageSliceRect.right * pageWidth) - left);
		int h = Math.max(1, Math.round(pageSliceRect.bottom * pageHeight) - top);
		int[] pixels = new int[w * h];
		render(pageHandle, pageWidth, pageHeight, left, top, w, h, pixels);
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	synchronized void recycle() {
		if (pageHandle != 0) {
			free(pageHandle);
			pageHandle = 0;
		}
	}

	private static native long open(long docHandle, int pageIndex);

	private static native void getSize(long pageHandle, float[] size);

	/** Fills pixels (ARGB, w x h) with the part at left,top of the page drawn at pageWidth x pageHeight. */
	private static native void render(long pageHandle, int pageWidth, int pageHeight,
			int left, int top, int w, int h, int[] pixels);

	private static native void free(long pageHandle);
}
