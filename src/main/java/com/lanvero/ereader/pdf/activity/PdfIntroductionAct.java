/*
 * Shows a book's synopsis screen with its title, author, publisher, synopsis text and a scaled
 * cover image. The book comes from the application session, and the paging state comes from the
 * intent extras. A long press or the menu key slides in a top tool bar and a bottom progress bar.
 * A tap then hides them, or, while they are hidden, a tap in the right quarter opens the catalog.
 * Navigation passes totalPage, currentPage, bookuri and open on to the catalog, bookmark or reader
 * screen and finishes this one, while screen brightness is restored from stored data and saved
 * back.
 */
package com.lanvero.ereader.pdf.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ImageView;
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
import com.lanvero.ereader.utils.BitmapUtils;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.DataSaveAndRead;

import java.io.File;

/**
 * 介绍
 * 
 */
public class PdfIntroductionAct extends Activity implements View.OnClickListener {
	private int totalpage;// 总页数
	private int currentPage;
	private String bookUri;
	/**
	 * Origin code that onKeyDown compares with Contants.BOOKSHELF_OPEN and BOOKLIST_OPEN to pick
	 * where Back returns; every navigation passes it on unchanged.
	 */
	private int open;
	private TextView contentTextView, booknameText, authorText, publishText,
			lastRead, page, bookIntroduction;
	private ImageView img;
	private Book book;
	private Button book_catalog, book_bookmark, brightnessButton, book_synopsis,
			bookshelf;
	private DisplayMetrics dm;
	public SeekBar readSeekBar;
	private PopupWindow seekBarPopupWindow;
	/**
	 * Tracks whether the tool and progress bars are out of view. Each show or hide animation flips
	 * it, so the next gesture does the opposite.
	 */
	public boolean toolRelativeLayoutisInVisible = true;
	private TableLayout toolRelativeLayout;
	private LinearLayout progressRelativeLayout;
	private GestureDetector mGestureDetector;
	private ScrollView pdfScrollView;
	private PopupWindow readDisplayPopupwindow;
	private TextView readDisplayText;
	/**
	 * Zero-based page picked on the seek bar; it is shown and sent to the reader as tempPage + 1.
	 */
	private int tempPage;
	/**
	 * Seek bar level applied as level / 10 screen brightness, so level 5 gives 0.5.
	 */
	private int brightness;
	private Window window;
	/**
	 * Set only when the user starts dragging the seek bar. onLongPress and toolsLayoutAnim also
	 * call setProgress, but because this flag is false then, those calls do not open the page
	 * popup.
	 */
	private boolean progressFlga = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.pdf_display_read_introduction_view);
		dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		window = this.getWindow();
		// Must run before the text views below are filled, because it looks them up and creates
		// both popups.
		initWidget();

		Intent intent = PdfIntroductionAct.this.getIntent();
		Bundle b = intent.getExtras();
		// The field is still null here, so the book always comes from the session entry "book";
		// the lines below use it without a null check.
		if (book == null) {
			EreaderApp ereaderApp = (EreaderApp) this.getApplication();
			book = (Book) ereaderApp.session.get("book");
		}

		// Without extras, the paging fields stay 0 and bookUri stays null.
		if (b != null) {
			totalpage = b.getInt("totalPage");
			currentPage = b.getInt("currentPage");
			bookUri = b.getString("bookuri");
			open = b.getInt("open");
		}

		booknameText.setText(book.getName());
		authorText.setText(book.getAuthor());
		publishText.setText(book.getPublish());
		if (book.getSysnopsis() == null) {
			contentTextView.setText("暂无简介信息");
		} else {
			// 将简介中的转义换行符还原为真实换行
			String introduction = book.getSysnopsis().replace("\\n", "\n")
					.replace("\\r", "\r");
			contentTextView.setText(introduction);
		}
		// The cover is requested at 165 by 220 pixels; see getImageFromFile for the fallbacks.
		img.setBackgroundDrawable(new BitmapDrawable(getImageFromFile(book,
				165, 220)));

	}

	// 响应目录、书签、亮度、书架的点击操作
	@Override
	public void onClick(View v) {
		// Catalog and bookmark both forward the same four extras with CLEAR_TOP and finish this
		// screen. Brightness only toggles its popup below the button.
		switch (v.getId()) {
		case R.id.book_catalog:

			Intent intent = new Intent(PdfIntroductionAct.this,
					PdfCatalogViewAct.class);
			intent.putExtra("totalPage", totalpage);
			intent.putExtra("currentPage", currentPage);
			intent.putExtra("bookuri", bookUri);
			intent.putExtra("open", open);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case R.id.book_bookmark:
			Intent intent2 = new Intent(PdfIntroductionAct.this,
					PdfBookmarkAct.class);
			intent2.putExtra("totalPage", totalpage);
			intent2.putExtra("currentPage", currentPage);
			intent2.putExtra("bookuri", bookUri);
			intent2.putExtra("open", open);
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
			break;
		case R.id.brightness:
			if (!seekBarPopupWindow.isShowing()) {
				seekBarPopupWindow.showAsDropDown(brightnessButton);
			} else {
				seekBarPopupWindow.dismiss();
			}
			break;
		case R.id.bookshelf:
			Intent intent4 = new Intent(PdfIntroductionAct.this,
					ShelfActivity.class);
			startActivity(intent4);
			finish();
			// The shared temporary book file is removed after the shelf is started, as Back also
			// does.
			File tempPath = new File(Contants.BOOK_TEMP);
			if (tempPath.exists()) {
				tempPath.delete();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化
	 */
	private void initWidget() {
		toolRelativeLayout = (TableLayout) this.findViewById(R.id.tools);
		// Both bars start hidden, matching the initial true value of
		// toolRelativeLayoutisInVisible.
		toolRelativeLayout.setVisibility(View.GONE);
		progressRelativeLayout = (LinearLayout) this
				.findViewById(R.id.progressTools);
		progressRelativeLayout.setVisibility(View.GONE);
		lastRead = (TextView) this.findViewById(R.id.lastRead);
		page = (TextView) this.findViewById(R.id.currentOrTotalPage);
		book_synopsis = (Button) this.findViewById(R.id.book_synopsis);
		book_synopsis.setOnClickListener(this);
		book_catalog = (Button) this.findViewById(R.id.book_catalog);
		book_catalog.setOnClickListener(this);
		book_bookmark = (Button) this.findViewById(R.id.book_bookmark);
		book_bookmark.setOnClickListener(this);
		brightnessButton = (Button) this.findViewById(R.id.brightness);
		brightnessButton.setOnClickListener(this);
		bookshelf = (Button) this.findViewById(R.id.bookshelf);
		bookshelf.setOnClickListener(this);
		// 书籍显示内容操作
		pdfScrollView = (ScrollView) this.findViewById(R.id.pdf_scroll);
		// Every touch on the content goes to the gesture detector first. The touch then closes an
		// open popup, the brightness one taking priority. Returning false lets the ScrollView keep
		// scrolling.
		pdfScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				if (seekBarPopupWindow.isShowing()) {
					seekBarPopupWindow.dismiss();
				} else if (readDisplayPopupwindow.isShowing()) {
					readDisplayPopupwindow.dismiss();
					progressFlga = false;
				}
				return false;
			}
		});
		booknameText = (TextView) this.findViewById(R.id.read_synopsis_bookname);
		authorText = (TextView) this.findViewById(R.id.read_author);
		publishText = (TextView) this.findViewById(R.id.read_publish);
		contentTextView = (TextView) this.findViewById(R.id.read_synopsis_text);
		img = (ImageView) this.findViewById(R.id.book_cover);
		// setBrightNess and setReadDisplay create the two popups that the listeners refer to;
		// those listeners fire only after onCreate has returned.
		initSeekbar();
		setBrightNess();
		titleBarMove();
		setReadDisplay();
	}

	/**
	 * 初始化底部工具操作
	 */
	private void initSeekbar() {

		readSeekBar = (SeekBar) this.findViewById(R.id.readProgress);
		readSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.fromFile(new File(bookUri)));
				intent.setClass(PdfIntroductionAct.this, PdfMainAct.class);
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
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress is zero-based. For example, progress 9 with totalpage 20 shows "page10"
				// and "10 / 20", with 10 pages remaining.
				tempPage = progress;
				System.out.println("页数:" + tempPage);
				// The popup opens only during a user drag; once open, it just gets its text
				// updated.
				if (!readDisplayPopupwindow.isShowing() && progressFlga) {
					readDisplayText.setText(book.getName() + "\n" + "page"
							+ (tempPage + 1));
					readDisplayPopupwindow.showAtLocation(readSeekBar,
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
							progressRelativeLayout.getHeight());
				} else if (readDisplayPopupwindow.isShowing()) {
					readDisplayText.setText(book.getName() + "\n" + "page"
							+ (tempPage + 1));
				}
				page.setText((tempPage + 1) + " / " + totalpage + "当前书还剩"
						+ (totalpage - (tempPage + 1)) + "页");
			}
		});
	}

	/**
	 * 上下移动title bar实现
	 */
	public void titleBarMove() {
		mGestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {

						if (!toolRelativeLayoutisInVisible) {
							AnimationEffectUtils
									.getAnim()
									.translation(toolRelativeLayout,
											0.0f,
											0.0f,
											0.0f,
											-toolRelativeLayout
													.getHeight(), 200, false);
							AnimationEffectUtils
									.getAnim()
									.translation(progressRelativeLayout,
											0.0f,
											0.0f,
											0.0f,
											progressRelativeLayout
													.getHeight(), 200, false);
							toolRelativeLayoutisInVisible = true;
						} else {
							float x = dm.widthPixels;
							float y = dm.heightPixels;
							if (e.getX() > (x / 4 * 3)
									&& e.getY() < y
											- progressRelativeLayout
													.getHeight()) {
								Intent intent = new Intent(
										PdfIntroductionAct.this,
										PdfCatalogViewAct.class);
								intent.putExtra("totalPage", totalpage);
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

					@Override
					public void onLongPress(MotionEvent e) {
						super.onLongPress(e);
						lastRead.setText(String.valueOf(currentPage + 1));
						page.setText((currentPage + 1) + " / " + totalpage
								+ "当前书还剩" + (totalpage - (currentPage + 1))
								+ "页");
						readSeekBar.setMax(totalpage - 1);
						readSeekBar.setProgress(currentPage);
						if (toolRelativeLayoutisInVisible) {
							AnimationEffectUtils
									.getAnim()
									.translation(toolRelativeLayout, 0.0f,
											0.0f,
											-toolRelativeLayout.getHeight(),
											0.0f, 200, true);
							AnimationEffectUtils
									.getAnim()
									.translation(progressRelativeLayout, 0.0f,
											0.0f,
											progressRelativeLayout.getHeight(),
											0.0f, 200, true);
							toolRelativeLayoutisInVisible = false;
						}
					}

				});
	}

	/**
	 * 设置屏幕亮度
	 */
	private void setBrightNess() {
		View view = LayoutInflater.from(this).inflate(R.layout.brightness,
				null);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.brightSeekBar);
		WindowManager.LayoutParams avAttributes = window.getAttributes();
		// Falls back to level 5 when nothing is stored under "E-Reader"/"brightness".
		brightness = new DataSaveAndRead(PdfIntroductionAct.this).readData(
				"E-Reader", "brightness", 5);
		seekBar.setProgress(brightness);
		// The seek bar keeps a stored 0, but the window gets at least 0.1, presumably to keep the
		// screen from going dark.
		if (brightness == 0) {
			brightness = 1;
		}
		avAttributes.screenBrightness = (float) brightness / 10f;
		window.setAttributes(avAttributes);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saves the raw level on release, so a 0 is stored and clamped again on the next
				// start.
				new DataSaveAndRead(PdfIntroductionAct.this).saveData(
						"E-Reader", "brightness", brightness);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				brightness = progress;
				int level = progress == 0 ? 1 : progress;
				avAttributes.screenBrightness = (float) level / 10f;
				window.setAttributes(avAttributes);
			}
		});

		seekBarPopupWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * 设置拖拽时的显示样
	 */
	private void setReadDisplay() {
		View view = LayoutInflater.from(PdfIntroductionAct.this).inflate(
				R.layout.read_display, null);
		// Popup shown above the progress bar while dragging, with the book name and target page.
		readDisplayPopupwindow = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		readDisplayText = (TextView) view.findViewById(R.id.read_display_text);
	}

	/**
	 * Returns a bitmap of the given size from a cover file named by sid, then by book name, both
	 * tried only when getBookImgPath is "yes"; otherwise it returns the noimg resource. Each
	 * candidate file is decoded once for the test and again for use.
	 */
	private Bitmap getImageFromFile(Book book, int width, int height) {
		Bitmap bitmap = null;
		if ("yes".equals(book.getBookImgPath())
				&& BitmapFactory.decodeFile(Contants.PATH
						+ Contants.PATH_EBOOK_IMG + book.getSid() + ".jpg") != null) {
			Bitmap mbitmap = BitmapFactory
					.decodeFile(Contants.PATH + Contants.PATH_EBOOK_IMG
							+ book.getSid() + ".jpg");
			mbitmap = BitmapUtils.scale(mbitmap, width, height);
			// A book still downloading gets a progress badge drawn two thirds down the scaled
			// cover; for a cover 220 high, that is at y ≈ 146.7.
			if (book.getDownloadProgress() < 100) {
				Bitmap up = BitmapFactory.decodeResource(getResources(),
						R.drawable.download_up);
				Bitmap down = BitmapFactory.decodeResource(getResources(),
						R.drawable.download_down);
				down = BitmapUtils.addProgress(down, up,
						book.getDownloadProgress());
				bitmap = BitmapUtils.addBitmap(mbitmap, down, 0f,
						mbitmap.getHeight() * 2 / 3f);
			} else {
				bitmap = mbitmap;
			}

		} else if ("yes".equals(book.getBookImgPath())
				&& BitmapFactory.decodeFile(Contants.PATH
						+ Contants.PATH_EBOOK_IMG + book.getName() + ".jpg") != null) {
			Bitmap mbitmap = BitmapFactory
					.decodeFile(Contants.PATH + Contants.PATH_EBOOK_IMG
							+ book.getName() + ".jpg");
			mbitmap = BitmapUtils.scale(mbitmap, width, height);

			bitmap = mbitmap;
		} else {
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.noimg);
		}
		return bitmap;
	}

	/**
	 * Menu-key toggle: fills the same labels and seek bar as onLongPress, then shows or hides both
	 * bars and flips the flag.
	 */
	private void toolsLayoutAnim() {
		lastRead.setText(String.valueOf(currentPage + 1));
		page.setText((currentPage + 1) + " / " + totalpage + "当前书还剩"
				+ (totalpage - (currentPage + 1)) + "页");
		readSeekBar.setMax(totalpage - 1);
		readSeekBar.setProgress(currentPage);
		if (toolRelativeLayoutisInVisible) {
			AnimationEffectUtils.getAnim().translation(toolRelativeLayout, 0.0f, 0.0f,
					-toolRelativeLayout.getHeight(), 0.0f, 200, true);
			AnimationEffectUtils.getAnim().translation(progressRelativeLayout, 0.0f, 0.0f,
					progressRelativeLayout.getHeight(), 0.0f, 200, true);
			toolRelativeLayoutisInVisible = false;
		} else {
			AnimationEffectUtils
					.getAnim().translation(toolRelativeLayout, 0.0f, 0.0f,
							0.0f, -toolRelativeLayout.getHeight(), 200, false);
			AnimationEffectUtils
					.getAnim().translation(progressRelativeLayout, 0.0f, 0.0f,
							0.0f, progressRelativeLayout.getHeight(), 200, false);
			toolRelativeLayoutisInVisible = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			File tempPath = new File(Contants.BOOK_TEMP);
			if (tempPath.exists()) {
				tempPath.delete();
			}
			// For any other origin value, Back is still consumed but the screen stays open.
			if (open == Contants.BOOKSHELF_OPEN) {
				startActivity(new Intent(this, ShelfActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			} else if (open == Contants.BOOKLIST_OPEN) {
				startActivity(new Intent(this, BooksListActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}
			result = true;
			break;
		case KeyEvent.KEYCODE_MENU:
			System.out.println("菜单");
			// The menu key toggles the bars only when no popup is open; otherwise it closes both
			// popups.
			if (!seekBarPopupWindow.isShowing()
					&& !readDisplayPopupwindow.isShowing()) {
				toolsLayoutAnim();
			} else {
				seekBarPopupWindow.dismiss();
				readDisplayPopupwindow.dismiss();
			}
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the scroll view reach the gesture detector too, so taps and long presses
		// work anywhere on the screen.
		mGestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

}
