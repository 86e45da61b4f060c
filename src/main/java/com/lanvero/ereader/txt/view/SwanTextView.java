package com.lanvero.ereader.txt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TXT reader's page text. It tells its listener its bottom after every layout and before
 * every draw, so the reader knows how far the page can scroll once new text or a new size is in.
 */
public class SwanTextView extends TextView {

	public interface OnPreDrawListener {
		void onPreDraw(int bottom);
	}

	private OnPreDrawListener mListener;

	public SwanTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPreDrawListener(OnPreDrawListener listener) {
		mListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mListener != null) {
			mListener.onPreDraw(getBottom());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mListener != null) {
			mListener.onPreDraw(getBottom());
		}
		super.onDraw(canvas);
	}
}
