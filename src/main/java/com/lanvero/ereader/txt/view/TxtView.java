/*
 * Shows a GB2312 plain-text file as pages of 40 lines inside a scroll view, with page turns, a
 * page seek bar, brightness and text-size popups, and bookmarks. onCreate starts MyAsyncTask: init
 * counts the file's lines off the UI thread, then onPostExecute builds gestures, toolbars and
 * popups, loads the first page through showText and starts TimerLoop to restore a saved scroll
 * offset. showText re-reads the file from its start for each page, and mHandler puts the text on
 * screen at the page's top or bottom. Taps and swipes scroll by whole lines within a page and call
 * showText at the page's edges. The position is saved to shared preferences in onPause and to the
 * book database in onDestroy.
 */
package com.lanvero.ereader.txt.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvero.ereader.BaseActivity;
import com.lanvero.ereader.BooksListActivity;
import com.lanvero.ereader.R;
import com.lanvero.ereader.ShelfActivity;
import com.lanvero.ereader.db.service.BookService;
import com.lanvero.ereader.db.service.BookmarkService;
import com.lanvero.ereader.epub.view.EpubBookMarkAct;
import com.lanvero.ereader.epub.view.EpubIntroductionAct;
import com.lanvero.ereader.model.Bookmark;
import com.lanvero.ereader.utils.AnimationEffectUtils;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.DataSaveAndRead;
import com.lanvero.ereader.utils.MyException;
import com.lanvero.ereader.utils.TimeHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own listener for toolbar and popup clicks, for touches on the scroll view,
 * and for SwanTextView's pre-draw callback. That callback keeps mCurBottom current: the largest
 * scroll offset of the laid-out page, or -1 right after a new page is set. The helper threads and
 * the page-turn methods read this value to know when a page has been laid out and when the reader
 * is at its bottom.
 */
public class TxtView extends BaseActivity implements SwanTextView.OnPreDrawListener,
		View.OnClickListener, View.OnTouchListener {

	private String TAG = "TxtView";

	//txt文件的编码类型
	private static String ENCODING = "GB2312";

	//txt书籍类型标识
	private static final int BOOK_TYPE = 1;

	private LayoutInflater mLayoutInflater;
	/**
	 * The txt_view layout, inflated in onPreExecute. init and the setup methods look up widgets in
	 * it, and it becomes the content view only at the end of onPostExecute.
	 */
	private View view;
	/**
	 * The Bundle from onCreate, handed to init. init replaces its own copy with the intent extras
	 * when there are any.
	 */
	private Bundle savedInstanceState;

	//字符输入输出流对象，mStringBuilder为组装字符串对象
	private InputStreamReader mIsReader = null;
	/**
	 * Reader opened by showText for each page it loads. mHandler closes it together with
	 * mBufferedReaders once the page text has been set.
	 */
	private InputStreamReader mIsReaders = null;
	private StringBuilder mStringBuilder = null;

	//分块IO读缓存类
	private BufferedReader mBufferedReader = null;
	private BufferedReader mBufferedReaders = null;

	private SwanTextView mTextShow;
	private TextView page;
	private TextView lastPage;//显示上次读到的页
	private TextView bookname;//显示书名
	private TextView mTextbookname;//显示顶部书名
	private ScrollView mScrollView;

	//触屏监听
	private GestureDetector mGestureDetector;

	//用于确定文件路径
	private String path;
	private String name;

	// 每页显示的行数
	private static final int Lines = 40;

	//文件总行数
	private int  lineCount = 0;
	//lineCount%Lines计算出不够一页的剩余行数
	private int  lineLeft = 0;

	//由总行数确定全页的总页数，与表尾一页（不足Lines行）共pageCount页
	private int  pageCount = 0;
	//当前页
	private int pageSize = 0;

	//上一次读取书关闭前的记录
	private static final String DOCUMENT_VIEW_STATE_PREFERENCES = "E-Reader";
	/**
	 * Zero-based page the book was last left on, or -1 when none was found; a long press shows it
	 * plus one. pageSize is one-based once showText has run. So init loads this saved zero-based
	 * value into pageSize, and showText's increment brings it back to the same page: saved 4
	 * becomes pageSize 5, the fifth page.
	 */
	private int  readFlag = -1;

	//书签显示标志
	private boolean bookMarkEvent = false;
	/**
	 * How the activity was opened, compared with Contants.BOOKSHELF_OPEN and BOOKLIST_OPEN when
	 * Back is pressed, and passed on as the "open" extra to the screens this one starts.
	 */
	private int open;
	private TableLayout toolRelativeLayout;
	private LinearLayout progressRelativeLayout;
	private TextView bottomCoverText;
	private PopupWindow seekBarPopupWindow;
	private PopupWindow zoomPopupWindow;
	private PopupWindow searchPopupWindow;
	private PopupWindow bookmarkPopupWindow;
	private PopupWindow settingPopupWindow;
	private PopupWindow readDisplayPopupwindow;

	private Button bookShelf;
	private Button brightnessBtn;
	private Button zoom;
	private Button bookmark;
	private Button display;
	private Button search;

	private Button book_synopsis;//简介
	private Button book_catalog;//目录
	private Button book_bookmark;//书签
	private Button book_turn;//自动翻页
	private Button book_effect_button;
	private RelativeLayout book_effect_layout;
	private Button crossfade_effect_button;
	private RelativeLayout crossfade_effect_layout;
	private Button no_effect_button;
	private RelativeLayout no_effect_layout;
	private TextView readDisplayText;

	/**
	 * Progress is the zero-based page (pageSize - 1), and the maximum is pageCount - 1. showText
	 * moves it on each page load, and a drag on it picks the page to jump to.
	 */
	public SeekBar readSeekBar;
	public SeekBar short_readSeekBar;

	//退出时是否删除临时文件
	private boolean saveFlag = true;

	/**
	 * Toggled by the auto-turn button. In this class it only decides which on/off background that
	 * button shows.
	 */
	private boolean turnFlig = false;

	//恢复阅读时的滚动位置
	private int scrollY;

	//TimerLoop循环标志
	private boolean mStopLoop = true;

	//屏幕的高度
	private int mScreenHeigth;

	//屏幕的宽度
	private int mScreenWidth;

	//每次翻动的滚动距离
	private int jump;

	//首次读取，还未滑动界面
	private boolean firstRead = true;
	//利用拖动seekbar来读取
	private boolean barRead = false;

	/**
	 * Name of the opened file. The book title is taken from it when no BookName and BookId came
	 * with the intent.
	 */
	private String fileName;

	private int brightness;
	/**
	 * Text size in the units passed to setTextSize. The zoom buttons move it between 17 and 29 in
	 * steps of 3, which are exactly the cases getScroll handles. It is saved under "textSize" and
	 * reapplied by mHandler on every message.
	 */
	private int textSize = 17;

	/**
	 * Progress dialog shown while the book opens. mHandler dismisses it when it handles its first
	 * message.
	 */
	private ProgressDialog pd;

	//书名与ID
	private String bookfilename;
	/**
	 * Set from BookId only when the intent carried both a BookName and a BookId, and 0 otherwise.
	 * It is stored as the book id in new bookmarks.
	 */
	private int bookfileid;
	/**
	 * Key for this book in shared preferences. It stays null when the book was not opened with a
	 * name and an id, and onPause then saves no position.
	 */
	private String bookfileidStr;

	private List<Bookmark> bookmarkList = null;

	//书ID
	private int bookId = -1;
	
	/**
	 * True only while the user drags the page seek bar, so the page popup appears for drags and
	 * not for progress set by showText.
	 */
	private boolean readDisplayShow = false;
	/**
	 * True while a saved scroll offset still has to be restored. TimerLoop keeps posting
	 * ARROW_SCROLL while it holds, and the ARROW_SCROLL case clears it once the offset is reached.
	 */
	private boolean savePreference = false;
	private AnimationEffectUtils mAnimationEffect = new AnimationEffectUtils();
	/**
	 * True while the toolbars are hidden. Menu, long press and single tap flip it, and onClick
	 * ignores every click while it is true.
	 */
	private boolean toolRelativeLayoutisInVisible = true;
	/**
	 * Direction flags read by showText. Each caller sets turnPage, turnBeforepage or barRead
	 * before the call, and showText clears all of them afterwards. Both start true, with
	 * firstRead, so the first showText call takes the forward path.
	 */
	private boolean turnPage = true;
	private boolean turnBeforepage = true;
	
	//手势位置坐标
	private int mRawX = 0;
	/**
	 * Where the finger went down, in view coordinates. onTouch compares it with the lift point in
	 * mCurX and mCurY to detect a horizontal swipe.
	 */
	private int mRawY = 0;
	private int mCurX = 0;
	private int mCurY = 0;
	
	//最大滚动位置
	private volatile int mCurBottom = -1;

	/**
	 * The first three codes are handled by mHandler and the last two by runHandler.
	 */
	private final static int ARROW_UP = 1;
	private final static int ARROW_DOWN = 2;
	private final static int ARROW_SCROLL = 3;
	private final static int RUN_SCROLLTO = 4;
	private final static int BOOKMARK_SCROLLTO = 5;

	//滚动条滚动距离是否达到最大距离
	private volatile boolean runRunning = true;
	//书签对应位置
	private volatile boolean bmRunRunning = true;

	/**
	 * Runs scroll moves that have to wait for the new page's layout. Background threads post to it
	 * once mCurBottom matches the current bounds of the text view and the scroll view.
	 */
	private final Handler runHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RUN_SCROLLTO:
				// Puts a page reached by going back at its bottom, so reading continues upward
				// from where the next page began.
				mScrollView.scrollTo(0, mCurBottom);
				runRunning = false;
				break;
			case BOOKMARK_SCROLLTO:
				// Scales the bookmark's saved offset by the ratio between this layout's maximum
				// scroll and the one stored with the bookmark. Example: offset 600 saved with a
				// bottom of 1200, current bottom 1800, gives round(0.5 × 1800) = 900.
				int mSrollY = Math.round(EpubBookMarkAct.bookMarkScrollY/(float)EpubBookMarkAct.bookMarkBottom*mCurBottom);
				Log.e("EpubBookMarkAct.bookMarkScrollY", EpubBookMarkAct.bookMarkScrollY + "");
				Log.e("EpubBookMarkAct.bookMarkBottom", EpubBookMarkAct.bookMarkBottom + "");
				Log.e("********", EpubBookMarkAct.bookMarkScrollY/(float)EpubBookMarkAct.bookMarkBottom + "");
				Log.e("bottom", mCurBottom + "");
				Log.e("mSrollY", mSrollY + "");
				// Shifts the scaled offset by a text-size correction and snaps it down to a whole
				// line, so the view does not open cut through a line.
				scrollY = getScroll(mSrollY);
				Log.e("LineHeight scrollY", scrollY + "");
				Log.e("mTextShow.getLineHeight()", mTextShow.getLineHeight() + "");
				mScrollView.scrollTo(0, scrollY);
				// Ends the polling thread started in init, so the bookmark jump runs once.
				bmRunRunning = false;
				break;
			}
		}
	};

	/**
	 * Runs on the UI thread and puts the text that showText built on screen, or restores a saved
	 * offset for TimerLoop.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Text size and the 30-pixel extra line spacing are set before cutScreen, because
			// cutScreen divides by the line height and needs the final value.
			mTextShow.setTextSize(textSize);
			mTextShow.setLineSpacing(30, 1);
			cutScreen();
			// The first message after opening ends the loading dialog. Later messages find it
			// already dismissed.
			if (pd.isShowing())
				pd.dismiss();

			switch (msg.what) {
			case ARROW_UP:
				// Must be true before the thread below starts, or its loop would end at once.
				runRunning = true;

				mTextShow.setText("");
				mTextShow.setText((CharBuffer) msg.obj);
				try {
					// The page's text is already in the message, so both readers opened by
					// showText are closed here.
					mBufferedReaders.close();
					mIsReaders.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Waits until onPreDraw has recomputed mCurBottom for the new text, then asks
				// runHandler to scroll to that bottom. runHandler clears runRunning when it does,
				// which stops the loop.
				new Thread() {
					public void run() {
						while (runRunning) {
							if (mCurBottom == mTextShow.getBottom()
									- mScrollView.getHeight()) {
								Message msg = runHandler.obtainMessage(RUN_SCROLLTO);
								runHandler.sendMessage(msg);
							}
						}
					}
				}.start();
				break;
			case ARROW_DOWN:
				mTextShow.setText("");
				mTextShow.setText((CharBuffer) msg.obj);
				// Pages reached going forward, by the seek bar, or on first open start at the top.
				mScrollView.scrollTo(0, 0);
				try {

					mBufferedReaders.close();
					mIsReaders.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				break;

				case ARROW_SCROLL:
					// Restores the saved scroll offset. The scroll view cannot go past its
					// content, so TimerLoop repeats this until the offset sticks, or is found past
					// the laid-out page's end, then both flags end the loop.
					mScrollView.scrollTo(0, scrollY);
					if (scrollY == mScrollView.getScrollY() || (mCurBottom != -1 && scrollY > mCurBottom)) {
						savePreference = false;
						mStopLoop = false;
					}
					
					break;

				default:
					super.handleMessage(msg);
				}
			}
			};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title bar must be turned off before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.setContentView(R.layout.main);
		this.savedInstanceState = savedInstanceState;
		mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The slow work, reading the whole file to count its lines, runs in the task's background
		// step while the main layout is on screen.
		new MyAsyncTask().execute("");
	}

	/**
	 * Runs on the task's background thread. It works out the book's name, id and path from the
	 * intent, picks the starting page and scroll offset, looks up the reading widgets, and counts
	 * the file's lines to set lineCount, lineLeft and pageCount.
	 */
	private void init(Bundle savedInstanceState) {
		
		if (this.getIntent().getExtras() != null) {
			savedInstanceState = this.getIntent().getExtras();
			if (savedInstanceState.containsKey("BookName")) {
				name = savedInstanceState.getString("BookName");
			}

			if (savedInstanceState.containsKey("BookId")) {
				bookId = savedInstanceState.getInt("BookId");
			}
			
			if(savedInstanceState.containsKey("open")) {
				open = savedInstanceState.getInt("open");
			}

		}

		// path is set only for a file: URI. The reading code opens the file from path.
		Uri uri = getIntent().getData();
		if (uri.getScheme().equals("file")) {
			path = uri.getPath();
		}
		

		//为了固定书签的书名，于是从书架中找，若有则不从文件名读取
		if (name != null && bookId > -1) {
			//从书架打开书籍的显示是书签状态
			bookMarkEvent = true;
			bookfilename = name;
			bookfileid = bookId;
			bookfileidStr = Integer.toString(bookfileid);
		} else {

			// Without a shelf entry, the title is the file name up to its first dot; for example
			// "novel.part1.txt" gives "novel".
			File file = new File(uri.getPath());
			fileName = file.getName();
			bookfilename = fileName.substring(0, fileName.indexOf("."));

		}
		
		// Static flags set by the bookmark screen choose the start. Opening from a bookmark goes
		// to that bookmark's page, and a thread waits for the page's layout before posting
		// BOOKMARK_SCROLLTO. The flag is cleared so the jump happens for this opening only.
		if (EpubBookMarkAct.bookMarkListener) {
			//从书签打开时跳到书签所在页
			readFlag = EpubBookMarkAct.bookMarkPage - 1;
			pageSize = readFlag;
			new Thread() {
				public void run() {
					while (bmRunRunning) {
						if (mTextShow != null && mCurBottom == mTextShow.getBottom()
								- mScrollView.getHeight()) {
							Message msg = runHandler.obtainMessage(BOOKMARK_SCROLLTO);
							runHandler.sendMessage(msg);
						}
					}
				}
			}.start();
			savePreference = true;
			EpubBookMarkAct.bookMarkListener = false;
		} else if (EpubBookMarkAct.nextPageListener) {
			pageSize = 0;
			EpubBookMarkAct.nextPageListener = false;
		} else {
			//书签为关闭的时使用shareperference来读入跳转位置；
			SharedPreferences DocViewSharedPreferences = getSharedPreferences(
					DOCUMENT_VIEW_STATE_PREFERENCES, MODE_PRIVATE);
			// The page is kept under the book id and the scroll offset under the id plus "_2",
			// matching onPause.
			if (DocViewSharedPreferences.contains(bookfileidStr)) {
				readFlag = DocViewSharedPreferences.getInt(bookfileidStr, 0);
				pageSize = readFlag;
				scrollY = DocViewSharedPreferences.getInt(bookfileidStr+"_2", 0);
				savePreference = true;

			}
		}
		
		// A BookSize extra overrides any page chosen above and starts that page at its top.
		if (this.getIntent().getExtras() != null) {
			if (savedInstanceState.containsKey("BookSize")) {
				pageSize = savedInstanceState.getInt("BookSize");
				scrollY = 0;
			}
		}
		
		mTextbookname = (TextView) view.findViewById(R.id.text_bookname);
		mTextbookname.setText(bookfilename);

		mScrollView = (ScrollView) view.findViewById(R.id.text_show_scroll);
		mScrollView.setOnTouchListener(this);

		mTextShow = (SwanTextView) view.findViewById(R.id.text_show);
		mTextShow.setOnPreDrawListener(this);
		
		toolRelativeLayout = (TableLayout) view.findViewById(R.id.txt_tools);
		// The toolbars start hidden so that toolRelativeLayoutisInVisible, which starts true,
		// matches them.
		toolRelativeLayout.setVisibility(View.INVISIBLE);
		
		progressRelativeLayout = (LinearLayout) view.findViewById(R.id.txt_progressTools);
		progressRelativeLayout.setVisibility(View.INVISIBLE);
		
		bottomCoverText = (TextView) view.findViewById(R.id.txt_bottomcover);
		// Cover below the text that cutScreen sizes to the leftover pixels under the last whole
		// visible line.
		bottomCoverText.setVisibility(View.VISIBLE);

		//获取行数
		try {
			// Reads the file once just to count lines, with the same encoding showText uses, so
			// page limits match the text that is shown.
			mIsReader = new InputStreamReader(new FileInputStream(path),
					ENCODING);
			mBufferedReader = new BufferedReader(mIsReader);
			while((mBufferedReader.readLine()) != null) {
				lineCount = lineCount + 1;
			}
	        // A partial last page counts as a page. 85 lines give lineLeft 5 and pageCount 3; 80
	        // lines give lineLeft 0 and pageCount 2.
	        lineLeft = lineCount % Lines;
			if (lineLeft != 0) {
				pageCount = lineCount / Lines + 1;
			} else {
				pageCount =lineCount / Lines;
			}

			mBufferedReader.close();
			mIsReader.close();

		} catch (Exception e) {
			MyException.receiveException(this, e, "书籍格式异常！");
		}

	}

	/**
	 * Loads one page and hands it to mHandler. The flags the caller set choose the direction:
	 * going back lowers pageSize, anything else raises it. The file is reopened and the lines of
	 * all earlier pages are skipped. Up to 40 lines are then joined with newlines, and the result
	 * goes to mHandler as ARROW_UP or ARROW_DOWN.
	 */
	private void showText() throws IOException {
		
		// Going back never drops below page 1, and going forward never passes pageCount. A
		// seek-bar jump sets pageSize to the zero-based progress first, so progress 4 becomes page
		// 5 here.
		if (turnPage == false && firstRead == false && barRead == false) {

			if (turnBeforepage) {
				if (pageSize > 1)
					pageSize--;
			}
		} else {

			if (pageSize < pageCount) {
				pageSize++;
			}
		}
		
		int i = 0;

		int size = 0;
		// Number of lines on this page: 40 on every full page, and lineLeft on the last page
		// unless the line count divides evenly.
		if (pageSize < pageCount) {
			size = Lines;

		} else if (pageSize == pageCount) {
			//行数正好整除时最后一页也是满页
			size = lineLeft == 0 ? Lines : lineLeft;

		}
		
		// The file is read from its start each time, so a page turn costs time in proportion to
		// the page number.
		mIsReaders = new InputStreamReader(new FileInputStream(path),
				ENCODING);
		mBufferedReaders = new BufferedReader(mIsReaders);

		mStringBuilder = new StringBuilder();
		
		if (turnPage == true || turnBeforepage == true || firstRead == true || barRead == true) {
			// Skips (pageSize - 1) × 40 lines: one read here plus 1 to 79 in the loop for page 3
			// skips 80 lines.
			if(pageSize > 1) {
				//跳过前面各页的行
				if (mBufferedReaders.readLine() != null) {
					for (int j = 1; j < (pageSize-1) * Lines; j++) {
						 mBufferedReaders.readLine();
					}
				}
			}
			
			// The first line of the page, followed by size - 1 more, each after a "\n".
			String readShow  = mBufferedReaders.readLine();
			if(readShow != null) {
				for (i = 1; i < size; i++) {
					readShow = readShow + "\n" + mBufferedReaders.readLine();
				}
			}

			readShow = readShow.replaceAll("\r", " ");//Windows下的换行符为 “\r\n”,把\r替换为空格
			
			mStringBuilder.append(readShow);

			// Going back is sent as ARROW_UP so the page opens at its bottom. The other cases are
			// sent as ARROW_DOWN so the page opens at its top.
			if (turnPage == false && firstRead == false && barRead == false) {
				if (turnBeforepage == true) {

					Message msg = mHandler.obtainMessage(ARROW_UP);
					msg.obj = CharBuffer.wrap(mStringBuilder.toString());
					mHandler.sendMessage(msg);
				}
			} else {

				Message msg = mHandler.obtainMessage(ARROW_DOWN);
				msg.obj = CharBuffer.wrap(mStringBuilder.toString());
				mHandler.sendMessage(msg);
			}
			
			// Setting progress here also refreshes the page label through onProgressChanged.
			readSeekBar.setProgress(pageSize - 1);

			// With all flags cleared, a later call that sets none of them changes nothing and
			// loads nothing, so each caller must set its own flag before calling.
			firstRead = false;
			barRead = false;
			turnPage = false;
			turnBeforepage = false;
			// Marks the layout as stale, so the bottom checks in toNextPage and in the waiting
			// threads do not use the previous page's limit.
			mCurBottom = -1;
		}
	}

	/**
	 * On a change to portrait or landscape, if the brightness, zoom or page popup is open, all
	 * three are closed so none stays anchored to the old layout.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (seekBarPopupWindow.isShowing()
					|| readDisplayPopupwindow.isShowing()
					|| zoomPopupWindow.isShowing()) {
				seekBarPopupWindow.dismiss();
				readDisplayPopupwindow.dismiss();
				zoomPopupWindow.dismiss();
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (seekBarPopupWindow.isShowing()
					|| readDisplayPopupwindow.isShowing()
					|| zoomPopupWindow.isShowing()) {
				seekBarPopupWindow.dismiss();
				readDisplayPopupwindow.dismiss();
				zoomPopupWindow.dismiss();
			}
		}
	}

	/**
	 * Counts i down to zero without yielding. TimerLoop uses it as a short spin between posts.
	 */
	public void loop(long i) {
		while (i > 0) {
			i--;
		}
	}

	/**
	 * Called by SwanTextView before it draws. It recomputes the maximum scroll offset from the
	 * text view's bottom and the scroll view's height, not from the value passed in.
	 */
	public void onPreDraw(int bottom) {
		mCurBottom = mTextShow.getBottom() - mScrollView.getHeight();
		Log.e(TAG, "mCurBottom " + mCurBottom);
	}

	private void cutScreen() {
		// 获取屏幕尺寸，预留40，按整行高度计算每次滚动的距离
		mScreenHeigth = this.getWindowManager().getDefaultDisplay().getHeight();
		mScreenWidth = this.getWindowManager().getDefaultDisplay().getWidth();

		int tempHeight = (mScreenHeigth - 40);

		// Scrolling moves by whole lines. With a height of 1280, tempHeight is 1240; a line height
		// of 50 gives 24 lines, so jump is 1200 and the cover is 40 pixels tall.
		int tempJump = tempHeight / mTextShow.getLineHeight();
		jump = tempJump * mTextShow.getLineHeight();

		bottomCoverText.setHeight(tempHeight - jump);

	}
	
	/**
	 * Converts a scroll offset into a line-aligned offset for the current text size. A correction
	 * of count lines is chosen from the current textSize, from the bookmark's saved text size, and
	 * from whether this layout's maximum scroll is larger or smaller than the one stored with the
	 * bookmark. The offset is then rounded down to a multiple of the line height.
	 */
	private int getScroll(int scroll) {
		Log.e("...scroll", scroll + "");
		Log.e("...scroll/height", (float)scroll / mTextShow.getLineHeight() + "");
		Log.e("...lineheight", mTextShow.getLineHeight() + "");
		Log.e("...getScroll", scroll / mTextShow.getLineHeight() * mTextShow.getLineHeight() + "");
		int count = 0;
		
		// Only the five zoom sizes 17, 20, 23, 26 and 29 have cases. Any other size, or a size gap
		// with no matching branch, leaves count at 0.
		switch (textSize){
			case 17:
				if (mCurBottom > EpubBookMarkAct.bookMarkBottom) {
				} else if (mCurBottom <= EpubBookMarkAct.bookMarkBottom
						&& mCurBottom < EpubBookMarkAct.bookMarkBottom) {

					int mTempint17 = 17 - EpubBookMarkAct.bookMarkTextSize;
					if (mTempint17 == -12)
						count = -3;
					else if (mTempint17 == -9)
						count = -2;
					else if (mTempint17 == -6) {
						count = -1;
					}
				}
				break;
			case 20:
				if (mCurBottom > EpubBookMarkAct.bookMarkBottom) {
				} else if (mCurBottom <= EpubBookMarkAct.bookMarkBottom
						&& mCurBottom < EpubBookMarkAct.bookMarkBottom) {

					int mTempint20 = 20 - EpubBookMarkAct.bookMarkTextSize;
					if (mTempint20 == -9)
						count = -2;
					else if (mTempint20 == -6) {
						count = -1;
					}
				}
				break;
			case 23:
				if (mCurBottom > EpubBookMarkAct.bookMarkBottom) {

					int mTempint23 = 23 - EpubBookMarkAct.bookMarkTextSize;
					if (mTempint23 == 6)
						count = 2;
				} else if (mCurBottom < EpubBookMarkAct.bookMarkBottom) {
					int mTempint23 = 23 - EpubBookMarkAct.bookMarkTextSize;

					if (mTempint23 == -6)
						count = -1;
				}
				break;
			case 26:
				if (mCurBottom > EpubBookMarkAct.bookMarkBottom) {

					int mTempint26 = 26 - EpubBookMarkAct.bookMarkTextSize;
					if (mTempint26 == 9)
						count = 3;
					else if (mTempint26 == 6)
						count = 2;
				} else {
					int mBottom = EpubBookMarkAct.bookMarkBottom;
				}
				break;
			case 29:
				if (mCurBottom > EpubBookMarkAct.bookMarkBottom) {

					int mTempint29 = 29 - EpubBookMarkAct.bookMarkTextSize;
					if (mTempint29 == 12)
						count = 4;
					else if (mTempint29 == 9)
						count = 3;
					else if (mTempint29 == 6)
						count = 2;
				} else {
					int mBottom = EpubBookMarkAct.bookMarkBottom;
				}
				break;
		}
		Log.e("count: ", count + "");
		// Example: size 23, bookmark size 17, larger current bottom gives count 2. With scroll 905
		// and line height 50, the result is (18 - 2) × 50 = 800.
		return (scroll / mTextShow.getLineHeight() - count) * mTextShow.getLineHeight();
	}
	
	/**
	 * Rescales an offset saved when the page's maximum scroll was bottom to this layout's
	 * mCurBottom, then snaps it through getScroll. 300 saved against 1200 with a current bottom of
	 * 1800 becomes 450 before snapping.
	 */
	private int getNewScroll(int scroll, int bottom) {
		Log.e("...new Scroll", (float)scroll/bottom*mCurBottom + "");
		
		return getScroll(Math.round((float)scroll/bottom*mCurBottom));
	}

	/**
	 * Touch handler for the scroll view. Returning true consumes every event, so the ScrollView
	 * never scrolls by dragging, and all movement goes through toNextPage and toBeforePage.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		// jump is recomputed before the gesture detector sees the event, so a tap turns by the
		// current line height.
		cutScreen();
		mGestureDetector.onTouchEvent(event);
		// The else-if chain closes at most one open popup per touch event.
		if (seekBarPopupWindow.isShowing()) {
			seekBarPopupWindow.dismiss();
		}else if(zoomPopupWindow.isShowing()) {
			zoomPopupWindow.dismiss();
		}else if (searchPopupWindow.isShowing()) {
			searchPopupWindow.dismiss();
		}else if (bookmarkPopupWindow.isShowing()) {
			bookmarkPopupWindow.dismiss();
		}else if (settingPopupWindow.isShowing()) {
			settingPopupWindow.dismiss();
		}else if (readDisplayPopupwindow.isShowing()) {
			readDisplayPopupwindow.dismiss();
		}
		
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mRawX = (int) event.getX();
			mRawY = (int) event.getY();
			break;
		case MotionEvent.ACTION_UP:
			mCurX = (int) event.getX();
			mCurY = (int) event.getY();
			// A horizontal move of more than 50 pixels between down and up counts as a swipe:
			// leftward goes forward and rightward goes back.
			if(mCurX - mRawX < -50)
				toNextPage(jump);
			else if(mCurX - mRawX > 50)
				toBeforePage(jump);
			break;
		}
		return true;
	}


	/**
	 * Menu slides both toolbars in or out over 200 ms and closes one open popup. Search and Home
	 * are consumed with no action.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			
			if(toolRelativeLayoutisInVisible) {
				mAnimationEffect.translation(toolRelativeLayout, 0, 0, -toolRelativeLayout.getHeight(), 0, 200, true);
				mAnimationEffect.translation(progressRelativeLayout, 0, 0, progressRelativeLayout.getHeight(), 0, 200, true);
				toolRelativeLayoutisInVisible = false;
			} else {
				mAnimationEffect.translation(toolRelativeLayout, 0, 0, 0, -toolRelativeLayout.getHeight(), 200, false);
				mAnimationEffect.translation(progressRelativeLayout, 0, 0, 0, progressRelativeLayout.getHeight(), 200, false);
				toolRelativeLayoutisInVisible = true;
			}
						
			if (seekBarPopupWindow.isShowing()) {
				seekBarPopupWindow.dismiss();
			}else if(zoomPopupWindow.isShowing()) {
				zoomPopupWindow.dismiss();
			}else if (searchPopupWindow.isShowing()) {
				searchPopupWindow.dismiss();
			}else if (bookmarkPopupWindow.isShowing()) {
				bookmarkPopupWindow.dismiss();
			}else if (settingPopupWindow.isShowing()) {
				settingPopupWindow.dismiss();
			}else if (readDisplayPopupwindow.isShowing()) {
				readDisplayPopupwindow.dismiss();
			}

			res = true;

		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {

			res = true;

		} else if (keyCode == KeyEvent.KEYCODE_HOME) {

			res = true;

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back returns to the shelf or to the book list, depending on how the book was opened.
			// For any other open value, the key is still consumed and the screen stays.
			if (open == Contants.BOOKSHELF_OPEN) {
				Intent intent = new Intent(this, ShelfActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				this.finish();
			}
			else if (open == Contants.BOOKLIST_OPEN) {
				Intent intent = new Intent(this, BooksListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				this.finish();
			}
			
			res = true;

		} else {
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}

	/**
	 * Creates the gesture detector that onTouch feeds.
	 */
	private void titleBarMove() {
		mGestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					public void onLongPress(MotionEvent e) {
						super.onLongPress(e);
						// A long press shows the last-read page, as the one-based page or 0 when
						// none was saved, and brings up the toolbars if they are hidden.
						if (readFlag != -1)
							lastPage.setText((readFlag + 1) + "");
						else
							lastPage.setText("0");

						if(toolRelativeLayoutisInVisible) {
							mAnimationEffect.translation(toolRelativeLayout, 0, 0, -toolRelativeLayout.getHeight(), 0, 200, true);
							mAnimationEffect.translation(progressRelativeLayout, 0, 0, progressRelativeLayout.getHeight(), 0, 200, true);
							toolRelativeLayoutisInVisible = false;
						}

					}

					public boolean onSingleTapUp(MotionEvent e) {

						// A tap while the toolbars show only hides them. Otherwise, a tap on the
						// right half goes forward and a tap on the left half goes back, except in
						// the bottom 80 pixels.
						if (!toolRelativeLayoutisInVisible) {
							mAnimationEffect.translation(toolRelativeLayout, 0, 0, 0, -toolRelativeLayout.getHeight(), 200, false);
							mAnimationEffect.translation(progressRelativeLayout, 0, 0, 0, progressRelativeLayout.getHeight(), 200, false);
							toolRelativeLayoutisInVisible = true;
						} else if (e.getX() > mScreenWidth / 2
								&& e.getY() < mScreenHeigth - 80) {
							toNextPage(jump);
						} else if (e.getX() < mScreenWidth / 2
								&& e.getY() < mScreenHeigth - 80) {
							toBeforePage(jump);
						}
						return super.onSingleTapUp(e);
					}
				});

	}
	
	/**
	 * Moves forward by jumps pixels. The next page is loaded when the view is already at the
	 * page's maximum scroll, or when the text is shorter than the screen. On the last page it
	 * shows a toast instead. Right after a page load, mCurBottom is -1, so the first check fails
	 * until the page has been drawn.
	 */
	private void toNextPage(int jumps) {
		//已滚动到本页底部时读取下一页
		if (mScrollView.getScrollY() == mCurBottom) {
			if (pageSize == pageCount) {
				Toast.makeText(getBaseContext(), "已经是最后一页", Toast.LENGTH_SHORT)
						.show();
			} else if (pageSize < pageCount && pageSize > 0) {
				try {

					turnPage = true;
					showText();
				} catch (IOException IOe) {
					IOe.printStackTrace();
				}
			}

		} else if (mTextShow.getBottom() < mScreenHeigth) {

			if (pageSize == pageCount) {
				Toast.makeText(getBaseContext(), "已经是最后一页", Toast.LENGTH_SHORT)
						.show();
			} else if (pageSize < pageCount && pageSize > 0) {
				try {

					turnPage = true;

					showText();
				} catch (IOException IOe) {

					IOe.printStackTrace();
				}
			}

		} else {

			// Read-animation setting 2 fades the text in from 0.1 to full opacity over 500 ms
			// before the scroll. Other values scroll with no effect.
			switch (app.readAnimFlag) {
			case 2:
				mAnimationEffect.crossFade(mTextShow, 0.1f, 1.0f, 500, true);
				break;
			default:
				break;
			}
			mScrollView.scrollTo(0, mScrollView.getScrollY() + jumps);
		}
	}
	
	/**
	 * Moves back by jumps pixels, or, at the top of the page, loads the previous page. At the top
	 * of page 1 it opens the bookmark screen instead.
	 */
	private void toBeforePage(int jumps) {
		if (mScrollView.getScrollY() == 0 && pageSize != 1) {
			if (pageSize <= pageCount && pageSize > 1) {
				try {

					turnBeforepage = true;

					showText();
				} catch (IOException IOe) {

					IOe.printStackTrace();
				}
			}

		} else if (mScrollView.getScrollY() == 0 && pageSize == 1) {
			// Clearing saveFlag keeps onDestroy from deleting the temp book file when this screen
			// closes to open another reading screen. The same extras are passed as from the
			// toolbar buttons.
			saveFlag = false;
			Intent intent_bookmark = new Intent(this, EpubBookMarkAct.class);
			intent_bookmark.putExtra("BookFileName", bookfilename);
			intent_bookmark.putExtra("BookFileId", bookfileid);
			intent_bookmark.putExtra("BookFilePage", pageSize);
			intent_bookmark.putExtra("TotalPage", pageCount);
			intent_bookmark.putExtra("LastPage", lastPage.getText());
			intent_bookmark.putExtra("Path", path);
			intent_bookmark.putExtra("BookName", name);
			intent_bookmark.putExtra("BookId", bookId);
			intent_bookmark.putExtra("SeekBarProgress", readSeekBar.getProgress());
			intent_bookmark.putExtra("SeekBarMax", readSeekBar.getMax());
			intent_bookmark.putExtra("BOOK_TYPE", BOOK_TYPE);
			intent_bookmark.putExtra("open", open);
			
			startActivity(intent_bookmark);
			this.finish();

		} else {

			switch (app.readAnimFlag) {
			case 2:
				mAnimationEffect.crossFade(mTextShow, 0.1f, 1.0f, 500, true);
				break;
			default:
				break;
			}
			mScrollView.scrollTo(0, mScrollView.getScrollY() - jumps);
		}
	}

	/**
	 * Looks up the toolbar widgets and wires the page seek bar. This runs before the first
	 * showText, which sets the seek bar's progress.
	 */
	private void initToolsLayoutWight() {

		bookShelf = (Button) view.findViewById(R.id.txt_bookshelf);
		bookShelf.setOnClickListener(this);

		brightnessBtn = (Button) view.findViewById(R.id.txt_brightness);
		brightnessBtn.setOnClickListener(this);

		zoom = (Button) view.findViewById(R.id.txt_zoom);
		zoom.setOnClickListener(this);

		bookmark = (Button) view.findViewById(R.id.txt_bookmark);
		bookmark.setOnClickListener(this);

		page = (TextView) view.findViewById(R.id.txt_currentOrTotalPage);
		lastPage = (TextView) view.findViewById(R.id.txt_lastRead);
		bookname = (TextView) view.findViewById(R.id.txt_tool_read_bookname);
		book_synopsis = (Button) view.findViewById(R.id.txt_book_synopsis);
		book_synopsis.setOnClickListener(this);

		book_catalog = (Button) view.findViewById(R.id.txt_book_catalog);
		book_catalog.setOnClickListener(this);

		book_bookmark = (Button) view.findViewById(R.id.txt_book_bookmark);
		book_bookmark.setOnClickListener(this);

		readSeekBar = (SeekBar) view.findViewById(R.id.txt_readProgress);
		// The maximum is the last zero-based page, so 12 pages give a range of 0 to 11.
		readSeekBar.setMax(pageCount-1);
		page.setText((pageSize + 1) + " / " + pageCount+"当前书还剩"+(pageCount-(pageSize+1))+"页");
		readSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// 声明一个临时变量，作为滑块最后停留在什么位置 int型变量
			int stopProgress;

			public void onStopTrackingTouch(SeekBar seekBar) {

				try {
					
					// A drag that ends on the current page loads nothing. Otherwise, the
					// zero-based progress goes into pageSize, and showText's forward step turns it
					// into the one-based page.
					if (pageSize - 1 != stopProgress) {

						barRead = true;
						pageSize = stopProgress;

						showText();
					}
				} catch (IOException e) {

					e.printStackTrace();
				}
				
				// Closes the page popup 1.5 s after the drag ends. The popup is touched only
				// through runOnUiThread.
				new Thread(){
					@Override
					public void run() {
						super.run();
						try {
							sleep(1500);
							runOnUiThread(new Runnable() { public void run() {
							if (readDisplayPopupwindow.isShowing())
								readDisplayPopupwindow.dismiss();
							} });
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
					}
				}.start();
				readDisplayShow = false;

			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				readDisplayShow = true;
			}

			// 重写进度条发生变化时的事件
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				//进度条移动的时候改变页码文字
				stopProgress = progress;
				page.setText((progress + 1) + " / " + pageCount+"当前书还剩"+(pageCount-(progress+1))+"页");
				
				// The popup with the book name and page appears on the first change of a drag and
				// is then updated in place.
				if (readDisplayShow) {
					if (!readDisplayPopupwindow.isShowing()) {
						readDisplayText.setText(bookfilename + "\n" +"page" + (progress + 1));
						readDisplayPopupwindow.showAtLocation(readSeekBar,
								Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
								mScrollView.getHeight() - 180);
					} else if (readDisplayPopupwindow.isShowing()) {
						readDisplayText.setText(bookfilename + "\n" +"page" + (progress + 1));
					}
				}
				
			}

		});
	}

	/**
	 * Builds the brightness popup and applies the saved level, 5 when none is stored, as a window
	 * brightness of level / 10.
	 */
	private void setBrightNess() {
		View view = LayoutInflater.from(this).inflate(R.layout.brightness,
				null);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.brightSeekBar);

		final WindowManager.LayoutParams layoutParams = getWindow()
				.getAttributes();
		brightness = new DataSaveAndRead(TxtView.this).readData(
				DOCUMENT_VIEW_STATE_PREFERENCES, "brightness", 5);
		seekBar.setProgress(brightness);

		// Level 0 is raised to 1 when applied, so the window is never set darker than 0.1. The raw
		// progress is still what gets saved.
		if (brightness == 0) {
			brightness = 1;
		}
		layoutParams.screenBrightness = brightness / 10.0f;
		getWindow().setAttributes(layoutParams);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The level is saved only when the drag ends, not on each change.
				new DataSaveAndRead(seekBar.getContext()).saveData(
						DOCUMENT_VIEW_STATE_PREFERENCES, "brightness",
						brightness);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				brightness = progress;

				if (progress == 0) {
					progress = 1;
				}

				layoutParams.screenBrightness = progress / 10.0f;

				getWindow().setAttributes(layoutParams);

			}
		});

		seekBarPopupWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Loads the saved text size, keeping the current value when none is stored, and builds the
	 * zoom popup. Its two buttons are handled in onClick.
	 */
	private void setZoom() {
		View view = LayoutInflater.from(this).inflate(R.layout.zoom, null);
		
		textSize = new DataSaveAndRead(TxtView.this).readData(
				DOCUMENT_VIEW_STATE_PREFERENCES, "textSize", textSize);
		
		Button small = (Button) view.findViewById(R.id.smallButton);
		small.setOnClickListener(this);
		
		Button largh = (Button) view.findViewById(R.id.larghButton);
		largh.setOnClickListener(this);

		zoomPopupWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

	}

	/**
	 * Builds the search popup with its input field.
	 */
	private void setSearch() {
		View view = LayoutInflater.from(this).inflate(R.layout.search, null);
		searchPopupWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		final EditText text = (EditText) view.findViewById(R.id.read_search);
	}

	/**
	 * Builds the bookmark popup. Its add and cancel buttons are handled in onClick.
	 */
	private void setBookmark() {
		View view = LayoutInflater.from(this).inflate(R.layout.bookmark, null);
		Button ok = (Button) view.findViewById(R.id.addBookmark);
		ok.setOnClickListener(this);
		
		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		
		bookmarkPopupWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

	}

	/**
	 * Builds the reading-settings popup. The two effect rows act as a choice: the visible check
	 * mark shows whether readAnimFlag is 1 (no effect) or 2 (crossfade).
	 */
	private void setReadSetting() {
		View view = LayoutInflater.from(this).inflate(R.layout.read_setting,
				null);
		
		crossfade_effect_layout = (RelativeLayout) view.findViewById(R.id.Crossfade_effect_layout);
		crossfade_effect_layout.setOnClickListener(this);
		
		no_effect_layout = (RelativeLayout) view.findViewById(R.id.no_effect_layout);
		no_effect_layout.setOnClickListener(this); 
		
		book_turn = (Button) view.findViewById(R.id.read_auto_turn);
		book_turn.setOnClickListener(this);
		
		crossfade_effect_button =  (Button) view.findViewById(R.id.Crossfade_effect_button);
		crossfade_effect_button.setVisibility(View.INVISIBLE);
		
		no_effect_button = (Button) view.findViewById(R.id.no_effect_button);
		no_effect_button.setVisibility(View.VISIBLE);
		
		if (app.readAnimFlag == 1){
			crossfade_effect_button.setVisibility(View.INVISIBLE);
			no_effect_button.setVisibility(View.VISIBLE);
		}else if(app.readAnimFlag==2){
			crossfade_effect_button.setVisibility(View.VISIBLE);
			no_effect_button.setVisibility(View.INVISIBLE);
		}
		
		settingPopupWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

	}

	/**
	 * Builds the small popup that shows the book name and page while the seek bar is dragged.
	 */
	private void setReadDisplay() {
		View view = LayoutInflater.from(this)
				.inflate(R.layout.read_display, null);
		readDisplayText = (TextView) view.findViewById(R.id.read_display_text);

		readDisplayPopupwindow = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

	}
	
	/**
	 * Handles every toolbar and popup button. Nothing happens while the toolbars are hidden, so a
	 * button in a popup reacts only when the toolbars are showing too.
	 */
	public void onClick(View v) {
		if (!toolRelativeLayoutisInVisible) {
			switch (v.getId()) {
			case R.id.read_auto_turn:
				if (turnFlig) {
					book_turn.setBackgroundResource(R.drawable.read_setting_turn_off);
					turnFlig=false;
				} else {
					book_turn.setBackgroundResource(R.drawable.read_setting_turn_on);
					turnFlig=true;
				}
				break;
				
			case R.id.Crossfade_effect_layout:
				crossfade_effect_button.setVisibility(View.VISIBLE);
				no_effect_button.setVisibility(View.INVISIBLE);
				app.readAnimFlag=2;
				break;
			case R.id.no_effect_layout:
				crossfade_effect_button.setVisibility(View.INVISIBLE);
				no_effect_button.setVisibility(View.VISIBLE);
				app.readAnimFlag=1;
				break;
			case R.id.txt_bookshelf:
				Intent intent = new Intent(this, ShelfActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				this.finish();
				break;
			case R.id.txt_brightness:
				if (!seekBarPopupWindow.isShowing()) {
					seekBarPopupWindow.showAsDropDown(brightnessBtn);
				} else {
					seekBarPopupWindow.dismiss();
				}
				// Opening one popup from the toolbar closes the others that share the toolbar
				// space.
				if (zoomPopupWindow.isShowing() || searchPopupWindow.isShowing()
						|| bookmarkPopupWindow.isShowing()
						|| settingPopupWindow.isShowing()) {
					zoomPopupWindow.dismiss();
					searchPopupWindow.dismiss();
					bookmarkPopupWindow.dismiss();
					settingPopupWindow.dismiss();
				}
				break;
			case R.id.txt_zoom:
				if (!zoomPopupWindow.isShowing()) {
					zoomPopupWindow.showAsDropDown(zoom);
				} else {
					zoomPopupWindow.dismiss();
				}
				if (searchPopupWindow.isShowing() || bookmarkPopupWindow.isShowing()
						|| settingPopupWindow.isShowing()||seekBarPopupWindow.isShowing()) {
					searchPopupWindow.dismiss();
					bookmarkPopupWindow.dismiss();
					settingPopupWindow.dismiss();
					seekBarPopupWindow.dismiss();
				}
				break;
			case R.id.txt_bookmark:
				// The toolbar bookmark button works only when the book came from the shelf with a
				// name and an id, since the bookmark is stored under that id.
				if (bookMarkEvent) {
					if (searchPopupWindow.isShowing() || zoomPopupWindow.isShowing()
							|| settingPopupWindow.isShowing()||seekBarPopupWindow.isShowing()) {
						searchPopupWindow.dismiss();
						zoomPopupWindow.dismiss();							
						settingPopupWindow.dismiss();
						seekBarPopupWindow.dismiss();
					}
					addBookMark();
				}
				break;
			case R.id.txt_book_synopsis:
					// Synopsis, catalog and bookmark screens receive the same position extras and
					// replace this screen. saveFlag is cleared so the temp file survives.
					saveFlag = false;
					Intent intent_synopsis = new Intent(this, EpubIntroductionAct.class);
					intent_synopsis.putExtra("BookFileName", bookfilename);
					intent_synopsis.putExtra("BookFileId", bookfileid);
					intent_synopsis.putExtra("BookFilePage", pageSize);
					intent_synopsis.putExtra("TotalPage", pageCount);
					intent_synopsis.putExtra("LastPage", lastPage.getText());
					intent_synopsis.putExtra("Path", path);
					intent_synopsis.putExtra("BookName", name);
					intent_synopsis.putExtra("BookId", bookId);
					intent_synopsis.putExtra("SeekBarMax", readSeekBar.getMax());
					intent_synopsis.putExtra("SeekBarProgress", readSeekBar.getProgress());
					intent_synopsis.putExtra("BOOK_TYPE", BOOK_TYPE);
					intent_synopsis.putExtra("open", open);
					
					Log.e("seekbar...", readSeekBar.getMax() + " "
										+ readSeekBar.getProgress());
					startActivity(intent_synopsis);
					this.finish();

				break;
			case R.id.txt_book_catalog:
				saveFlag = false;
				
				Intent intent_catalog = new Intent(this, TxtCatalogAct.class);
				intent_catalog.putExtra("BookFileName", bookfilename);
				intent_catalog.putExtra("BookFileId", bookfileid);
				intent_catalog.putExtra("BookFilePage", pageSize);
				intent_catalog.putExtra("TotalPage", pageCount);
				intent_catalog.putExtra("LastPage", lastPage.getText());
				intent_catalog.putExtra("Path", path);
				intent_catalog.putExtra("BookName", name);
				intent_catalog.putExtra("BookId", bookId);
				intent_catalog.putExtra("SeekBarMax", readSeekBar.getMax());
				intent_catalog.putExtra("SeekBarProgress", readSeekBar.getProgress());
				intent_catalog.putExtra("BOOK_TYPE", BOOK_TYPE);
				intent_catalog.putExtra("open", open);
				
				startActivity(intent_catalog);
				this.finish();

			break;
			case R.id.txt_book_bookmark:
				saveFlag = false;

				Intent intent_bookmark = new Intent(this, EpubBookMarkAct.class);
				intent_bookmark.putExtra("BookFileName", bookfilename);
				intent_bookmark.putExtra("BookFileId", bookfileid);
				intent_bookmark.putExtra("BookFilePage", pageSize);
				intent_bookmark.putExtra("TotalPage", pageCount);
				intent_bookmark.putExtra("LastPage", lastPage.getText());
				intent_bookmark.putExtra("Path", path);
				intent_bookmark.putExtra("BookName", name);
				intent_bookmark.putExtra("BookId", bookId);
				intent_bookmark.putExtra("SeekBarProgress", readSeekBar.getProgress());
				intent_bookmark.putExtra("SeekBarMax", readSeekBar.getMax());
				intent_bookmark.putExtra("BOOK_TYPE", BOOK_TYPE);
				intent_bookmark.putExtra("open", open);
				
				startActivity(intent_bookmark);
				this.finish();

			break;
			
			case R.id.smallButton:
				// Size changes take effect at once, and the new size is also reapplied on each
				// page load by mHandler.
				if (textSize != 17) {
					textSize -= 3;
					mTextShow.setTextSize(textSize);
				} else if (textSize == 17) {
					Toast.makeText(this, "已经是最小了", Toast.LENGTH_SHORT).show();
				}
				break;
			
			case R.id.larghButton:
				Log.e("LineHeight...", mTextShow.getLineHeight() + "");
				Log.e("TxtSize...", mTextShow.getTextSize() + "");
				if (textSize != 29) {
					textSize += 3;
					Log.e("textSize: ", textSize + "");
					
					mTextShow.setTextSize(textSize);
				} else if (textSize == 29) {
					Toast.makeText(this, "已经是最大了", Toast.LENGTH_SHORT).show();
				}
				break;
			// Toggles a bookmark from the popup. A saved bookmark on the same page whose offset is
			// less than jump below the current offset is deleted. Otherwise, a new bookmark is
			// saved with the offset and an empty description, unlike addBookMark, which stores the
			// layout size.
			case R.id.addBookmark:

				boolean isExist = false;
				bookmarkList = new BookmarkService(this).getDataByBookId(bookId);
				//strScrollY为mScrollView上端到文本最上端的距离
				String strScrollY = String.valueOf(mScrollView.getScrollY());
				for(int i = 0; i < bookmarkList.size(); i++) {
					//同一页且位置相近的书签视为已存在，删除之
					if(bookmarkList.get(i).getPage() == pageSize && (Integer.parseInt(strScrollY)-Integer.parseInt(bookmarkList.get(i).getIntro()) < jump)) {
						new BookmarkService(TxtView.this).delete(bookmarkList.get(i).getId());
						isExist =  true;
						Log.e("bookmark...", (Integer.parseInt(strScrollY)-Integer.parseInt(bookmarkList.get(i).getIntro())) + " "
											+ jump);
						break;
					}
				}
				
				if(isExist)
					Toast.makeText(this, "删除书签成功!", Toast.LENGTH_SHORT).show();
				else if(!isExist) {
					Date date = new Date(System.currentTimeMillis());
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
					BookmarkService mBookmarkService = new BookmarkService(TxtView.this);
					
					// The bookmark keeps the book id, the scroll offset as text, a description,
					// the one-based page and a readable timestamp.
					Bookmark mBookmark = new Bookmark( bookfileid,
										   strScrollY,
										   "",
										   pageSize,
									       dateFormat.format(date));
					mBookmarkService.save(mBookmark);
					bookmarkPopupWindow.dismiss();
					Toast.makeText(this, "添加书签成功!",Toast.LENGTH_SHORT).show();
				}
				if (bookmarkPopupWindow.isShowing()) {
					bookmarkPopupWindow.dismiss();
				}

				break;
			case R.id.cancel:
				bookmarkPopupWindow.dismiss();
				break;
			}
		} 
	}

	/**
	 * Toggles a bookmark at the current position. Each saved bookmark's offset is rescaled from
	 * its stored layout to the current one with getNewScroll. If one on the same page falls within
	 * ±jump of the current offset, it is deleted. Otherwise, a new one is saved with the offset
	 * and "maxScroll_textSize".
	 */
	private void addBookMark() {
		boolean isExist = false;
		Log.e("addbookmark...", mScrollView.getScrollY() + " "
				+ mCurBottom);
		bookmarkList = new BookmarkService(this).getDataByBookId(bookId);
		//strScrollY为mScrollView上端到文本最上端的距离
		String strScrollY = String.valueOf(mScrollView.getScrollY());
		//strBottom保存最大滚动位置与字号，用于换算不同字号下的位置
		String strBottom = String.valueOf(mCurBottom)+"_"+String.valueOf(textSize);
		for(int i = 0; i < bookmarkList.size(); i++) {
			//同一页且位置相近的书签视为已存在，删除之
			int intro = Integer.parseInt(bookmarkList.get(i).getIntro());
			// The description holds the page's maximum scroll when saved, then "_" and the text
			// size; for "1800_20", des is 1800.
			int index = bookmarkList.get(i).getDescription().indexOf("_");
			String str = bookmarkList.get(i).getDescription().substring(0, index);
			int des = Integer.parseInt(str);
			Log.e("getScroll...", getNewScroll(intro, des) + "");
			
			// Counts as the same spot only when the rescaled offset is strictly within one screen
			// step above or below the current one.
			if(bookmarkList.get(i).getPage() == pageSize && (Integer.parseInt(strScrollY)-getNewScroll(intro, des) < jump
					&&Integer.parseInt(strScrollY)-getNewScroll(intro, des) > -jump)) {
				new BookmarkService(TxtView.this).delete(bookmarkList.get(i).getId());
				isExist =  true;
				Log.e("bookmark...", (Integer.parseInt(strScrollY)-Integer.parseInt(bookmarkList.get(i).getIntro())) + " "
									+ jump);
				break;
			}
		}
		
		if(isExist)
			Toast.makeText(this, "删除书签成功!", Toast.LENGTH_SHORT).show();
		else if(!isExist) {
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
			BookmarkService mBookmarkService = new BookmarkService(TxtView.this);
			
			Bookmark mBookmark = new Bookmark( bookfileid,
					strScrollY,
					strBottom,
					   pageSize,
				       dateFormat.format(date));
			mBookmarkService.save(mBookmark);
			bookmarkPopupWindow.dismiss();
			Toast.makeText(this, "添加书签成功!",Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * Saves the text size, and, for books opened with an id, the zero-based page under the id key
	 * and the scroll offset under the id plus "_2". init reads both back.
	 */
	protected void onPause() {
		super.onPause();
		new DataSaveAndRead(this).saveData(
				DOCUMENT_VIEW_STATE_PREFERENCES, "textSize", textSize);
		if (bookfileidStr != null) {
			SharedPreferences DocViewSharedPreferences = getSharedPreferences(
					DOCUMENT_VIEW_STATE_PREFERENCES, MODE_PRIVATE);

			SharedPreferences.Editor spe = DocViewSharedPreferences.edit();
			// Saved minus one because showText adds one when the book is opened again.
			spe.putInt(bookfileidStr, pageSize-1);
			spe.putInt(bookfileidStr+"_2", mScrollView.getScrollY());
			spe.commit();
		}

	}
	
	/**
	 * Records the read time, the zero-based page and the percentage read: page 3 of 12 gives 3 ×
	 * 100 / 12 = 25.
	 */
	private void saveReadInfor() {

		BookService mBookService = new BookService(this);
		mBookService.modifyReadtime(TimeHelper.getCurrentTime(), bookId);
		mBookService.modifyPage(pageSize-1, bookId);
		mBookService.modifyReadProgress(bookId, pageSize * 100 / pageCount);
	}

	@Override
	protected void onDestroy() {

		try {
			super.onDestroy();
			// Database progress is written only for a book with a positive id.
			if (bookId > 0)
				saveReadInfor();
			File file = new File(Contants.BOOK_TEMP);
			// The temp book file is removed unless this screen was left for another reading
			// screen, which clears saveFlag.
			if (file.exists() && saveFlag)
				file.delete();
			System.gc();
		} catch (Exception e) {
			MyException.receiveException(this, e, "书籍格式异常！");
		}

	}

		/**
		 * Opens the book in three steps. The progress dialog and layout inflation run on the UI
		 * thread, line counting runs in the background, and the widget setup and first page run
		 * back on the UI thread.
		 */
		class MyAsyncTask extends AsyncTask<String, Integer, String> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// 显示进度框
				pd = ProgressDialog.show(TxtView.this, "正在打开", "请稍后....",
						true, false, null);
				// Inflating here, before doInBackground, means view exists when init looks up its
				// widgets.
				view = mLayoutInflater.inflate(R.layout.txt_view,null);
				
			}

			@Override
			protected String doInBackground(String... params) {
				// Runs init off the UI thread, so counting the lines of a large file does not
				// block it.
				init(savedInstanceState);

				return null;
			}

			/**
			 * 任务执行完毕后，该方法被调用，参数是上面执行执行后在方法中返回的数据
			 * 
			 * 运行在主线程
			 */
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				try {
					titleBarMove();

					// The seek bar must exist before showText, which sets its progress. The popups
					// must exist before any touch or key event, because those handlers check them.
					initToolsLayoutWight();
					setBrightNess();

					setZoom();
					
					setSearch();

					setBookmark();

					setReadSetting();
					setReadDisplay();

					showText();
					Thread loop = new Thread(new TimerLoop());
					loop.start();

					// The reading layout replaces the loading screen only after the first page has
					// been posted.
					setContentView(view);
				} catch (Exception e) {
					MyException.receiveException(TxtView.this, e, "书籍格式异常！");
				}

			}

		}


	/**
	 * Keeps posting ARROW_SCROLL after short spins while a saved offset is pending. The loop ends
	 * when savePreference is false, including at once when there is nothing to restore, or when
	 * the ARROW_SCROLL case clears mStopLoop.
	 */
	public class TimerLoop implements Runnable {

		public void run() {
			while (mStopLoop) {
				loop(800);
				if (savePreference) {
					Message msg = mHandler.obtainMessage(ARROW_SCROLL);
					mHandler.sendMessage(msg);
				}else
					break;
			}
		}
	}

}
