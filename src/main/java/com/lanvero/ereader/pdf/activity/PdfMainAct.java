/*
 * Reader screen that gives the shared viewer base a PDF decode service built on a new PdfContext.
 */
package com.lanvero.ereader.pdf.activity;

import com.lanvero.ereader.pdf.codec.impl.PdfContext;
import com.lanvero.ereader.pdf.decode.PdfDecodeService;
import com.lanvero.ereader.pdf.decode.PdfDecodeServiceBase;

public class PdfMainAct extends BaseViewerActivity {
	@Override
	protected PdfDecodeService createDecodeService() {
		return new PdfDecodeServiceBase(new PdfContext());
	}
}
