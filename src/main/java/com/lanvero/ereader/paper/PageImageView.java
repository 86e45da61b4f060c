/*
 * Draws the page bitmap scaled to the view's width inside offsetX/offsetY insets, and turns
 * touches into messages on the hosting PaperActivity's handler. Swipes send -1 or 1 to change the
 * page. A tap inside an article rectangle sends message 2 with that article's index. The
 * constructor casts its context, so only a PaperActivity can inflate this view.
 */
package com.lanvero.ereader.paper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.List;

public class PageImageView extends ImageView {

	private Bitmap paperBitmap;
	private List<RectF> dst_rectFs;

	private float X = 0;
	private float Y = 0;
	private float finger_offset = 60;
	private RectF dstRectF;
	private RectF clickRect;
	private boolean draw_flag = false;
	private int offsetX = 10;
	private int offsetY = 10;

	private PaperActivity activity;

	public PageImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (PaperActivity) context;

		dstRectF = new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (paperBitmap == null) {
			return;
		}

		int width = getWidth() - 2 * offsetX;

		// One scale factor for both axes keeps the aspect ratio: a 1000-pixel-wide bitmap in a
		// 520-pixel view (500 after insets) gives 0.5, so a height of 1400 is drawn 700 tall.
		float dx = (float) width / (float) paperBitmap.getWidth();

		dstRectF.left = offsetX;
		dstRectF.top = offsetY;
		dstRectF.right = offsetX + width;
		dstRectF.bottom = offsetY + paperBitmap.getHeight() * dx;
		canvas.drawBitmap(paperBitmap, null, dstRectF, null);
	}

	public RectF convertRect(RectF scr) {
		RectF rect = new RectF();
		rect.left = scr.left + offsetX;
		rect.top = scr.top + offsetY;
		rect.right = scr.right + offsetX;
		rect.bottom = scr.bottom + offsetY;
		return rect;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			X = x;
			Y = y;
			break;
		}

		case MotionEvent.ACTION_UP:
			if ((x - X > finger_offset) || (Y - y > finger_offset)) {
				activity.mHandler.sendEmptyMessage(-1);
				return false;
			} else if ((X - x > finger_offset) || (y - Y > finger_offset)) {
				activity.mHandler.sendEmptyMessage(1);
				return false;
			} else {
				// Article rectangles are scaled to the last drawn size, and the tap is shifted
				// back by the insets to match them; the first rectangle containing it wins.
				int height = (int) (dstRectF.bottom - dstRectF.top);
				int width = (int) (dstRectF.right - dstRectF.left);
				dst_rectFs = activity.getImgRectFs(width, height);
				for (int i = 0; i < dst_rectFs.size(); i++) {
					if (dst_rectFs.get(i).contains(x - offsetX, y - offsetY)) {
						clickRect = dst_rectFs.get(i);
						invalidate();
						Message msg = activity.mHandler.obtainMessage(2);
						msg.arg1 = i;
						activity.mHandler.sendMessage(msg);
						return false;
					}
				}

			}
			break;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		paperBitmap = bm;
	}
}
