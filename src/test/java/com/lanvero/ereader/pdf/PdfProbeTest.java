package com.lanvero.ereader.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfProbeTest {
	@Test
	public void probe() {
		Bitmap b = Bitmap.createBitmap(new int[] { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF }, 2, 2, Bitmap.Config.ARGB_8888);
		System.out.println("PROBE getPixel " + Integer.toHexString(b.getPixel(1, 0)) + " mode " + org.robolectric.annotation.GraphicsMode.class);
		Bitmap c = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(c);
		cv.drawBitmap(b, null, new android.graphics.Rect(0, 0, 10, 10), null);
		System.out.println("PROBE canvas " + Integer.toHexString(c.getPixel(1, 1)) + " " + Integer.toHexString(c.getPixel(8, 8)));
		System.out.println("PROBE shadow " + org.robolectric.Shadows.shadowOf(b).getClass());
	}
}
