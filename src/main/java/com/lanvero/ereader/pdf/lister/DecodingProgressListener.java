/*
 * Receives the count of pages being decoded after each change.
 */
package com.lanvero.ereader.pdf.lister;

public interface DecodingProgressListener {
	void decodingProgressChanged(int currentlyDecoding);
}
