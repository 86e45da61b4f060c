/*
 * Wraps a native document handle and caches its pages by index. openDocument is the only way to
 * build one, so a new object always starts with a non-zero handle. recycle frees every cached page
 * before the document itself.
 */
package com.lanvero.ereader.pdf.codec.impl;

import com.lanvero.ereader.pdf.codec.interfaces.PdfCodecDocument;
import com.lanvero.ereader.pdf.codec.interfaces.PdfCodecPage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A PDF document opened by the native renderer (libkingroutereader, loaded by PdfContext).
 */
public class PdfDocument implements PdfCodecDocument {
	private long docHandle;
	private final Map<Integer, PdfPage> pages = new HashMap<Integer, PdfPage>();

	private PdfDocument(long docHandle) {
		this.docHandle = docHandle;
	}

	public static PdfDocument openDocument(String fileName, String password) {
		long handle = open(new File(fileName).getAbsolutePath(), password);
		// A zero handle from the native open means the document could not be opened.
		if (handle == 0) {
			throw new RuntimeException("PDF file is corrupted");
		}
		return new PdfDocument(handle);
	}

	public int getPageCount() {
		return getPageCount(docHandle);
	}

	/** Pages are loaded once and kept; a page that can't be loaded throws "error loading page". */
	public synchronized PdfCodecPage getPage(int n) {
		// getPage and recycle both lock this object, so no page is created while the map is being
		// freed.
		PdfPage page = pages.get(n);
		if (page == null) {
			page = PdfPage.createPage(docHandle, n);
			pages.put(n, page);
		}
		return page;
	}

	public synchronized void recycle() {
		if (docHandle != 0) {
			for (PdfPage page : pages.values()) {
				page.recycle();
			}
			pages.clear();
			free(docHandle);
			// Zeroing the handle makes any later recycle call do nothing.
			docHandle = 0;
		}
	}

	private static native long open(String fileName, String password);

	private static native int getPageCount(long docHandle);

	private static native void free(long docHandle);
}
