/*
 * Opens a PdfCodecDocument from a file name and accepts a content resolver.
 */
package com.lanvero.ereader.pdf.codec.interfaces;

import android.content.ContentResolver;

public interface PdfCodecContext {
	public void setContentResolver(ContentResolver res);

	public PdfCodecDocument openDocument(String fileName);
}
