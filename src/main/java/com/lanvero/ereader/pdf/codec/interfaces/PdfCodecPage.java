/*
 * A page's size, its decode state with a blocking wait, and rendering of a rectangular slice into
 * a bitmap.
 */
package com.lanvero.ereader.pdf.codec.interfaces;

import android.graphics.Bitmap;
import android.graphics.RectF;

public interface PdfCodecPage {
    public int getWidth();

    public int getHeight();

    public boolean isDecoding();

    public void waitForDecode();

    public Bitmap renderBitmap(int pageWidth, int pageHeight, RectF pageSliceRect);
}
