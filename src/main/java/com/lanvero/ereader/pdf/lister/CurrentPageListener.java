/*
 * Receives the new page index whenever CurrentPageModel's index changes.
 */
package com.lanvero.ereader.pdf.lister;

public interface CurrentPageListener {
	void currentPageChanged(int pageIndex);
}
