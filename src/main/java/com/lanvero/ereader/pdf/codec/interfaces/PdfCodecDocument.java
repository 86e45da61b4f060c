/*
 * Gives a document's page count and access to its pages by index.
 */
package com.lanvero.ereader.pdf.codec.interfaces;

public interface PdfCodecDocument {
	public int getPageCount();

	public PdfCodecPage getPage(int n);
}
