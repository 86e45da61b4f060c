/*
 * Full-screen reading-tools activity that shows a book's catalog text, with a top toolbar and a
 * bottom progress bar that start hidden. It takes the book's state from intent extras and forwards
 * the same extras when it moves to the introduction or bookmark activity. Gestures and the menu
 * key share the toolRelativeLayoutisInVisible flag to slide the bars in or out. Dragging the
 * progress bar reopens the book at the chosen position. A brightness popup changes the window
 * brightness and saves the value. In onCreate, the gesture detector and both popups must be built
 * before initToolsLayoutWight registers the listeners that use them.
 */
package com.lanvero.ereader.txt.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lanvero.ereader.BaseActivity;
import com.lanvero.ereader.BooksListActivity;
import com.lanvero.ereader.R;
import com.lanvero.ereader.ShelfActivity;
import com.lanvero.ereader.epub.view.EpubBookMarkAct;
import com.lanvero.ereader.epub.view.EpubIntroductionAct;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.utils.AnimationEffectUtils;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.DataSaveAndRead;

import java.io.File;

public class TxtCatalogAct extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener {
	
	/**
	 * Built in titleBarMove. It receives touches both from the activity and from the scroll view's
	 * listener.
	 */
	private GestureDetector mGestureDetector;		//创建GestureDetector对象
	
	/**
	 * Set only in onTouch, so these stay 0 until the scroll view is first touched. With width 0
	 * and height 0, no corner tap can pass the y < height-60 test.
	 */
	private int mScreenHeigth;		//屏幕高宽
	private int mScreenWidth;

	public SeekBar readSeekBar;			//读进度条  
	public SeekBar short_readSeekBar;
	private Button book_synopsis;		//简介
	private Button book_catalog;		//目录
	private Button book_bookmark;		//书签
	private TextView catalogText; 		//目录文本
	
	private TextView page; 				//页码
	private TextView lastPage; 			//最后阅读时间
	
	private TextView readDisplayText; 			//显示文本
	private TextView filename; 			//电子书名
	private LinearLayout progressRelativeLayout; 	//底部进度，显示页码和滚动条
	private TableLayout toolRelativeLayout; 		//顶部工具栏

	private Button bookShelf; 			//返回书架
	private Button brightnessBtn; 		//亮度
	private Button zoom; 				//放大镜
	private Button bookmark; 			//书签

	private Button search; 				//搜索
	private Button display; 			//显示
	
	private ScrollView myScroll;		//滚动视图
	
	private PopupWindow seekBarPopupWindow; 
	private PopupWindow searchPopupWindow;
	private PopupWindow readDisplayPopupwindow;
	
	private boolean toolRelativeLayoutisInVisible = true; //设置是否隐藏工具栏
	private AnimationEffectUtils mAnimationEffect = new AnimationEffectUtils();

	private int mRawX = 0;
	private int mRawY = 0;
	private int mCurX = 0;
	private int mCurY = 0;
	private int brightness;
	private boolean readDisplayShow = false;
	
	private String bookfilename; 		//电子书名
	private int bookfileid; 			//电子书ID
	private int bookfilepage; 			//当前电子书的页码
	private int totalpage; 				//总页码
	private String lastpage; 			//最后阅读时间
	private String bookPath; 			//路径
	private String bookName; 			//电子书名
	private int bookId; 				//电子书ID
	private int seekBarMax; 			//进度条最大值
	private int seekBarProgress; 		//进度条值
	/**
	 * Static, so the value read in onCreate is shared by every instance of this activity.
	 */
	private static int BOOK_TYPE; 		//电子书格式类型
	private int open; 					//打开方式（1 加架 2 本地）
	private Book book;					//电子书
	
	//创建activity方法
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
													  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.txt_display_read_catalog_view);
		
		Bundle bookinfoBundle = this.getIntent().getExtras();
		
		bookfilename = bookinfoBundle.getString("BookFileName");
		bookfileid = bookinfoBundle.getInt("BookFileId");
		bookfilepage = bookinfoBundle.getInt("BookFilePage");
		totalpage = bookinfoBundle.getInt("TotalPage");
		lastpage = bookinfoBundle.getString("LastPage");
		bookPath = bookinfoBundle.getString("Path");
		bookName = bookinfoBundle.getString("BookName");
		bookId = bookinfoBundle.getInt("BookId");
		seekBarMax = bookinfoBundle.getInt("SeekBarMax");
		seekBarProgress = bookinfoBundle.getInt("SeekBarProgress");
		BOOK_TYPE = bookinfoBundle.getInt("BOOK_TYPE");
		open = bookinfoBundle.getInt("open");
		
		toolRelativeLayout = (TableLayout) findViewById(R.id.cl_tools);
		progressRelativeLayout = (LinearLayout) findViewById(R.id.cl_progressTools);
		// Hidden here to match the initial true value of toolRelativeLayoutisInVisible. The first
		// toggle then shows them.
		toolRelativeLayout.setVisibility(View.INVISIBLE);
		progressRelativeLayout.setVisibility(View.INVISIBLE);
		
		// May be null. In that case initToolsLayoutWight shows placeholder text instead of a
		// catalog.
		book = (Book) app.session.get("book");
		titleBarMove();	//隐藏/显示标题和工具栏
		setReadDisplay();	//设置滑动条上方的文字显示view,系统默认
		setBrightNess();	//设置显示亮度
		// Must run after setBrightNess and setReadDisplay, because the listeners it attaches
		// dereference both popups.
		initToolsLayoutWight(); //初始化滚动/目录/书签页面布局
	}

	//设置屏幕滑动事件
	public boolean onTouchEvent(MotionEvent event) {
		// Activity-level touches only feed the detector. They do not refresh the screen size that
		// the tap regions depend on.
		mGestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Screen size is re-read on every scroll-view touch, before the detector runs, so the tap
		// regions follow rotation.
		mScreenHeigth = getWindowManager().getDefaultDisplay().getHeight();
		mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		mGestureDetector.onTouchEvent(event);
		// Any touch on the content closes the brightness popup.
		if (seekBarPopupWindow.isShowing()) {
			seekBarPopupWindow.dismiss();	//隐藏调节亮度窗口
		}
		// Returning false lets the ScrollView still handle the event and scroll.
		return false;
	}
	
	//设置按键事件
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// 菜单键
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			// The menu key toggles both bars. The top bar is translated by its negative height and
			// the bottom bar by its positive height, so they move in opposite directions. The
			// final argument is true when showing and false when hiding.
			if (toolRelativeLayoutisInVisible) {
				mAnimationEffect.translation(toolRelativeLayout, 0, 0, -toolRelativeLayout.getHeight(), 0, 200, true); 
				mAnimationEffect.translation(progressRelativeLayout, 0, 0, progressRelativeLayout.getHeight(), 0, 200, true);
				// 工具栏显示
				toolRelativeLayoutisInVisible = false;
			} else {
				mAnimationEffect.translation(toolRelativeLayout, 0, 0, 0, -toolRelativeLayout.getHeight(), 200, false);
				mAnimationEffect.translation(progressRelativeLayout, 0, 0, 0, progressRelativeLayout.getHeight(), 200, false);
				// 工具栏隐藏
				toolRelativeLayoutisInVisible = true;
			}
			flag = true;
		}
		// 搜索键
		else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Search and Home are consumed with no action.
			flag = true;
		}
		// Home键
		else if (keyCode == KeyEvent.KEYCODE_HOME) {
			flag = true;
		}
		// 返回键
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Before leaving, the temp book file is deleted. The activity then returns to the
			// shelf or the book list, depending on how the book was opened. CLEAR_TOP drops
			// activities above that screen.
			if (open == Contants.BOOKSHELF_OPEN) {
				File file = new File(Contants.BOOK_TEMP);
				if (file.exists()) {
					file.delete();
				}
				Intent intent = new Intent(this, ShelfActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				this.finish();
			} else if (open == Contants.BOOKLIST_OPEN) {
				File file = new File(Contants.BOOK_TEMP);
				if (file.exists()) {
					file.delete();
				}
				Intent intent = new Intent(this, BooksListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				this.finish();
			}
			// Back is consumed even when open matches neither value. In that case nothing happens.
			flag = true;
		} else {
			// Every other key falls through to the default handling.
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	//设置屏幕响应
	private void titleBarMove() {
		mGestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					//单击抬起时触发
					public boolean onSingleTapUp(MotionEvent e) {
						// A tap while the bars are shown only hides them. Page-region taps act
						// only when the bars are hidden.
						if (!toolRelativeLayoutisInVisible) {
							mAnimationEffect.translation(toolRelativeLayout, 0, 0, 0,
									-toolRelativeLayout.getHeight(), 200, false);
							mAnimationEffect.translation(progressRelativeLayout, 0, 0, 0,
									progressRelativeLayout.getHeight(), 200, false);
							toolRelativeLayoutisInVisible = true;
						}
						// 进入下一页
						else if (e.getX() > (mScreenWidth / 3) * 2 ) {
							if (e.getY() > (mScreenHeigth / 3) * 2 && e.getY() < (mScreenHeigth-60)) {
								toNextPage();
							}
						// 进入上一页
						}else if (e.getX() < mScreenWidth / 3) {
							if (e.getY() > (mScreenHeigth / 3) * 2 && e.getY() < (mScreenHeigth-60)) {
								toBeforePage();
							}
						}
						return super.onSingleTapUp(e);
					}

					//超过了一定时长则当成是长按，同时执行一个对应的动作
					public void onLongPress(MotionEvent e) {
						super.onLongPress(e);
						
						// A long press refreshes the last-read text, then shows the bars if they
						// are hidden. It never hides them.
						lastPage.setText(lastpage);
						if (toolRelativeLayoutisInVisible) {
							mAnimationEffect.translation(toolRelativeLayout, 0, 0, -toolRelativeLayout.getHeight(), 0, 200, true);
							mAnimationEffect.translation(progressRelativeLayout, 0, 0, progressRelativeLayout.getHeight(), 0, 200, true);
							// 工具栏显示
							toolRelativeLayoutisInVisible = false;
						}
					}
				});
	}

	//简介功能访问相关电子书信息
	private void toBeforePage() {
		// Opens the introduction activity with the same twelve extras this activity received. The
		// called screen can then rebuild the same state.
		Intent intent_synopsis = new Intent(this, EpubIntroductionAct.class);
		intent_synopsis.putExtra("BookFileName", bookfilename);
		intent_synopsis.putExtra("BookFileId", bookfileid);
		intent_synopsis.putExtra("BookFilePage", bookfilepage);
		intent_synopsis.putExtra("TotalPage", totalpage);
		intent_synopsis.putExtra("LastPage", lastpage);
		intent_synopsis.putExtra("Path", bookPath);
		intent_synopsis.putExtra("BookName", bookName);
		intent_synopsis.putExtra("BookId", bookId);
		intent_synopsis.putExtra("SeekBarMax", seekBarMax);
		intent_synopsis.putExtra("SeekBarProgress", seekBarProgress);
		intent_synopsis.putExtra("BOOK_TYPE", BOOK_TYPE);
		intent_synopsis.putExtra("open", open);
		startActivity(intent_synopsis);
		// This activity finishes, so Back from the next screen does not return here.
		this.finish();
	}

	//书签功能访问相关电子书信息
	private void toNextPage() {
		// Opens the bookmark activity, passing the identical extras and finishing this one.
		Intent intent_bookmark = new Intent(this, EpubBookMarkAct.class);
		intent_bookmark.putExtra("BookFileName", bookfilename);
		intent_bookmark.putExtra("BookFileId", bookfileid);
		intent_bookmark.putExtra("BookFilePage", bookfilepage);
		intent_bookmark.putExtra("TotalPage", totalpage);
		intent_bookmark.putExtra("LastPage", lastpage);
		intent_bookmark.putExtra("Path", bookPath);
		intent_bookmark.putExtra("BookName", bookName);
		intent_bookmark.putExtra("BookId", bookId);
		intent_bookmark.putExtra("SeekBarMax", seekBarMax);
		intent_bookmark.putExtra("SeekBarProgress", seekBarProgress);
		intent_bookmark.putExtra("BOOK_TYPE", BOOK_TYPE);
		intent_bookmark.putExtra("open", open);
		startActivity(intent_bookmark);
		this.finish();

	}

	//设置屏幕方向变化
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Portrait and landscape are handled alike. If either popup is showing, both are
		// dismissed, since dismissing a hidden popup has no effect.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
			if (seekBarPopupWindow.isShowing() || readDisplayPopupwindow.isShowing()) {
				seekBarPopupWindow.dismiss();// 关闭
				readDisplayPopupwindow.dismiss();// 关闭
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { 
			// 横屏
			if (seekBarPopupWindow.isShowing() || readDisplayPopupwindow.isShowing()) {
				seekBarPopupWindow.dismiss();// 关闭
				readDisplayPopupwindow.dismiss();// 关闭
			}
		}

	}
	
	//初始化滚动/目录/书签页面布局
	private void initToolsLayoutWight() {
		myScroll = (ScrollView) findViewById(R.id.cl_scroll);
		// This listener is what supplies the screen size and closes the brightness popup on
		// content touches.
		myScroll.setOnTouchListener(this);
		
		bookShelf = (Button) findViewById(R.id.cl_bookshelf);
		bookShelf.setOnClickListener(this);
		
		brightnessBtn = (Button) findViewById(R.id.cl_brightness);
		brightnessBtn.setOnClickListener(this);
		
		zoom = (Button) findViewById(R.id.cl_zoom);
		zoom.setOnClickListener(this);
		
		bookmark = (Button) findViewById(R.id.cl_bookmark);
		bookmark.setOnClickListener(this);
		
		page = (TextView) findViewById(R.id.cl_currentOrTotalPage);
		lastPage = (TextView) findViewById(R.id.cl_lastRead);
		filename = (TextView) findViewById(R.id.cl_tool_read_bookname);
	
		book_synopsis = (Button) findViewById(R.id.cl_book_synopsis);
		book_synopsis.setOnClickListener(this);
		book_catalog = (Button) findViewById(R.id.cl_book_catalog);
		book_catalog.setOnClickListener(this);
		book_bookmark = (Button) findViewById(R.id.cl_book_bookmark);
		book_bookmark.setOnClickListener(this);
		
		catalogText= (TextView) findViewById(R.id.cl_read_catalog);
		// A null book, a null list or an empty list all show the placeholder text.
		if (book != null) {
			if (book.getList() != null) {
				if ("".equals(book.getList())) {
					catalogText.setText("暂无目录信息");
				} else {
					String catalog=book.getList();
					// Catalog text stores escapes as literal backslash sequences. The regex turns
					// each backslash followed by n, r or t into the real control character, so
					// "Ch1\nCh2" becomes two lines.
					catalog=catalog.replaceAll("\\\\n", "\n");
					catalog=catalog.replaceAll("\\\\r", "\r");
					catalog=catalog.replaceAll("\\\\t", "\t");
					catalogText.setText(catalog);
				}
				// Logs the raw list at error level whenever it is non-null, including when it is
				// empty.
				Log.e(TAG,"! "+ book.getList());
			}else{
				catalogText.setText("暂无目录信息");
			}
		}else{
			catalogText.setText("暂无目录信息");
		}
		

		readSeekBar = (SeekBar) findViewById(R.id.cl_readProgress);
		readSeekBar.setMax(seekBarMax);
		readSeekBar.setProgress(seekBarProgress);
		
		// The initial label uses bookfilepage as it arrives. For example, 10 of 120 shows "10 /
		// 120" and 110 remaining.
		page.setText(bookfilepage+" / "+totalpage+"当前书还剩"+(totalpage-bookfilepage)+"页");
		
		// Attached after setProgress, so the initial progress does not trigger the label update or
		// the popup.
		readSeekBar
		.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				// 进入相应的书的信息
				File file = new File(bookPath);
				// For BOOK_TYPE 1 the view intent is pinned to TxtView. For any other type it
				// stays an implicit ACTION_VIEW on the file URI, which the system resolves.
				Intent view_Intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
				if (BOOK_TYPE == 1) {
					view_Intent.setClass(TxtCatalogAct.this,TxtView.class); // 指定将要显示书籍类的名字全称
				}
				view_Intent.putExtra("BookName", bookName);
				view_Intent.putExtra("BookId", bookId);
				// The chosen progress is sent under the "BookSize" key as the position to open at.
				view_Intent.putExtra("BookSize", seekBar.getProgress());
				view_Intent.putExtra("open", open);
				startActivity(view_Intent);
				// The popup and the drag flag are cleared before finishing, so the popup does not
				// outlive the activity.
				if (readDisplayPopupwindow.isShowing())
					readDisplayPopupwindow.dismiss();
				readDisplayShow = false;
				TxtCatalogAct.this.finish();

			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The popup shows only after a drag has started, not on programmatic progress
				// changes.
				readDisplayShow = true;
			}
			public void onProgressChanged(SeekBar seekBar, int progress, 
					  boolean fromUser) {
				
				// Progress is 0-based, while the label is 1-based. For example, progress 9 of 120
				// pages shows "10 / 120" with 110 remaining.
				page.setText(progress + 1 +" / "+totalpage+"当前书还剩"+(totalpage-(progress + 1))+"页");
				// The popup is shown once and then only its text is updated. It is placed
				// mScreenHeigth-220 pixels down from the top, centred.
				if (readDisplayShow) {
					if (!readDisplayPopupwindow.isShowing()) {
						readDisplayText.setText(bookfilename + "\n"+ "page"+(progress +1));
						readDisplayPopupwindow.showAtLocation(readSeekBar,Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, mScreenHeigth - 220);
					} else if (readDisplayPopupwindow.isShowing()) {
						readDisplayText.setText(bookfilename + "\n"+ "page"+(progress +1));
					}
				}
			}
		});
	}

	//点击事件
	public void onClick(View v) {
		switch (v.getId()) {
		//返回书架
		case R.id.cl_bookshelf:
			// Starts the shelf first, then deletes the temp book file, then finishes this
			// activity.
			Intent intent = new Intent(this, ShelfActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			File file = new File(Contants.BOOK_TEMP);
			if (file.exists()) {
				file.delete();
			}
			this.finish();
			break;
		case R.id.cl_brightness:
			// The brightness button toggles its popup below itself.
			if (!seekBarPopupWindow.isShowing()) {
				seekBarPopupWindow.showAsDropDown(brightnessBtn); //设置滚动条位置
			} else {
				seekBarPopupWindow.dismiss();
			}
			break;
		// Zoom and the toolbar bookmark button only close the brightness popup.
		case R.id.cl_zoom:
			if (seekBarPopupWindow.isShowing()) {
				seekBarPopupWindow.dismiss();
			}

			break;
		case R.id.cl_bookmark:
			if (seekBarPopupWindow.isShowing()) {
				seekBarPopupWindow.dismiss();
			}

			break;
		case R.id.cl_book_synopsis:
			Intent intent_synopsis = new Intent(this, EpubIntroductionAct.class);
			intent_synopsis.putExtra("BookFileName", bookfilename);
			intent_synopsis.putExtra("BookFileId", bookfileid);
			intent_synopsis.putExtra("BookFilePage", bookfilepage);
			intent_synopsis.putExtra("TotalPage", totalpage);
			intent_synopsis.putExtra("LastPage", lastpage);
			intent_synopsis.putExtra("Path", bookPath);
			intent_synopsis.putExtra("BookName", bookName);
			intent_synopsis.putExtra("BookId", bookId);
			intent_synopsis.putExtra("SeekBarMax", seekBarMax);
			intent_synopsis.putExtra("SeekBarProgress", seekBarProgress);
			intent_synopsis.putExtra("BOOK_TYPE", BOOK_TYPE);
			intent_synopsis.putExtra("open", open);
			startActivity(intent_synopsis);
			this.finish();
			break;
		case R.id.cl_book_bookmark:
			Intent intent_bookmark = new Intent(this, EpubBookMarkAct.class);
			intent_bookmark.putExtra("BookFileName", bookfilename);
			intent_bookmark.putExtra("BookFileId", bookfileid);
			intent_bookmark.putExtra("BookFilePage", bookfilepage);
			intent_bookmark.putExtra("TotalPage", totalpage);
			intent_bookmark.putExtra("LastPage", lastpage);
			intent_bookmark.putExtra("Path", bookPath);
			intent_bookmark.putExtra("BookName", bookName);
			intent_bookmark.putExtra("BookId", bookId);
			intent_bookmark.putExtra("SeekBarMax", seekBarMax);
			intent_bookmark.putExtra("SeekBarProgress", seekBarProgress);
			intent_bookmark.putExtra("BOOK_TYPE", BOOK_TYPE);
			intent_bookmark.putExtra("open", open);
			startActivity(intent_bookmark);
			this.finish();
			break;
		}
	}
	
	//设置滑动条上方的文字显示view,系统默认
		private void setReadDisplay() {
			LayoutInflater mInflater = LayoutInflater.from(this);
			View mView = mInflater.inflate(R.layout.read_display, null);
			readDisplayText = (TextView) mView.findViewById(R.id.read_display_text);
			// Created once and reused. Its text is filled in by the progress listener before each
			// show.
			readDisplayPopupwindow = new PopupWindow(mView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}

	//设置亮度
	private void setBrightNess() {
		LayoutInflater mInflater = LayoutInflater.from(this);
		View view = mInflater.inflate(R.layout.brightness, null);

		SeekBar seekBar = (SeekBar) view.findViewById(R.id.brightSeekBar);
		final WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
		// The stored level defaults to 5, and the window's screenBrightness is set to that level
		// divided by 10 (0.5 for the default).
		brightness = new DataSaveAndRead(this).readData(
				"E-Reader",
				"brightness",
				5);
		seekBar.setProgress(brightness);
		// A stored level of 0 is raised to 1, giving a brightness of 0.1 rather than a fully dark
		// screen. The seek bar was already set to the raw 0.
		if (brightness == 0) {
			brightness = 1;
		}
		layoutParams.screenBrightness = (float) brightness / 10;
		getWindow().setAttributes(layoutParams);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// The level is saved only when the drag ends, not on every change.
			public void onStopTrackingTouch(SeekBar seekBar) {
				new DataSaveAndRead(seekBar.getContext()).saveData(
						"E-Reader",
						"brightness", brightness);

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The field keeps the raw progress, so a level of 0 is saved as 0. Only the
				// applied brightness is clamped to 0.1.
				brightness = progress;
				if (progress == 0) {
					progress = 1;
				}
				layoutParams.screenBrightness = (float) progress / 10;
				getWindow().setAttributes(layoutParams);
			}

		});
		// Must exist before any touch or click, since onTouch, onClick and onConfigurationChanged
		// call isShowing on it without a null check.
		seekBarPopupWindow = new PopupWindow(view,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
	}
}
