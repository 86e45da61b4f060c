/*
 * Implements the codec context by handing document opening to PdfDocument.openDocument; the static
 * block runs PdfLibraryLoad.load() when the class is first initialized, before any constructor or
 * openDocument call.
 */
package com.lanvero.ereader.pdf.codec.impl;

import android.content.ContentResolver;

import com.lanvero.ereader.libraryload.PdfLibraryLoad;
import com.lanvero.ereader.pdf.codec.interfaces.PdfCodecContext;
import com.lanvero.ereader.pdf.codec.interfaces.PdfCodecDocument;

public class PdfContext implements PdfCodecContext {
   public PdfContext() {
       super();
    }

    @Override
    public void setContentResolver(ContentResolver res) {
    }

    @Override
    public PdfCodecDocument openDocument(String fileName) {
        return PdfDocument.openDocument(fileName, "");
    }

    static {
        PdfLibraryLoad.load();
    }
}
