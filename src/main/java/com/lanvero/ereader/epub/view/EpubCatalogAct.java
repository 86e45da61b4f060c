/*
 * Shows an EPUB book's table of contents as a tappable list and passes the reading state on to the
 * reader and to the sibling synopsis and bookmark screens. onCreate copies the reading state from
 * the launching intent's extras into fields, loads titles and hrefs through ZFReader, and builds
 * the toolbars and the two popups. Each later jump, whether a list tap, a swipe, a tap zone, a
 * button or a progress drag, sends that state back out in a new intent and then finishes this
 * activity. onTouchEvent and onConfigurationChanged use the gesture detector and popups, so they
 * rely on onCreate having built them first.
 */
package com.lanvero.ereader.epub.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lanvero.ereader.BooksListActivity;
import com.lanvero.ereader.R;
import com.lanvero.ereader.ShelfActivity;
import com.lanvero.ereader.epub.reader.ZFReader;
import com.lanvero.ereader.utils.AnimationEffectUtils;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.DataSaveAndRead;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EpubCatalogAct extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Tracks whether the top and bottom toolbars are hidden. It starts true to match the INVISIBLE
	 * state set in onCreate, and the menu key, long press and single tap all flip it together with
	 * their slide animations.
	 */
	private boolean toolRelativeLayoutisInVisible = true;
	private TableLayout toolRelativeLayout;
	private LinearLayout progressRelativeLayout;
	private PopupWindow readDisplayPopupwindow;
	private TextView readDisplayText;
	private GestureDetector mGestureDetector;
	private AnimationEffectUtils mAnimationEffect = new AnimationEffectUtils();
	private int mScreenHeigth;
	private int mScreenWidth;
	private List<String> CatalogName;
	private List<String> CatalogSrc;
	private ListView myList;
	private int brightness;
	private String bookPath;
	private String bookName;
	private int bookId;
	private int open;
	private PopupWindow seekBarPopupWindow;
	private int seekBarProgress;
	private TextView lastPage;
	private int mRawX = 0;
	private int mRawY = 0;
	private PopupWindow searchPopupWindow;
	private int mCurX = 0;
	private int mCurY = 0;
	private int totalpage;
	private String lastpage;
	// 书籍类型
	private static int BOOK_TYPE;
	private TextView filename;
	private Button bookShelf;
	private Button search;
	private Button zoom;
	private Button bookmark;
	private Button display;
	private TextView page;
	public SeekBar readSeekBar;
	private Button brightnessBtn;

	private int bookfileid;
	private int bookfilepage;
	private String bookfilename;
	private Button book_synopsis;
	private Button book_catalog;
	private Button book_bookmark;
	private boolean readDisplayShow = false;
	private int seekBarMax;
	public SeekBar short_readSeekBar;
	// 设置目录是否点击标志
	public static boolean caTalogListener;
	public static String caTalogHrefPath;
	/**
	 * Owns the parsed book. getFileList must run before getNcxTitle and getNcxHelf, because those
	 * two read the result of that parse.
	 */
	private ZFReader myZFReader = new ZFReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call and
		// the fullscreen flags come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.epub_display_read_catalog_view);
		// 处理传过来的参数
		Bundle bundle = getIntent().getExtras();
		// 当前文件名
		bookfilename = bundle.getString("BookFileName");
		// 当前页面在book的id
		bookfileid = bundle.getInt("BookFileId");
		// 当前页面
		bookfilepage = bundle.getInt("BookFilePage");
		// 总页数
		totalpage = bundle.getInt("TotalPage");
		// 上次阅读信息
		lastpage = bundle.getString("LastPage");
		// 书籍路径
		bookPath = bundle.getString("Path");
		// 书籍名称
		bookName = bundle.getString("BookName");
		// 书籍id
		bookId = bundle.getInt("BookId");
		seekBarMax = bundle.getInt("SeekBarMax");
		seekBarProgress = bundle.getInt("SeekBarProgress");
		// This is static, so the last value received is shared by every instance. Only the value 0
		// selects EpubView as the target of a progress-bar jump.
		BOOK_TYPE = bundle.getInt("BOOK_TYPE");
		open = bundle.getInt("open");
		toolRelativeLayout = (TableLayout) this
				.findViewById(R.id.epub_cl_tools);
		progressRelativeLayout = (LinearLayout) this
				.findViewById(R.id.epub_cl_progressTools);
		toolRelativeLayout.setVisibility(View.INVISIBLE);
		progressRelativeLayout.setVisibility(View.INVISIBLE);
		this.caTalogListener = false;
		CatalogName = new ArrayList<String>();
		CatalogSrc = new ArrayList<String>();
		myList = (ListView) this.findViewById(R.id.epub_cl_catalog_list);
		// Parses the book at bookPath. The two getters below then return parallel lists, where the
		// title at index i goes with the href at index i, and onItemClick relies on that pairing.
		this.myZFReader.getFileList(bookPath);

		CatalogName = this.myZFReader.getNcxTitle();
		CatalogSrc = this.myZFReader.getNcxHelf();

		// The adapter shows CatalogName, so clearing that list in onDestroy also empties what this
		// adapter holds.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.epubcataloglist, R.id.epub_catalog_list, CatalogName);
		myList.setAdapter(adapter);
		myList.setOnItemClickListener(this);
		// 手势监听
		titleBarMove();
		this.setReadDisplay();

		setBrightNess();
		this.initToolsLayoutWight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Screen size is read again on every touch, before the detector runs, so the tap zones in
		// onSingleTapUp use the size for the current orientation.
		mScreenHeigth = this.getWindowManager().getDefaultDisplay().getHeight();
		mScreenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		mGestureDetector.onTouchEvent(event);
		// Any touch on the page closes the brightness popup.
		if (this.seekBarPopupWindow.isShowing()) {
			this.seekBarPopupWindow.dismiss();
		}
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mRawX = (int) event.getX();// 触屏时，手指的位置
			mRawY = (int) event.getY();// 触屏时，手指的位置
			break;
		case MotionEvent.ACTION_UP:
			mCurX = (int) event.getX();
			mCurY = (int) event.getY();
			// 左滑跳到书签页，右滑跳到简介页
			if ((mCurX - mRawX) < -50) {
				toNextPage();
			} else if ((mCurX - mRawX) > 50) {
				toBeforePage();
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Both values are kept in static fields, so they outlive this activity after finish().
		this.caTalogListener = true;
		File vf = new File(bookPath);
		Intent view_Intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(vf));
		view_Intent.setClass(this, EpubView.class);
		// Keeps the href without its fragment and leading "../" segments, so
		// "../text/ch01.xhtml#s1" becomes "text/ch01.xhtml".
		this.caTalogHrefPath = this.CatalogSrc.get(position).replaceAll("#.*$|^(\\.\\./)+", "");
		// Only the book name, id and open mode go to the reader. The chosen chapter travels
		// through the static href field, not through the intent.
		view_Intent.putExtra("BookName", bookName);
		view_Intent.putExtra("BookId", bookId);
		view_Intent.putExtra("open", open);
		startActivity(view_Intent);
		finish();
	}

	/**
	 * Returns true for every key it handles itself, including search and home, which do nothing.
	 * Only keys that fall to the default case reach the framework.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnVal = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// menu键：显示或隐藏工具栏
			if (this.toolRelativeLayoutisInVisible) {
				// 显示工具栏
				mAnimationEffect.translation(toolRelativeLayout, 0, 0,
						-toolRelativeLayout.getHeight(), 0, 200, true);
				// Slides the progress bar up from its own height below the screen to its rest
				// position, while the toolbar slides down from above. Both animations take 200 ms.
				mAnimationEffect.translation(progressRelativeLayout, 0, 0,
						progressRelativeLayout.getHeight(), 0, 200, true);
				this.toolRelativeLayoutisInVisible = false;
			} else {
				// 隐藏工具栏
				mAnimationEffect.translation(toolRelativeLayout, 0, 0, 0,
						-toolRelativeLayout.getHeight(), 200, false);
				mAnimationEffect.translation(progressRelativeLayout, 0, 0, 0,
						progressRelativeLayout.getHeight(), 200, false);
				this.toolRelativeLayoutisInVisible = true;
			}
			break;

		case KeyEvent.KEYCODE_SEARCH:
			break;

		case KeyEvent.KEYCODE_HOME:

			break;

		case KeyEvent.KEYCODE_BACK:
			// 返回键：回到书架或书籍列表
			if (this.open == Contants.BOOKSHELF_OPEN) {
				// 删除临时文件
				File file = new File(Contants.BOOK_TEMP);
				if (file.exists()) {
					file.delete();
				}
				// FLAG_ACTIVITY_CLEAR_TOP returns to an existing shelf instance and removes the
				// activities above it.
				startActivity(new Intent(this, ShelfActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			} else if (this.open == Contants.BOOKLIST_OPEN) {
				// 删除临时文件
				File file = new File(Contants.BOOK_TEMP);
				if (file.exists()) {
					file.delete();
				}
				startActivity(new Intent(this, BooksListActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}
			break;
		default:
			returnVal = super.onKeyDown(keyCode, event);
			break;
		}
		return returnVal;
	}

	/**
	 * 手势监听：长按显示工具栏，轻击隐藏工具栏或翻页
	 */
	private void titleBarMove() {
		mGestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public void onLongPress(MotionEvent e) {
						super.onLongPress(e);
						// Refreshes the last-read label each time the toolbar is shown by a long
						// press.
						lastPage.setText(lastpage);
						// A long press only shows the toolbars. It does nothing if they are
						// already visible.
						if (toolRelativeLayoutisInVisible) {
							// 显示工具栏
							mAnimationEffect.translation(toolRelativeLayout, 0,
									0, -toolRelativeLayout.getHeight(), 0, 200,
									true);
							mAnimationEffect.translation(progressRelativeLayout,
									0, 0, progressRelativeLayout.getHeight(), 0,
									200, true);
							toolRelativeLayoutisInVisible = false;
						}

					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						// 工具条显示时将其隐藏
						if (!toolRelativeLayoutisInVisible) {
							mAnimationEffect.translation(toolRelativeLayout, 0,
									0, 0, -toolRelativeLayout.getHeight(), 200,
									false);
							mAnimationEffect.translation(progressRelativeLayout,
									0, 0, 0, progressRelativeLayout.getHeight(),
									200, false);
							toolRelativeLayoutisInVisible = true;

						} else {
							// 轻击 下一页
							if (e.getX() > (mScreenWidth / 3) * 2
									&& e.getY() > (mScreenHeigth / 3) * 2
									&& e.getY() < mScreenHeigth - 60) {
								toNextPage();
								// 轻击 上页
							} else if (e.getX() < mScreenWidth / 3
									&& e.getY() > (mScreenHeigth / 3) * 2
									&& e.getY() < mScreenHeigth - 60) {
								toBeforePage();
							}

						}
						return super.onSingleTapUp(e);
					}
				});

	}

	/**
	 * 跳转到简介页
	 */
	private void toBeforePage() {
		// Opens the synopsis screen with the same state extras and then finishes, so switching
		// between the catalog, synopsis and bookmark screens does not build up a back stack.
		Intent intent_synopsis = new Intent(this, EpubIntroductionAct.class);
		intent_synopsis.putExtra("BookFileName", bookfilename);
		intent_synopsis.putExtra("BookFileId", bookfileid);
		intent_synopsis.putExtra("BookFilePage", bookfilepage);
		intent_synopsis.putExtra("TotalPage", totalpage);
		intent_synopsis.putExtra("LastPage", lastpage);
		intent_synopsis.putExtra("Path", bookPath);
		intent_synopsis.putExtra("BookName", bookName);
		intent_synopsis.putExtra("BookId", bookId);
		// 进度条最大值
		intent_synopsis.putExtra("SeekBarMax", seekBarMax);
		// 设置进度条位置
		intent_synopsis.putExtra("SeekBarProgress", seekBarProgress);
		intent_synopsis.putExtra("BOOK_TYPE", BOOK_TYPE);
		intent_synopsis.putExtra("open", open);
		startActivity(intent_synopsis);
		finish();
	}

	/**
	 * 跳转到书签页
	 */
	private void toNextPage() {
		// Mirrors toBeforePage but targets the bookmark screen. Any new state extra must be added
		// to both methods and to the matching onClick cases.
		Intent intent_bookmark = new Intent(this, EpubBookMarkAct.class);
		intent_bookmark.putExtra("BookFileName", bookfilename);
		intent_bookmark.putExtra("BookFileId", bookfileid);
		intent_bookmark.putExtra("BookFilePage", bookfilepage);
		intent_bookmark.putExtra("TotalPage", totalpage);
		intent_bookmark.putExtra("LastPage", lastpage);
		intent_bookmark.putExtra("Path", bookPath);
		intent_bookmark.putExtra("BookName", bookName);
		intent_bookmark.putExtra("BookId", bookId);
		// 进度条最大值
		intent_bookmark.putExtra("SeekBarMax", seekBarMax);
		// 设置进度条位置
		intent_bookmark.putExtra("SeekBarProgress", seekBarProgress);
		intent_bookmark.putExtra("BOOK_TYPE", BOOK_TYPE);
		intent_bookmark.putExtra("open", open);
		startActivity(intent_bookmark);
		finish();
	}

	/**
	 * 横竖屏切换
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Both orientation branches do the same thing: if either popup is open, both are dismissed
		// so that no popup stays anchored to the old layout.
		super.onConfigurationChanged(newConfig);
		// 竖屏
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 判断是否已经弹出
			if (this.seekBarPopupWindow.isShowing()
					|| readDisplayPopupwindow.isShowing()) {
				this.seekBarPopupWindow.dismiss();
				this.readDisplayPopupwindow.dismiss();
			}
			// 横屏
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 判断是否已经弹出
			if (this.seekBarPopupWindow.isShowing()
					|| readDisplayPopupwindow.isShowing()) {
				this.seekBarPopupWindow.dismiss();
				readDisplayPopupwindow.dismiss();
			}
		}
	}

	private void initToolsLayoutWight() {
		bookShelf = (Button) findViewById(R.id.epub_cl_bookshelf);
		bookShelf.setOnClickListener(this);
		brightnessBtn = (Button) findViewById(R.id.epub_cl_brightness);
		brightnessBtn.setOnClickListener(this);
		zoom = (Button) findViewById(R.id.epub_cl_zoom);
		zoom.setOnClickListener(this);
		bookmark = (Button) this.findViewById(R.id.epub_cl_bookmark);
		bookmark.setOnClickListener(this);
		page = (TextView) findViewById(R.id.epub_cl_currentOrTotalPage);
		lastPage = (TextView) findViewById(R.id.epub_cl_lastRead);
		filename = (TextView) findViewById(R.id.epub_cl_tool_read_bookname);
		book_synopsis = (Button) this.findViewById(R.id.epub_cl_book_synopsis);
		book_synopsis.setOnClickListener(this);
		book_catalog = (Button) this.findViewById(R.id.epub_cl_book_catalog);
		book_catalog.setOnClickListener(this);
		book_bookmark = (Button) this.findViewById(R.id.epub_cl_book_bookmark);
		book_bookmark.setOnClickListener(this);
		readSeekBar = (SeekBar) findViewById(R.id.epub_cl_readProgress);
		// Max and progress are set before the listener is attached, so this starting value does
		// not trigger onProgressChanged or open the page popup.
		readSeekBar.setMax(seekBarMax);
		readSeekBar.setProgress(seekBarProgress);
		// Shows the current page over the total and the number of pages left. With page 30 of 120
		// it reads 30 / 120 and reports 90 remaining.
		page.setText(bookfilepage + " / " + totalpage + "当前书还剩"
				+ (totalpage - bookfilepage) + "页");

		readSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						File vf = new File(bookPath);
						Intent view_Intent = new Intent(Intent.ACTION_VIEW,
								Uri.fromFile(vf));
						// For any BOOK_TYPE other than 0, no target class is set. The intent is
						// then sent as a plain ACTION_VIEW on the file URI.
						if (BOOK_TYPE == 0) {
							view_Intent.setClass(EpubCatalogAct.this,
									EpubView.class);
						}
						view_Intent.putExtra("BookName", bookName);
						view_Intent.putExtra("BookId", bookId);
						// The raw 0-based seek position is sent under the key BookSize, so the
						// receiving screen decides which page it maps to.
						view_Intent.putExtra("BookSize", seekBar.getProgress());
						view_Intent.putExtra("open", open);
						startActivity(view_Intent);
						if (readDisplayPopupwindow.isShowing()) {
							// 消失去
							readDisplayPopupwindow.dismiss();
						}
						readDisplayShow = false;
						finish();
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						// This flag limits the floating page label to drags the user starts. It is
						// reset to false when the drag ends.
						readDisplayShow = true;
						// Read here too: a drag may come before any touch reaches onTouchEvent.
						mScreenHeigth = getWindowManager().getDefaultDisplay().getHeight();
					}

					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						// Progress is 0-based, so position 9 of a 120-page book shows 10 / 120
						// with 110 left.
						page.setText((progress + 1) + " / " + totalpage
								+ "当前书还剩" + (totalpage - (progress + 1)) + "页");
						if (readDisplayShow) {
							if (!readDisplayPopupwindow.isShowing()) {
								// 设置需要显示的内容
								readDisplayText.setText(bookfilename + "\n"
										+ "page" + (progress + 1));
								// The label is placed relative to the top edge, mScreenHeigth -
								// 220 pixels down, which keeps it just above the bottom tool area.
								readDisplayPopupwindow.showAtLocation(
										readSeekBar, Gravity.TOP
												| Gravity.CENTER, 0,
										mScreenHeigth - 220);
							} else if (readDisplayPopupwindow.isShowing()) {
								readDisplayText.setText(bookfilename + "\n"
										+ "page" + (progress + 1));
							}
						}

					}
				});
	}

	/**
	 * Handles the toolbar buttons. Zoom and bookmark only close the brightness popup, while the
	 * synopsis and bookmark-screen buttons repeat the toBeforePage and toNextPage hand-off.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.epub_cl_bookshelf:
				// Unlike the back key, this button always returns to the shelf, whatever the open
				// mode is.
				Intent intent = new Intent(this, ShelfActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(intent);
				File file = new File(Contants.BOOK_TEMP);
				if (file.exists()) {
					file.delete();
				}
				finish();
				break;
			case R.id.epub_cl_brightness:
				if (!seekBarPopupWindow.isShowing()) {
					// The brightness button toggles the popup, which drops down from under the
					// button.
					seekBarPopupWindow.showAsDropDown(brightnessBtn);
				} else {
					seekBarPopupWindow.dismiss();
				}
				break;
			case R.id.epub_cl_zoom:
				if (seekBarPopupWindow.isShowing()) {
					seekBarPopupWindow.dismiss();
				}
				break;

			case R.id.epub_cl_bookmark:
				if (seekBarPopupWindow.isShowing()) {
					seekBarPopupWindow.dismiss();
				}
				break;
			case R.id.epub_cl_book_synopsis:
				Intent intent_synopsis = new Intent(this,
						EpubIntroductionAct.class);
				intent_synopsis.putExtra("BookFileName", bookfilename);
				intent_synopsis.putExtra("BookFileId", bookfileid);
				intent_synopsis.putExtra("BookFilePage", bookfilepage);
				intent_synopsis.putExtra("TotalPage", totalpage);
				intent_synopsis.putExtra("LastPage", lastpage);
				intent_synopsis.putExtra("Path", bookPath);
				intent_synopsis.putExtra("BookName", bookName);
				intent_synopsis.putExtra("BookId", bookId);
				// 进度条最大值
				intent_synopsis.putExtra("SeekBarMax", seekBarMax);
				// 设置进度条位置
				intent_synopsis.putExtra("SeekBarProgress", seekBarProgress);
				intent_synopsis.putExtra("BOOK_TYPE", BOOK_TYPE);
				intent_synopsis.putExtra("open", open);
				startActivity(intent_synopsis);
				finish();
				break;
			case R.id.epub_cl_book_bookmark:
				Intent intent_bookmark = new Intent(this,
						EpubBookMarkAct.class);
				intent_bookmark.putExtra("BookFileName", bookfilename);
				intent_bookmark.putExtra("BookFileId", bookfileid);
				intent_bookmark.putExtra("BookFilePage", bookfilepage);
				intent_bookmark.putExtra("TotalPage", totalpage);
				intent_bookmark.putExtra("LastPage", lastpage);
				intent_bookmark.putExtra("Path", bookPath);
				intent_bookmark.putExtra("BookName", bookName);
				intent_bookmark.putExtra("BookId", bookId);
				// 进度条最大值
				intent_bookmark.putExtra("SeekBarMax", seekBarMax);
				// 设置进度条位置
				intent_bookmark.putExtra("SeekBarProgress", seekBarProgress);
				intent_bookmark.putExtra("BOOK_TYPE", BOOK_TYPE);
				intent_bookmark.putExtra("open", open);
				startActivity(intent_bookmark);
				finish();
				break;
			default:
		}
	}

	/**
	 * 阅读时显示的文字
	 */
	private void setReadDisplay() {
		// Builds the floating page label once. onProgressChanged only changes its text and shows
		// it.
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View readWindow = layoutInflater.inflate(R.layout.read_display, null);
		readDisplayText = (TextView) readWindow
				.findViewById(R.id.read_display_text);
		readDisplayPopupwindow = new PopupWindow(readWindow,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * 亮度设置
	 */
	private void setBrightNess() {
		View view = LayoutInflater.from(this).inflate(R.layout.brightness,
				null);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.brightSeekBar);
		final WindowManager.LayoutParams lp = getWindow().getAttributes();
		// 初始化的时候读取上次调整的亮度，没有保存过则默认为5
		brightness = (new DataSaveAndRead(this)).readData("E-Reader",
				"brightness", 5);
		seekBar.setProgress(brightness);
		// A stored 0 is raised to 1 so the window brightness is never set to zero. The slider
		// itself still shows 0.
		if (brightness == 0) {
			brightness = 1;
		}
		// Maps the slider step to the window's 0.0–1.0 brightness. For example, 5 becomes 0.5, and
		// the clamped minimum becomes 0.1.
		lp.screenBrightness = brightness / 10.0f;
		getWindow().setAttributes(lp);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				// 停止滑动的时候去将亮度保存
				(new DataSaveAndRead(seekBar.getContext())).saveData(
						"E-Reader", "brightness", brightness);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// The unclamped progress is kept for saving, and only the local copy is raised to
				// 1 for the window.
				brightness = progress;
				if (progress == 0) {
					progress = 1;
				}
				lp.screenBrightness = progress / 10.0f;
				getWindow().setAttributes(lp);
			}
		});
		// The popup wraps the brightness slider. onTouchEvent, the toolbar buttons and orientation
		// changes open or close it.
		seekBarPopupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
		// Empties both catalog lists when the activity is destroyed, including the list that backs
		// the adapter.
		CatalogName.clear();
		CatalogSrc.clear();
	}
}
