/*
 * Opens a document from the intent's data path in a full-screen PDF reader view and keeps the
 * reading position in the book database. onCreate gets the decode service from the subclass
 * through createDecodeService, picks the start page from the intent or the stored book, and sizes
 * margins from the display. It then builds the document view with its zoom, progress and page
 * models, opens the file and shows the start page. Single taps go from onTouchEvent to a
 * GestureDetector and either hide the toolbar or turn pages. The back key returns to the shelf or
 * the book list according to open, and onStop writes the current page, read time and progress
 * through BookService.
 */
package com.lanvero.ereader.pdf.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanvero.ereader.BooksListActivity;
import com.lanvero.ereader.EreaderApp;
import com.lanvero.ereader.R;
import com.lanvero.ereader.ShelfActivity;
import com.lanvero.ereader.db.service.BookService;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.pdf.decode.PdfDecodeService;
import com.lanvero.ereader.pdf.lister.CurrentPageListener;
import com.lanvero.ereader.pdf.lister.DecodingProgressListener;
import com.lanvero.ereader.pdf.model.CurrentPageModel;
import com.lanvero.ereader.pdf.model.DecodingProgressModel;
import com.lanvero.ereader.pdf.model.ZoomModel;
import com.lanvero.ereader.pdf.view.PdfDocumentView_format;
import com.lanvero.ereader.utils.AnimationEffectUtils;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.DataSaveAndRead;
import com.lanvero.ereader.utils.MyException;
import com.lanvero.ereader.utils.ReadProgress;
import com.lanvero.ereader.utils.TimeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseViewerActivity extends Activity implements
		DecodingProgressListener, CurrentPageListener {

	public static final String DOCUMENT_VIEW_STATE_PREFERENCES = "E-Reader";
	/**
	 * Set in onCreate from the current orientation: true for portrait, false for landscape.
	 */
	public static boolean CHANGE_SCREEN = true;// 默认是竖屏
	/**
	 * While this is true, the back key is consumed but does nothing.
	 */
	public static boolean exitFlag = false;
	private PdfDocumentView_format documentView_format;

	private PdfDecodeService decodeService;
	private SharedPreferences sharedPreferences = null;
	private List<HashMap<String, Object>> bookmarkList = new ArrayList<HashMap<String, Object>>();
	private HashMap<String, Object> map;
	/**
	 * One-based page number from the intent extra; zero means no page was given.
	 */
	private int readPage;
	private int totalPage;
	public static ProgressDialog pd;

	private int tempPages = 0;
	/**
	 * Zero-based index of the page shown first.
	 */
	private int lastPage = 0;
	private Book book;
	private String bookuri = null;
	public boolean firstRun = true;
	public boolean tempFlag = true;
	/**
	 * Top and bottom margins in pixels for the document view, set by initData; they stay 0 on
	 * displays that initData doesn't list.
	 */
	private int landTop;
	private int porTop;
	private int porBottom;
	private int displayFlag;// 等于1时是横屏等于2时竖屏
	DisplayMetrics dm;

	/**
	 * Tells how the reader was opened; it is compared against Contants.BOOKSHELF_OPEN and
	 * BOOKLIST_OPEN to choose where the back key goes.
	 */
	public static int open;

	private GestureDetector gestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// The decode service must exist at this point, before the document view is wired to it
			// below.
			initDecodeService();
			dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			// 横竖屏都会执行这句
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				readPage = extras.getInt("readPage");
				open = extras.getInt("open");
			}
			// Needs dm, which is filled just above, because the margins are chosen from the
			// display size.
			initData();
			// 初始化一开始的横竖屏情况
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				displayFlag = 1;
				CHANGE_SCREEN = false;
				System.out.println("初始化时横屏");
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

				displayFlag = 2;
				CHANGE_SCREEN = true;
				System.out.println("初始化时竖屏");
			}

			tempPages = new DataSaveAndRead(this)
					.readData("E-Reader", "tempPage", 0);

			// The book comes from the application session under "book" and may be null; in that
			// case no stored page is loaded and nothing is saved on stop.
			if (book == null) {
				book = (Book) ((EreaderApp) getApplication()).session
						.get("book");
			}
			System.out.println("book对象:" + book);
			// An explicit page wins over the stored one: readPage 5 opens index 4. With no page
			// and no book, lastPage stays 0.
			if (readPage != 0) {
				lastPage = readPage - 1;
			} else {
				if (book != null)
					lastPage = new BookService(this).find(book.getId())
							.getPages();
			}

			// The activity listens to decoding progress and page changes, and the document view
			// listens to zoom.
			final ZoomModel zoomModel = new ZoomModel();
			final DecodingProgressModel progressModel = new DecodingProgressModel();
			progressModel.addEventListener(this);
			final CurrentPageModel currentPageModel = new CurrentPageModel();
			currentPageModel.addEventListener(this);

			final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			titleBarMove();// 改变titlebar的显示与隐藏

			View titleView = inflater
					.inflate(R.layout.pdf_display_view1, null);

			this.documentView_format = new PdfDocumentView_format(this, this,
					zoomModel, progressModel, currentPageModel, titleView,
					getWindow());

			zoomModel.addEventListener(this.documentView_format);
			this.documentView_format
					.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);

			if (displayFlag == 1) {// 横屏时
				layoutParams.topMargin = landTop;
			} else if (displayFlag == 2) {// 竖屏时
				layoutParams.bottomMargin = porBottom;
				layoutParams.topMargin = porTop;
			}
			this.documentView_format.setLayoutParams(layoutParams);

			this.decodeService.setContentResolver(getContentResolver());
			this.decodeService.setContainerView(this.documentView_format);
			this.documentView_format.setDecodeService(this.decodeService);

			System.out.println("getPath:" + getIntent().getData());
			System.out.println("这个是得到的URI:file://"
					+ Uri.parse(getIntent().getData().getPath()));
			pd = new ProgressDialog(this);
			pd.setTitle("正在打开");
			pd.setMessage("请稍后....");
			// This thread dismisses the dialog after 15 seconds, whether or not the file has
			// finished opening.
			new Thread() {
				public void run() {
					try {
						sleep(15000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					pd.dismiss();
				}

			}.start();
			pd.show();
			// Opens the path of the intent's data as a file URI; a missing data URI throws, and
			// the catch below handles it.
			this.decodeService.open(Uri.parse("file://"
					+ getIntent().getData().getPath()));

			if (book != null) {
				String bookpath = null;
				// bookpath stays null unless the book is stored locally; then it is built from the
				// sid. For example, sid 42 with docType "xhe" gives PATH + PATH_EBOOK + "42.xhe",
				// and any other type ends in ".pdf".
				if (book != null && "yes".equals(book.getLocalPath())) {
					if ("xhe".equals(book.getDocType())) {
						bookpath = Contants.PATH + Contants.PATH_EBOOK
								+ book.getSid() + ".xhe";
					} else {
						bookpath = Contants.PATH + Contants.PATH_EBOOK
								+ book.getSid() + ".pdf";
					}

				}
				this.documentView_format.setBookfilename(book.getName());
				this.documentView_format.setBookUri(bookpath);
				this.documentView_format.setBookid(book.getId());
			}
			if (book != null)
				this.documentView_format.setBookfilename(book.getName());
			// Runs after the book block, so the view ends up with the intent's file path as its
			// book URI.
			this.documentView_format.setBookUri(getIntent().getData().getPath());

			RelativeLayout mRelativeLayout = createMainContainer();
			mRelativeLayout.setBackgroundColor(Color.WHITE);

			mRelativeLayout.addView(this.documentView_format);
			mRelativeLayout.addView(titleView);
			setContentView(mRelativeLayout);
			// Called only after the view has been placed in the content view, starting at
			// lastPage.
			this.documentView_format.showDocument(lastPage);
		} catch (Exception e) {
			// Any failure while opening deletes the temp book file and reports a message chosen by
			// the exception text.
			File file = new File(Contants.BOOK_TEMP);
			if (file.exists())
				file.delete();
			// Messages are matched ignoring case: "error loading page" is reported as an
			// unsupported PDF and "PDF file is corrupted" as a decryption error. Anything else,
			// including a null message, is reported as a book format error.
			if ("error loading page".equalsIgnoreCase(e.getMessage())) {
				MyException.receiveException(BaseViewerActivity.this, e, "不支持的PDF文件");
			} else if ("PDF file is corrupted".equalsIgnoreCase(e.getMessage())) {
				MyException.receiveException(BaseViewerActivity.this, e, "解密异常");
			} else {
				MyException.receiveException(BaseViewerActivity.this, e, "书籍格式异常！");
			}
		}

	}

	private void initData() {
		// Margins are in pixels and keyed to exact portrait display sizes, whichever way the
		// display is turned. For example, 600x1024 gives a landscape top margin of 40 and portrait
		// top and bottom margins of 80.
		int height = Math.max(dm.heightPixels, dm.widthPixels);
		// The 1024 case also checks the short side, but the 800 and 480 cases check only the long
		// side, so both 480x800 and 320x480 qualify.
		if (height == 1024 && Math.min(dm.heightPixels, dm.widthPixels) == 600) {
			landTop = 40;
			porTop = 80;
			porBottom = 80;
		} else if (height == 800) {
			landTop = 30;
			porTop = 60;
			porBottom = 60;
		} else if (height == 480) {
			landTop = 20;
			porTop = 30;
			porBottom = 30;
		}
	}

	@Override
	public void decodingProgressChanged(final int currentlyDecoding) {
		// Posts to the UI thread before changing the window; a count of 0 ends the indeterminate
		// progress, and any other count is passed on as the value.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWindow().setFeatureInt(
						Window.FEATURE_INDETERMINATE_PROGRESS,
						currentlyDecoding == 0 ? Window.PROGRESS_END : currentlyDecoding);
			}
		});
	}

	@Override
	public void currentPageChanged(final int pageIndex) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The back key is always consumed, so the default finish never runs; if open matches
		// neither constant, the reader stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e("onStop", "onStop");
			Log.e("page=Total", "" + totalPage);

			if (!exitFlag) {
				File file = new File(Contants.BOOK_TEMP);
				if (file.exists())
					file.delete();
				System.out.println("open的值:" + open);
				if (open == Contants.BOOKSHELF_OPEN) // 从首页过来的
				{
					// CLEAR_TOP returns to an existing instance of the target activity and removes
					// the activities above it.
					startActivity(new Intent(this, ShelfActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
				} else if (open == Contants.BOOKLIST_OPEN) {
					startActivity(new Intent(this, BooksListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

					finish();
				}
				result = true;
			}

		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Uses the last segment of the intent's data path, such as the file name; it is called from
	 * onPostCreate, after onCreate has run.
	 */
	private void setWindowTitle() {
		final String name = getIntent().getData().getLastPathSegment();
		getWindow().setTitle(name);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setWindowTitle();
	}

	private RelativeLayout createMainContainer() {
		return new RelativeLayout(this);
	}

	private void initDecodeService() {
		// Creates the service only once; createDecodeService is the subclass hook that picks the
		// implementation.
		if (this.decodeService == null) {
			this.decodeService = createDecodeService();
		}
	}

	protected abstract PdfDecodeService createDecodeService();

	/**
	 * Installs the tap handling that onTouchEvent feeds; it must run before the first touch
	 * arrives, otherwise gestureDetector is null.
	 */
	public void titleBarMove() {

		this.gestureDetector = new GestureDetector(this,
				new SimpleOnGestureListener() // 监听手势事件
				{

					@Override
					public boolean onSingleTapUp(MotionEvent e) // 监听触屏事件
					{

						// A tap while the toolbar shows only hides it: the tool layout slides up
						// and the progress layout slides down by their own heights over 200 ms,
						// and the popups close.
						if (!documentView_format.toolRelativeLayoutisInVisible) { // 工具栏可见时将其隐藏
							AnimationEffectUtils.getAnim().translation(
									documentView_format.toolRelativeLayout, 0,
									0,
									0,
									-documentView_format.toolRelativeLayout
											.getHeight(), 200, false);

							AnimationEffectUtils.getAnim().translation(
									documentView_format.progressRelativeLayout,
									0,
									0,
									0,
									documentView_format.progressRelativeLayout
											.getHeight(), 200, false);

							documentView_format.toolRelativeLayoutisInVisible = true;
							documentView_format.zoomPopupWindow.dismiss();// 隐藏缩放slider
							documentView_format.readDisplayPopupwindow
									.dismiss();
							documentView_format.seekBarPopupWindow.dismiss();

						} else {
							// With the toolbar hidden, a tap in the left quarter goes back a page
							// and a tap in the right quarter goes forward. For a width of 600 that
							// means x below 150 or above 450, and a tap in the middle does
							// nothing.
							float wight = dm.widthPixels;
							float height = dm.heightPixels;
							System.out.println("这个是Act里面的触发");

							if ((e.getX() < wight / 4f) && (e.getY() < height)) {

								// Index 0 is the first page, so the toast shows instead of the
								// page moving.
								if (documentView_format.pageIndex == 0) {
									Toast.makeText(
											documentView_format.getContext(),
											"已经到第一页了", Toast.LENGTH_SHORT)
											.show();
								} else {
									documentView_format.isInitialized = false;
									documentView_format.refreshFlag = true;
									// The pre-decrement changes the view's pageIndex before
									// showDocument reads it, and the seek bar then follows the new
									// index.
									documentView_format
											.showDocument(--documentView_format.pageIndex);
									documentView_format.readSeekBar
											.setProgress(documentView_format.pageIndex);
								}

							} else if ((e.getX() > wight / 4f * 3)
									&& (e.getY() < height)) {

								// The last index is the page count minus 1.
								if (documentView_format.pageIndex == (decodeService
										.getPageCount() - 1)) {
									Toast.makeText(
											documentView_format.getContext(),
											"已经到最后一页了", Toast.LENGTH_SHORT)
											.show();
								} else {
									documentView_format.isInitialized = false;
									documentView_format.refreshFlag = true;;
									documentView_format
											.showDocument(++documentView_format.pageIndex);
									documentView_format.readSeekBar
											.setProgress(documentView_format.pageIndex);
								}

							}
						}
						// The default listener returns false here.
						return super.onSingleTapUp(e);
					}
				});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving on every stop records the position even when the activity is left without using
		// the back key.
		saveCurrentPage();
	}

	private void saveCurrentPage(){
		BookService bs = new BookService(this);
		// Saves only for a book known to BookService and a current page other than 0, so the first
		// page is never stored. Progress uses a 1-based page: index 9 of 200 pages passes 10 and
		// 200.
		if(book != null && bs.find(book.getId()) !=null && documentView_format.getCurrentPage() != 0){
			bs.modifyReadtime(TimeHelper.getCurrentTime(), book.getId());
			bs.modifyPage(documentView_format.getCurrentPage(), book.getId());
			bs.modifyReadProgress(
					book.getId(),
					new ReadProgress().saveReadProgress(
							documentView_format.getCurrentPage()+1, decodeService
									.getPageCount()));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent receives only touches that no view consumed, so taps that a child
		// view handles never reach the detector.
		gestureDetector.onTouchEvent(event); // 使activity能够将其手势委托给GestureDetector处理
		return super.onTouchEvent(event);
	}

}
