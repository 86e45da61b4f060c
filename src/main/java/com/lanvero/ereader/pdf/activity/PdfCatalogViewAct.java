/*
 * Full-screen reader screen that shows a book's table of contents, taken from the Book stored in
 * the application session, with slide-in overlay controls. One gesture detector, fed both by the
 * scroll view's touch listener and by the activity's own touch events, shows the toolbar and
 * progress bar on long press, hides them on the next touch-down, and sends taps in the left or
 * right quarter of the screen to the introduction or bookmark screens. Dragging the progress seek
 * bar previews a page in a popup, and releasing it reopens PdfMainAct at that page. Page counts,
 * the book path and the open code arrive as intent extras and are forwarded to each sibling screen
 * this one starts.
 */
package com.lanvero.ereader.pdf.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lanvero.ereader.BooksListActivity;
import com.lanvero.ereader.EreaderApp;
import com.lanvero.ereader.R;
import com.lanvero.ereader.ShelfActivity;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.utils.AnimationEffectUtils;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.DataSaveAndRead;

import java.io.File;

/**
 * PDF目录界面
 */

public class PdfCatalogViewAct extends Activity implements View.OnClickListener {

	/** 书籍简介.*/
	private TextView bookIntroduction = null;

	/** 工具栏.*/
	private TableLayout toolRelativeLayout = null;

	/** 进度栏.*/
	private LinearLayout progressRelativeLayout = null;

	/** 最后阅读的页码.*/
	private TextView lastRead = null;

	/** 页码.*/
	private TextView page = null;

	/** 简介的按钮.*/
	private Button book_synopsis = null;

	/** 目录的按钮.*/
	private Button book_catalog = null;

	/** 书签的按钮.*/
	private Button book_bookmark = null;

	/** 亮度的按钮.*/
	private Button brightnessButton = null;

	/** 返回书架的按钮.*/
	private Button bookshelf = null;

	/** 目录变量.*/
	private TextView catalogText = null;

	/** 目录滚动条.*/
	private ScrollView catScrollView = null;

	/** 亮度调节的PopupWindow.*/
	private PopupWindow seekBarPopupWindow;

	/**  背光 .*/
	private Window window = null;

	/** 调节滚动条到指定页面的PopupWindow.*/
	private PopupWindow readDisplayPopupwindow = null;

	/** 调节滚动条到指定页面的Text.*/
	private TextView readDisplayText = null;

	/** 调节滚动条到指定页面的ProgressBar.*/
	public SeekBar readSeekBar = null;

	/**
	 * Screen size in pixels, filled in onCreate; onDown uses it to split the screen into
	 * quarter-width tap zones.
	 */
	private DisplayMetrics dm = null;

	/**
	 * True while the toolbar and progress bar are hidden, which is how initWidget leaves them;
	 * every show or hide animation flips it, so it decides the direction of the next toggle.
	 */
	private boolean toolRelativeLayoutisInVisible = true;

	/**
	 * Set when the user starts dragging the read seek bar; until then onProgressChanged does not
	 * open the preview popup, so the setProgress calls made when the bars are shown stay silent.
	 */
	private boolean progressFlga = false;

	private String catalog;

	private GestureDetector mGestureDetector;

	/**
	 * Read from the application session under the key "book" in onCreate; its list text becomes
	 * the catalog and its name labels the page preview.
	 */
	private Book book;

	/**
	 * Code for the screen that opened the reader, compared with Contants.BOOKSHELF_OPEN and
	 * Contants.BOOKLIST_OPEN when Back is pressed, and passed on unchanged to every screen started
	 * from here.
	 */
	private int open;

	private int brightness;

	/**
	 * Zero-based page index; every label shows it plus one.
	 */
	private int currentPage;

	/**
	 * Zero-based page chosen on the seek bar; it is sent to the reader as tempPage + 1.
	 */
	private int tempPage;

	/**
	 * Page count; the seek bar runs from 0 to totalPage - 1.
	 */
	private int totalPage;

	/**
	 * File path of the book, turned into a file URI when the main reader is reopened.
	 */
	private String bookUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,

		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.pdf_display_read_catalog_view);
		// setBrightNess, called from initWidget, changes this window's attributes, so the window
		// must be cached before initWidget runs.
		window = this.getWindow();
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		initWidget();

		// Without extras the page counts stay 0 and bookUri stays null.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			totalPage = bundle.getInt("totalPage");
			currentPage = bundle.getInt("currentPage");
			bookUri = bundle.getString("bookuri");
			open = bundle.getInt("open");
		}

		if (book == null) {
			EreaderApp app = (EreaderApp) getApplication();
			book = (Book) app.session.get("book");
		}

		if (book.getList() == null) {
			catalogText.setText("暂无目录信息");
		} else {
			// The stored catalog keeps line breaks as literal backslash-n and backslash-r
			// sequences; these two replacements turn them into real newline and carriage-return
			// characters.
			String introduction = book.getList().replace("\\n", "\n");
			introduction = introduction.replace("\\r", "\r");
			catalogText.setText(introduction);
		}
	}

	/**
	 * 初始化控件.
	 */

	private void initWidget() {
		toolRelativeLayout = (TableLayout) findViewById(R.id.tools);
		// Both bars start hidden, matching the initial true value of
		// toolRelativeLayoutisInVisible.
		toolRelativeLayout.setVisibility(View.GONE);

		progressRelativeLayout = (LinearLayout) findViewById(R.id.progressTools);
		progressRelativeLayout.setVisibility(View.GONE);

		lastRead = (TextView) findViewById(R.id.lastRead);
		page = (TextView) findViewById(R.id.currentOrTotalPage);

		book_synopsis = (Button) findViewById(R.id.book_synopsis);
		book_synopsis.setOnClickListener(this);

		book_catalog = (Button) findViewById(R.id.book_catalog);
		book_catalog.setOnClickListener(this);

		book_bookmark = (Button) findViewById(R.id.book_bookmark);
		book_bookmark.setOnClickListener(this);

		brightnessButton = (Button) findViewById(R.id.brightness);
		brightnessButton.setOnClickListener(this);

		bookshelf = (Button) findViewById(R.id.bookshelf);
		bookshelf.setOnClickListener(this);

		catalogText = (TextView) findViewById(R.id.read_catalog);
		catScrollView = (ScrollView) findViewById(R.id.pdf_catalog_scroll);

		// The scroll view takes its own touches, so they would never reach onTouchEvent; this
		// listener forwards them to the gesture detector and returns false so scrolling still
		// works. Any touch on the catalog also closes the brightness popup.
		catScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (seekBarPopupWindow.isShowing()) {
					seekBarPopupWindow.dismiss();
				}
				mGestureDetector.onTouchEvent(event);
				return false;
			}
		});

		// These calls create seekBarPopupWindow, mGestureDetector and readDisplayPopupwindow,
		// which the listeners set up above and below use once touches arrive.
		initSeekbar();
		setBrightNess();
		titleBarMove();
		setReadDisplay();

	}

	private void initSeekbar() {
		readSeekBar = (SeekBar) findViewById(R.id.readProgress);
		readSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// On release the main reader is restarted at the chosen page in one-based
						// form, so progress 41 opens page 42; CLEAR_TOP reuses an existing
						// PdfMainAct already in the back stack.
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.fromFile(new File(bookUri)));

						intent.setClass(PdfCatalogViewAct.this, PdfMainAct.class);
						intent.putExtra("readPage", tempPage + 1);
						intent.putExtra("open", open);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						if (readDisplayPopupwindow.isShowing())
							readDisplayPopupwindow.dismiss();
						finish();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						progressFlga = true;
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// This also runs for programmatic setProgress calls, not just drags.
						tempPage = progress;
						System.out.println("页数:" + progress);

						// The first callback after a drag starts shows the popup, placed above the
						// progress bar by that bar's height; later callbacks only update its text.
						if (!readDisplayPopupwindow.isShowing()
								&& progressFlga) {

							readDisplayText.setText(book.getName() + "\n"
									+ "page" + (tempPage + 1));
							readDisplayPopupwindow.showAtLocation(readSeekBar,
									Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, progressRelativeLayout
											.getHeight());

						} else if (readDisplayPopupwindow.isShowing()) {
							readDisplayText.setText(book.getName() + "\n"
									+ "page" + (tempPage + 1));
						}
						
						// For example, tempPage 9 with totalPage 120 shows "10 / 120" and 110
						// pages left.
						page.setText((tempPage + 1) + " / " + totalPage
								+ "当前书还剩" + (totalPage - (tempPage + 1)) + "页");
					}
				});
	}

	public void titleBarMove() {

		class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

			@Override
			public void onLongPress(MotionEvent e) {
				super.onLongPress(e);

				// The labels and seek bar range are refreshed each time the bars are shown, since
				// onCreate never sets them.
				lastRead.setText(String.valueOf((currentPage + 1)));
				page.setText((currentPage + 1) + " / " + totalPage + "当前书还剩"
						+ (totalPage - (currentPage + 1)) + "页");
				readSeekBar.setMax(totalPage - 1);
				readSeekBar.setProgress(currentPage);

				// A long press only shows the bars; it never hides them.
				if (toolRelativeLayoutisInVisible) {
					AnimationEffectUtils.getAnim().translation(
							toolRelativeLayout, 0, 0,
							-toolRelativeLayout.getHeight(), 0, 200, true);
					AnimationEffectUtils.getAnim().translation(
							progressRelativeLayout, 0, 0,
							progressRelativeLayout.getHeight(), 0, 200, true);
					toolRelativeLayoutisInVisible = false;
				}
			}

			@Override
			public boolean onDown(MotionEvent e) {

				// While the bars are visible, any touch-down just hides them. Because onDown fires
				// before a long press is detected, pressing in an edge zone while the bars are
				// hidden navigates away before the long press can fire.
				if (!toolRelativeLayoutisInVisible) {

					AnimationEffectUtils.getAnim().translation(
							toolRelativeLayout, 0, 0, 0,
							-toolRelativeLayout.getHeight(), 200, false);
					AnimationEffectUtils.getAnim().translation(
							progressRelativeLayout, 0, 0, 0,
							progressRelativeLayout.getHeight(), 200, false);
					toolRelativeLayoutisInVisible = true;
				} else {

					float wight = dm.widthPixels;

					float height = dm.heightPixels;

					// With a 480-pixel-wide screen, x below 120 opens the introduction and x above
					// 360 opens bookmarks, but only above the progress bar's height from the
					// bottom; taps in the middle half do nothing.
					if (e.getX() < wight / 4
							&& e.getY() < height
									- progressRelativeLayout.getHeight()) {
						Intent intent = new Intent(PdfCatalogViewAct.this, PdfIntroductionAct.class);
						intent.putExtra("totalPage", totalPage);
						intent.putExtra("currentPage", currentPage);
						intent.putExtra("bookuri", bookUri);
						intent.putExtra("open", open);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					} else if (e.getX() > wight / 4 * 3
							&& e.getY() < height
									- progressRelativeLayout.getHeight()) {
						Intent intent = new Intent(PdfCatalogViewAct.this, PdfBookmarkAct.class);
						intent.putExtra("totalPage", totalPage);
						intent.putExtra("currentPage", currentPage);
						intent.putExtra("bookuri", bookUri);
						intent.putExtra("open", open);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}

				return super.onDown(e);
			}
		}

		mGestureDetector = new GestureDetector(this, new MyGestureDetector());

	}

	private void setReadDisplay() {
		// Popup that shows the book name and the previewed page while the seek bar is dragged.
		View view = LayoutInflater.from(this).inflate(R.layout.read_display, null);
		readDisplayPopupwindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		readDisplayText = (TextView) view.findViewById(R.id.read_display_text);

	}

	private void setBrightNess() {
		View view = LayoutInflater.from(this).inflate(R.layout.brightness, null);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.brightSeekBar);

		final WindowManager.LayoutParams lp = window.getAttributes();
		DataSaveAndRead dataSaveAndRead = new DataSaveAndRead(this);
		// The saved level is read with a default of 5, which gives half brightness.
		brightness = dataSaveAndRead.readData("E-Reader",
				"brightness", 5);

		seekBar.setProgress(brightness);
		// Zero is applied as 1 so the window never gets screenBrightness 0, while the seek bar
		// still shows 0; level 5 becomes 0.5.
		brightness = brightness == 0 ? 1 : brightness;
		lp.screenBrightness = brightness / 10.0f;
		window.setAttributes(lp);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only the raw progress at release is saved, including 0.
				new DataSaveAndRead(PdfCatalogViewAct.this).saveData(
						"E-Reader", "brightness",
						brightness);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				brightness = progress;
				progress = progress == 0 ? 1 : progress;
				lp.screenBrightness = progress / 10.0f;
				window.setAttributes(lp);
			}
		});
		// This popup wraps the brightness seek bar; the brightness button toggles it, and touches
		// on the catalog or the Menu key close it.
		seekBarPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.bookshelf:
			Intent divIntent = new Intent(PdfCatalogViewAct.this, ShelfActivity.class);
			startActivity(divIntent);
			finish();
			// When returning to the shelf, the temporary book copy at Contants.BOOK_TEMP is
			// deleted; finish() only schedules closing, so this code still runs.
			File file = new File(Contants.BOOK_TEMP);
			if (file.exists()) {
				file.delete();
			}
			break;

		case R.id.brightness:
			if (!seekBarPopupWindow.isShowing()) {
				seekBarPopupWindow.showAsDropDown(brightnessButton);
			} else {
				seekBarPopupWindow.dismiss();
			}
			break;
		// The introduction and bookmark screens receive the same four extras this screen got, so
		// they can rebuild the same state; the catalog button falls to default because this screen
		// already shows the catalog.
		case R.id.book_synopsis:
			Intent intent = new Intent(this, PdfIntroductionAct.class);
			intent.putExtra("totalPage", totalPage);
			intent.putExtra("currentPage", currentPage);
			intent.putExtra("bookuri", bookUri);
			intent.putExtra("open", open);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;

		case R.id.book_bookmark:
			Intent bookmarkIntent = new Intent(this, PdfBookmarkAct.class);
			bookmarkIntent.putExtra("totalPage", totalPage);
			bookmarkIntent.putExtra("currentPage", currentPage);
			bookmarkIntent.putExtra("bookuri", bookUri);
			bookmarkIntent.putExtra("open", open);
			bookmarkIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(bookmarkIntent);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Menu-key toggle; unlike a long press, it hides the bars when they are showing.
	 */
	private void toolsLayoutAnim() {

		lastRead.setText(String.valueOf((currentPage + 1)));
		page.setText((currentPage + 1) + " / " + totalPage + "当前书还剩"
				+ (totalPage - (currentPage + 1)) + "页");
		readSeekBar.setMax(totalPage - 1);
		readSeekBar.setProgress(currentPage);

		if (toolRelativeLayoutisInVisible) {
			AnimationEffectUtils.getAnim().translation(toolRelativeLayout, 0,
					0, -toolRelativeLayout.getHeight(), 0, 200, true);
			AnimationEffectUtils.getAnim().translation(progressRelativeLayout,
					0, 0, progressRelativeLayout.getHeight(), 0, 200, true);
			toolRelativeLayoutisInVisible = false;
		} else {
			AnimationEffectUtils.getAnim().translation(toolRelativeLayout, 0,
					0, 0, -toolRelativeLayout.getHeight(), 200, false);
			AnimationEffectUtils.getAnim().translation(progressRelativeLayout,
					0, 0, 0, progressRelativeLayout.getHeight(), 200, false);
			toolRelativeLayoutisInVisible = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			File file = new File(Contants.BOOK_TEMP);
			if (file.exists()) {
				file.delete();
			}
			// After deleting the temporary copy, Back returns to the shelf or the book list
			// depending on the open code; for any other code the key is still consumed and the
			// screen stays open.
			if (open == Contants.BOOKSHELF_OPEN) {
				startActivity(new Intent(PdfCatalogViewAct.this,
						ShelfActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			} else if (open == Contants.BOOKLIST_OPEN) {
				startActivity(new Intent(PdfCatalogViewAct.this,
						BooksListActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_MENU)) {
			System.out.println("菜单");

			// Menu first closes the brightness popup if it is open, and only toggles the bars when
			// it is closed.
			if (seekBarPopupWindow.isShowing()) {
				seekBarPopupWindow.dismiss();
			} else {
				toolsLayoutAnim();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the scroll view reach the gesture detector through this method.
		mGestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
