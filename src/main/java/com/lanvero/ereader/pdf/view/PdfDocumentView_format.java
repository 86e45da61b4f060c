/*
 * Turns the decode service's page renders into a drawn page, and links the reader's toolbar, seek
 * bar and popups to page, zoom, brightness and bookmark actions. showDocument records the page and
 * calls decodePage, which asks the decode service for the visible slice of the page. The callback
 * is posted back to the UI thread, where only the newest request replaces pageBitmap and
 * pageBitmapSlice, and onDraw maps that slice onto the page's current rectangle. Zoom edits redraw
 * at once through zoomChanged and render again through commitZoom. isInitialized gates rendering,
 * and onSizeChanged starts the first render once the view has a size. setDecodeService has to come
 * before any of this, since the service is used without null checks.
 */
package com.lanvero.ereader.pdf.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvero.ereader.R;
import com.lanvero.ereader.ShelfActivity;
import com.lanvero.ereader.db.service.BookmarkService;
import com.lanvero.ereader.model.Bookmark;
import com.lanvero.ereader.pdf.activity.BaseViewerActivity;
import com.lanvero.ereader.pdf.activity.PdfBookmarkAct;
import com.lanvero.ereader.pdf.activity.PdfCatalogViewAct;
import com.lanvero.ereader.pdf.activity.PdfIntroductionAct;
import com.lanvero.ereader.pdf.decode.PdfDecodeService;
import com.lanvero.ereader.pdf.lister.ZoomListener;
import com.lanvero.ereader.pdf.model.CurrentPageModel;
import com.lanvero.ereader.pdf.model.DecodingProgressModel;
import com.lanvero.ereader.pdf.model.ZoomModel;
import com.lanvero.ereader.utils.AnimationEffectUtils;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.DataSaveAndRead;
import com.lanvero.ereader.utils.TimeHelper;

import java.io.File;

/**
 * Shows one page of the document, fitted into the view at zoom 1.0 and centred, with the
 * reader's toolbars (titleView). Pages are rendered by the decode service off the UI thread.
 * Touches go on to the activity, whose tap zones turn the pages; a long press or Menu shows the
 * toolbars.
 */
public class PdfDocumentView_format extends View implements ZoomListener,
		View.OnClickListener {
	/**
	 * Each zoom button press moves the zoom by this much; 0.25 and the limits are exact in binary
	 * floats, so repeated steps land exactly on 0.5 and 3.0.
	 */
	private static final float ZOOM_STEP = 0.25f;
	private static final float MIN_ZOOM = 0.5f;
	private static final float MAX_ZOOM = 3.0f;

	/**
	 * True while the toolbars are hidden; toggleTools flips it, and the long press only acts when
	 * it is true.
	 */
	public boolean toolRelativeLayoutisInVisible = true;
	public View toolRelativeLayout;
	public View progressRelativeLayout;
	public PopupWindow zoomPopupWindow;
	public PopupWindow readDisplayPopupwindow;
	public PopupWindow seekBarPopupWindow;
	public SeekBar readSeekBar;
	/** The page shown, 0-based. */
	public int pageIndex;
	/** False until the shown page has been sent for rendering at the view's size. */
	public boolean isInitialized;
	/** True when the bitmap on screen is no longer the page to show. */
	public boolean refreshFlag;

	private final Activity activity;
	private final ZoomModel zoomModel;
	private final DecodingProgressModel progressModel;
	private final CurrentPageModel currentPageModel;
	private final Window window;
	private final GestureDetector gestureDetector;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private PdfDecodeService decodeService;
	private String bookfilename;
	private String bookUri;
	private Integer bookid;

	/**
	 * The last rendered bitmap; it stays on screen while a newer render is pending, unless
	 * refreshFlag made showDocument drop it.
	 */
	private Bitmap pageBitmap;
	/**
	 * The part of the page the bitmap covers, as fractions 0..1 of the page's width and height, so
	 * onDraw can place it at any zoom.
	 */
	private RectF pageBitmapSlice;
	/**
	 * Id of the newest decode request; callbacks carrying an older id are dropped.
	 */
	private int decodeRequest;

	private PopupWindow bookmarkPopupWindow;
	private TextView readDisplayText;
	private TextView bookname;
	private TextView page;
	private TextView lastRead;
	private Button brightnessButton;
	private Button zoomButton;
	private Button bookmarkButton;
	/**
	 * True only while the user drags the page seek bar, so the page popup is not shown when the
	 * progress is set in code.
	 */
	private boolean seekBarTracking;

	public PdfDocumentView_format(Context context, Activity activity,
			ZoomModel zoomModel, DecodingProgressModel progressModel,
			CurrentPageModel currentPageModel, View titleView, Window window) {
		super(context);
		this.activity = activity;
		this.zoomModel = zoomModel;
		this.progressModel = progressModel;
		this.currentPageModel = currentPageModel;
		this.window = window;
		// Focus in touch mode lets onKeyDown receive the Menu key; onAttachedToWindow then
		// requests that focus.
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The detector only handles long press, and it only shows the toolbars; hiding them is
		// left to Menu.
		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public void onLongPress(MotionEvent e) {
						if (toolRelativeLayoutisInVisible)
							toggleTools();
					}
				});
		initTools(titleView);
		initPopups();
	}

	private void initTools(View titleView) {
		toolRelativeLayout = titleView.findViewById(R.id.tools);
		progressRelativeLayout = titleView.findViewById(R.id.progressTools);
		bookname = (TextView) titleView.findViewById(R.id.tool_read_bookname);
		page = (TextView) titleView.findViewById(R.id.currentOrTotalPage);
		lastRead = (TextView) titleView.findViewById(R.id.lastRead);
		brightnessButton = (Button) titleView.findViewById(R.id.brightness);
		zoomButton = (Button) titleView.findViewById(R.id.zoom);
		bookmarkButton = (Button) titleView.findViewById(R.id.bookmark);
		// Every one of these buttons reports to onClick, which tells them apart by id.
		int[] buttons = { R.id.bookshelf, R.id.brightness, R.id.zoom,
				R.id.bookmark, R.id.book_synopsis, R.id.book_catalog,
				R.id.book_bookmark };
		for (int id : buttons) {
			titleView.findViewById(id).setOnClickListener(this);
		}
		readSeekBar = (SeekBar) titleView.findViewById(R.id.readProgress);
		// The seek bar's progress is the 0-based page index, since toggleTools sets its max to the
		// page count minus one.
		readSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				showPageText(progress);
				// Example: dragging to progress 9 shows the book name and "page10" in the popup
				// above the progress bar.
				if (seekBarTracking) {
					readDisplayText.setText(bookfilename + "\n" + "page" + (progress + 1));
					if (!readDisplayPopupwindow.isShowing())
						readDisplayPopupwindow.showAtLocation(readSeekBar,
								Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
								progressRelativeLayout.getHeight());
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				seekBarTracking = true;
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBarTracking = false;
				readDisplayPopupwindow.dismiss();
				// A release on the page already shown does nothing; otherwise refreshFlag makes
				// showDocument clear the old page's bitmap so it is not drawn in place of the new
				// one.
				if (seekBar.getProgress() != pageIndex) {
					isInitialized = false;
					refreshFlag = true;
					showDocument(seekBar.getProgress());
				}
			}
		});
	}

	/**
	 * Builds the zoom, bookmark, page display and brightness popups once; togglePopup and
	 * dismissPopups only show or hide them.
	 */
	private void initPopups() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View zoomView = inflater.inflate(R.layout.zoom, null);
		zoomView.findViewById(R.id.smallButton).setOnClickListener(this);
		zoomView.findViewById(R.id.larghButton).setOnClickListener(this);
		zoomPopupWindow = new PopupWindow(zoomView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		View bookmarkView = inflater.inflate(R.layout.bookmark, null);
		bookmarkView.findViewById(R.id.addBookmark).setOnClickListener(this);
		bookmarkView.findViewById(R.id.cancel).setOnClickListener(this);
		bookmarkPopupWindow = new PopupWindow(bookmarkView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		View displayView = inflater.inflate(R.layout.read_display, null);
		readDisplayText = (TextView) displayView.findViewById(R.id.read_display_text);
		readDisplayPopupwindow = new PopupWindow(displayView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// 亮度: slider 0..10, screen brightness 0.1..1.0, kept on release
		View brightnessView = inflater.inflate(R.layout.brightness, null);
		SeekBar brightSeekBar = (SeekBar) brightnessView.findViewById(R.id.brightSeekBar);
		final WindowManager.LayoutParams attributes = window.getAttributes();
		final DataSaveAndRead data = new DataSaveAndRead(getContext());
		// Without a saved value the slider starts at 5, which gives a screen brightness of 0.5.
		int brightness = data.readData("E-Reader", "brightness", 5);
		brightSeekBar.setProgress(brightness);
		// Applied here at once so the saved brightness holds from the moment the reader opens, not
		// only after the slider moves.
		attributes.screenBrightness = Math.max(brightness, 1) / 10.0f;
		window.setAttributes(attributes);
		brightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				attributes.screenBrightness = Math.max(progress, 1) / 10.0f;
				window.setAttributes(attributes);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Saved only on release, so a drag writes the preference once.
			public void onStopTrackingTouch(SeekBar seekBar) {
				data.saveData("E-Reader", "brightness", seekBar.getProgress());
			}
		});
		seekBarPopupWindow = new PopupWindow(brightnessView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	public void setDecodeService(PdfDecodeService decodeService) {
		this.decodeService = decodeService;
	}

	public void setBookfilename(String bookfilename) {
		this.bookfilename = bookfilename;
		bookname.setText(bookfilename);
	}

	public void setBookUri(String bookUri) {
		this.bookUri = bookUri;
	}

	public void setBookid(Integer bookid) {
		this.bookid = bookid;
	}

	public int getCurrentPage() {
		return pageIndex;
	}

	/**
	 * Shows page index (0-based). The page is loaded here, on the caller's thread, so a page that
	 * can't be loaded throws RuntimeException("error loading page") to the caller; it is drawn
	 * once the decoding thread has rendered it.
	 */
	public void showDocument(int index) {
		// Loading the page comes before pageIndex changes, so a page that fails to load leaves the
		// shown page and the page model as they were.
		decodeService.getPageWidth(index);
		pageIndex = index;
		currentPageModel.setCurrentPageIndex(index);
		// Without the flag, the old bitmap stays up and is stretched to the new page's rectangle
		// until the new render arrives.
		if (refreshFlag) {
			pageBitmap = null;
			refreshFlag = false;
		}
		// Cleared so decodePage sends a request even if one was already made for the earlier page.
		isInitialized = false;
		decodePage();
		invalidate();
	}

	/** Where the page lies in the view at the current zoom. */
	private RectF getPageRect() {
		float pageWidth = decodeService.getPageWidth(pageIndex);
		float pageHeight = decodeService.getPageHeight(pageIndex);
		// Example: a 1000x1000 view and a 500x1000 page give scale min(2, 1) = 1 at zoom 1, a rect
		// from (250, 0) to (750, 1000); at zoom 2 the scale is 2 and the rect runs from (0, -500)
		// to (1000, 1500).
		float scale = Math.min(getWidth() / pageWidth, getHeight() / pageHeight)
				* zoomModel.getZoom();
		float left = (getWidth() - pageWidth * scale) / 2;
		float top = (getHeight() - pageHeight * scale) / 2;
		return new RectF(left, top, left + pageWidth * scale, top + pageHeight * scale);
	}

	/** Asks for the visible part of the page; results of older requests are dropped. */
	private void decodePage() {
		// With no size yet, getPageRect would divide by zero widths; onSizeChanged calls back here
		// once the view is laid out.
		if (isInitialized || getWidth() == 0 || getHeight() == 0)
			return;
		isInitialized = true;
		RectF rect = getPageRect();
		// The slice is the part of the page rect inside the view. Example: the zoom 2 rect from
		// (0, -500) to (1000, 1500) in a 1000x1000 view gives left 0, top 500/2000 = 0.25, right
		// 1000/1000 = 1, bottom 1500/2000 = 0.75.
		final RectF slice = new RectF(Math.max(0, -rect.left) / rect.width(),
				Math.max(0, -rect.top) / rect.height(),
				Math.min(rect.width(), getWidth() - rect.left) / rect.width(),
				Math.min(rect.height(), getHeight() - rect.top) / rect.height());
		// Each request takes a new id; the callback keeps its own copy in request to compare
		// against the newest.
		final int request = ++decodeRequest;
		progressModel.increase();
		decodeService.decodePage(pageIndex, zoomModel.getZoom(), slice,
				new PdfDecodeService.DecodeCallback() {
					public void decodeComplete(final Bitmap bitmap) {
						// The callback can come on the decoding thread, so the bitmap is handed
						// over on the UI thread, where the fields and views may be changed.
						post(new Runnable() {
							public void run() {
								progressModel.decrease();
								// The progress count is lowered for every request, stale or not,
								// so increase and decrease stay paired; a null or stale bitmap
								// leaves the current one on screen.
								if (request != decodeRequest || bitmap == null)
									return;
								pageBitmap = bitmap;
								pageBitmapSlice = slice;
								invalidate();
								if (BaseViewerActivity.pd != null
										&& BaseViewerActivity.pd.isShowing())
									BaseViewerActivity.pd.dismiss();
							}
						});
					}
				});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size changes the page rect and slice, so the page is rendered again for it.
		isInitialized = false;
		decodePage();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pageBitmap == null)
			return;
		// An older bitmap (other zoom) is stretched to where its slice lies now.
		RectF rect = getPageRect();
		// Example: slice (0, 0.25, 1, 0.75) on the rect from (0, -500) to (1000, 1500) gives dst
		// (0, 0, 1000, 1000), the whole view.
		RectF dst = new RectF(rect.left + pageBitmapSlice.left * rect.width(),
				rect.top + pageBitmapSlice.top * rect.height(),
				rect.left + pageBitmapSlice.right * rect.width(),
				rect.top + pageBitmapSlice.bottom * rect.height());
		canvas.drawBitmap(pageBitmap, null, dst, paint);
	}

	/**
	 * Only redraws: onDraw stretches the existing bitmap to the new zoom, and the sharp render
	 * waits for commitZoom.
	 */
	public void zoomChanged(float newZoom, float oldZoom) {
		invalidate();
	}

	public void commitZoom() {
		isInitialized = false;
		decodePage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event goes both to the long press detector and to the activity.
		gestureDetector.onTouchEvent(event);
		// The activity's tap zones turn the pages.
		activity.onTouchEvent(event);
		// Claiming the event keeps the rest of the gesture coming here, which the detector needs
		// to see a long press.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		requestFocus();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The decode service is released when the view leaves the window.
		decodeService.recycle();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggleTools();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showPageText(int index) {
		int total = decodeService.getPageCount();
		// Example: index 9 in a 120-page book shows "10 / 120" and 110 pages left.
		page.setText((index + 1) + " / " + total + "当前书还剩"
				+ (total - (index + 1)) + "页");
	}

	private void toggleTools() {
		AnimationEffectUtils anim = AnimationEffectUtils.getAnim();
		if (toolRelativeLayoutisInVisible) {
			// The max is set before the progress, so the current page fits in the range;
			// setProgress also runs onProgressChanged, which fills the page text.
			readSeekBar.setMax(decodeService.getPageCount() - 1);
			readSeekBar.setProgress(pageIndex);
			showPageText(pageIndex);
			// Shows the page that was open when the toolbars appeared, 1-based.
			lastRead.setText(pageIndex + 1 + "");
			anim.translation(toolRelativeLayout, 0, 0, -toolRelativeLayout.getHeight(), 0, 200, true);
			anim.translation(progressRelativeLayout, 0, 0, progressRelativeLayout.getHeight(), 0, 200, true);
			toolRelativeLayoutisInVisible = false;
		} else {
			anim.translation(toolRelativeLayout, 0, 0, 0, -toolRelativeLayout.getHeight(), 200, false);
			anim.translation(progressRelativeLayout, 0, 0, 0, progressRelativeLayout.getHeight(), 200, false);
			toolRelativeLayoutisInVisible = true;
			dismissPopups();
		}
	}

	private void dismissPopups() {
		zoomPopupWindow.dismiss();
		bookmarkPopupWindow.dismiss();
		seekBarPopupWindow.dismiss();
		readDisplayPopupwindow.dismiss();
	}

	private void togglePopup(PopupWindow popup, View anchor) {
		// Read before dismissPopups closes everything, so pressing the button of an open popup
		// closes it, while any other press leaves only the chosen popup open.
		boolean showing = popup.isShowing();
		dismissPopups();
		if (!showing)
			popup.showAsDropDown(anchor);
	}

	/** Starts the introduction, catalogue or bookmark screen of the book on this page. */
	private void startScreen(Class<?> screen) {
		Intent intent = new Intent(activity, screen);
		intent.putExtra("totalPage", decodeService.getPageCount());
		intent.putExtra("currentPage", pageIndex);
		intent.putExtra("bookuri", bookUri);
		intent.putExtra("open", BaseViewerActivity.open);
		// The target screen gets the page count, the 0-based current page, the book's uri and
		// BaseViewerActivity.open; the viewer then finishes.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	private void addBookmark() {
		BookmarkService service = new BookmarkService(getContext());
		// One bookmark per page: a second one on the same page only shows a toast.
		for (Bookmark mark : service.getDataByBookId(bookid)) {
			if (mark.getPage() == pageIndex) {
				Toast.makeText(getContext(), "书签已存在", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		service.save(new Bookmark(bookid, bookfilename, "", pageIndex,
				TimeHelper.getCurrentTime()));
		Toast.makeText(getContext(), "添加书签成功!", Toast.LENGTH_SHORT).show();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bookshelf:
			// Leaving for the shelf removes the temporary book file at Contants.BOOK_TEMP, if
			// there is one.
			File file = new File(Contants.BOOK_TEMP);
			if (file.exists())
				file.delete();
			activity.startActivity(new Intent(activity, ShelfActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			activity.finish();
			break;
		case R.id.brightness:
			togglePopup(seekBarPopupWindow, brightnessButton);
			break;
		case R.id.zoom:
			togglePopup(zoomPopupWindow, zoomButton);
			break;
		case R.id.smallButton:
		case R.id.larghButton:
			// Example: at zoom 0.5 the small button gives 0.25, which is under MIN_ZOOM, so a
			// toast shows and the zoom is left as it is.
			float zoom = zoomModel.getZoom()
					+ (v.getId() == R.id.smallButton ? -ZOOM_STEP : ZOOM_STEP);
			if (zoom < MIN_ZOOM || zoom > MAX_ZOOM) {
				Toast.makeText(getContext(), zoom < MIN_ZOOM ? "已经是最小了" : "已经是最大了",
						Toast.LENGTH_SHORT).show();
			} else {
				zoomModel.setZoom(zoom);
				zoomModel.commit();
			}
			break;
		case R.id.addBookmark:
			bookmarkPopupWindow.dismiss();
			addBookmark();
			break;
		case R.id.cancel:
			bookmarkPopupWindow.dismiss();
			break;
		default:
			// Bookmarks and the book's screens need the book from the shelf or the list.
			if (bookid == null)
				break;
			// Only reached with a bookid, so addBookmark, which comes from the bookmark popup
			// opened here, always has one.
			if (v.getId() == R.id.bookmark)
				togglePopup(bookmarkPopupWindow, bookmarkButton);
			else if (v.getId() == R.id.book_synopsis)
				startScreen(PdfIntroductionAct.class);
			else if (v.getId() == R.id.book_catalog)
				startScreen(PdfCatalogViewAct.class);
			else if (v.getId() == R.id.book_bookmark)
				startScreen(PdfBookmarkAct.class);
			break;
		}
	}
}
