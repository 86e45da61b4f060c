package com.lanvero.ereader.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Bitmap helpers for book covers and their download strips.
 */
public class BitmapUtils {

	/** src scaled to w x h. */
	public static Bitmap scale(Bitmap src, int w, int h) {
		return Bitmap.createScaledBitmap(src, w, h, true);
	}

	/**
	 * The strip background with the fill drawn over its first percent of width (percent is
	 * clamped to 0..100).
	 */
	public static Bitmap addProgress(Bitmap background, Bitmap fill, int percent) {
		percent = Math.max(0, Math.min(100, percent));
		int w = background.getWidth();
		int h = background.getHeight();
		Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		canvas.clipRect(0, 0, w * percent / 100, h);
		canvas.drawBitmap(scale(fill, w, h), 0, 0, null);
		return result;
	}

	/** A copy of base with overlay drawn at (left, top). */
	public static Bitmap addBitmap(Bitmap base, Bitmap overlay, float left, float top) {
		Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
		new Canvas(result).drawBitmap(overlay, left, top, null);
		return result;
	}
}
