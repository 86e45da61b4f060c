package com.lanvero.ereader.epub.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The EPUB reader's text view. It tells its listener its bottom after every layout and before
 * every draw, so EpubView knows how far the chapter can scroll.
 */
public class SwanTextView extends TextView {

	public interface OnTextChangedListener {
		void onPreOnDraw(int bottom);
	}

	private OnTextChangedListener mListener;

	public SwanTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTextChangedListener(OnTextChangedListener listener) {
		mListener = listener;
	}

	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mListener != null)
			mListener.onPreOnDraw(getBottom());
	}

	protected void onDraw(Canvas canvas) {
		if (mListener != null)
			mListener.onPreOnDraw(getBottom());
		super.onDraw(canvas);
	}
}
