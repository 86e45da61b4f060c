/*
 * Shows a book's introduction screen with title, author, publisher, synopsis and cover, taken from
 * the Book in the session. Hidden top and bottom tool bars slide in on the menu key or a long
 * press, and slide out on a tap or the menu key. onCreate reads twelve intent extras into fields
 * and builds the gesture detector and both popups before it wires the bars and the scroll view,
 * because the listeners it attaches read those objects. The extras go on unchanged to the catalog
 * or bookmark screen. A finished seek bar drag opens the reader at the chosen progress. Leaving
 * for the shelf or the book list deletes the temp book file.
 */
package com.lanvero.ereader.epub.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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
import android.widget.ImageView;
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
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.txt.view.TxtCatalogAct;
import com.lanvero.ereader.txt.view.TxtView;
import com.lanvero.ereader.utils.AnimationEffectUtils;
import com.lanvero.ereader.utils.BitmapUtils;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.DataSaveAndRead;

import java.io.File;

/**
 *@class describe:内置阅读器的简介阅读
 */
public class EpubIntroductionAct extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener {
	
	/**
	 * The fields from here down to open hold the intent extras read in onCreate, and the catalog
	 * and bookmark launches put the same values back under the same keys.
	 */
	private String bookfilename;
	private int bookfileid;
	private int bookfilepage;
	private int totalpage;
	private String lastpage;
	private String bookPath;						//传递过去书籍的路径
	private String bookName;
	
	private int bookId;								//传递过来书籍的ID
	private int seekBarMax;
	private int seekBarProgress;					//阅读进度

	private TableLayout toolRelativeLayout;			//SEEK栏布局
	private LinearLayout progressRelativeLayout;	//工具栏布局
	private boolean toolRelativeLayoutisInVisible = true;	//判断书籍上的栏是否存在

	private AnimationEffectUtils mAnimationEffect = new AnimationEffectUtils();//动画栏
	private GestureDetector mGestureDetector;		//手势识别类

	private int mRawX = 0;
	private int mRawY = 0;
	private int mCurX = 0;
	private int mCurY = 0;

	private int mScreenWidth;
	private int mScreenHeigth;

	//工具栏按钮
	private Button bookShelf;// 返回书架
	private Button brightnessBtn;//屏幕亮度调节按钮
	private Button zoom;//字体设置按钮
	private Button bookmark;//添加标签按钮
	private PopupWindow seekBarPopupWindow;
	private Button display;
	private PopupWindow readDisplayPopupwindow;
	private PopupWindow searchPopupWindow;
	private Button search;
	private TextView readDisplayText;
	/**
	 * Set to true when a drag on readSeekBar starts and back to false when it ends, so the page
	 * popup appears for user drags but not for the setProgress call made during setup.
	 */
	private boolean readDisplayShow = false;
	private Button book_synopsis;
	private Button book_catalog;
	private Button book_bookmark;
	private TextView page;
	private TextView lastPage;
	private TextView filename;
	public SeekBar readSeekBar,short_readSeekBar;

	/**
	 * Holds the brightness bar's progress from before the 0-to-1 clamp, so the value saved from it
	 * can be 0.
	 */
	private int brightness; //屏幕亮度值

	private TextView booknameText;
	private TextView authorText;
	private TextView publishText;
	private TextView contentTextView;
	private ImageView img;

	private Book book;
	
	/**
	 * Being static, this value is shared by every instance of the activity, and each onCreate
	 * overwrites it; the code here compares it only with 0 and 1.
	 */
	private static int BOOK_TYPE;	//电子书种类 EPUB=0,TXT=1
	
	
	/**
	 * Compared with Contants.BOOKSHELF_OPEN and Contants.BOOKLIST_OPEN to choose where the back
	 * key goes, and forwarded to the catalog, bookmark and reader screens.
	 */
	private int open;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the framework throws; the
		// flags that follow make the window full screen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.epub_display_read_introduction_view);
        
        //获取bundle中的相关参数进行相关操作
        Bundle bundle = this.getIntent().getExtras();
        
        // A missing key gives null for the strings and 0 for the ints, so BOOK_TYPE then counts as
        // the first type.
        bookfilename = bundle.getString("BookFileName");
    	bookfileid = bundle.getInt("BookFileId");
    	bookfilepage = bundle.getInt("BookFilePage");
    	totalpage = bundle.getInt("TotalPage");
    	lastpage = bundle.getString("LastPage");
    	bookPath = bundle.getString("Path");
    	bookName = bundle.getString("BookName");
    	bookId = bundle.getInt("BookId");
    	seekBarMax = bundle.getInt("SeekBarMax");
    	seekBarProgress = bundle.getInt("SeekBarProgress");
    	BOOK_TYPE = bundle.getInt("BOOK_TYPE");
    	open = bundle.getInt("open");
        
		toolRelativeLayout = (TableLayout) this.findViewById(R.id.in_tools);
		progressRelativeLayout = (LinearLayout) this.findViewById(R.id.in_progressTools);
		// INVISIBLE keeps the bars at their laid-out size, so getHeight() still gives
		// the distance the slide animations move them. GONE would make that 0.
		toolRelativeLayout.setVisibility(View.INVISIBLE);			//设置view不可现
		progressRelativeLayout.setVisibility(View.INVISIBLE);		//设置view不可现
		
		// This can be null, and initView then leaves the introduction views as the layout defines
		// them.
		book = (Book) app.session.get("book");
				
		// The detector and both popups are built before initToolsLayoutWight and initView attach
		// the listeners, because onTouch, onLongPress and the seek bar callbacks use these fields.
		titleBarMove();				//进行相关页面手势滑动设置
		setBrightNess();
		setReadDisplay();

		initToolsLayoutWight();		//对滑动的界面进行初始化设置
		initView();					//初始化页面显示
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 将该Activity上的触碰事件交给GestureDetector处理
		mGestureDetector.onTouchEvent(event);
		// The detector only watches the event; the event still gets the default handling, and that
		// result is returned.
		return super.onTouchEvent(event);
	}
	
	/**
	 * This is the touch listener of the synopsis scroll view. It feeds the detector so that taps
	 * and long presses over the text reach the titleBarMove callbacks, and it closes the
	 * brightness popup on any touch.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		
		// Screen size is read again on every touch so the next-page region follows rotation. Until
		// the scroll view gets a touch the width stays 0, and so does the height unless a seek bar
		// drag has read it; with the height 0 the region test fails because y < -60 can never hold.
		mScreenHeigth= this.getWindowManager().getDefaultDisplay().getHeight();
		mScreenWidth= this.getWindowManager().getDefaultDisplay().getWidth();
		this.mGestureDetector.onTouchEvent(event);
		if(seekBarPopupWindow.isShowing()){
			seekBarPopupWindow.dismiss();
		}
		// Returning false leaves the event to the scroll view, so the scroll view still scrolls.
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;				//工具栏的动画栏的显示或隐藏
		if (keyCode == KeyEvent.KEYCODE_MENU) {//菜单键
			if (toolRelativeLayoutisInVisible) {
				// Shows the bars by moving the top one from minus its own height to 0 and the
				// bottom one from plus its height to 0, with 200 as the duration argument; the
				// hide branch runs the same moves in reverse with false as the last argument.
				mAnimationEffect.translation(toolRelativeLayout, 0, 0, -toolRelativeLayout.getHeight(),0, 200, true);
				mAnimationEffect.translation(progressRelativeLayout, 0, 0, progressRelativeLayout.getHeight(), 0, 200, true);
				toolRelativeLayoutisInVisible = false;
			} else {
				mAnimationEffect.translation(toolRelativeLayout, 0, 0, 0,-toolRelativeLayout.getHeight(), 200, false);
				mAnimationEffect.translation(progressRelativeLayout, 0, 0, 0,progressRelativeLayout.getHeight(),200, false);
				// The flag must follow every show or hide so that the menu key, a long press and a
				// tap all agree on the bars' state.
				toolRelativeLayoutisInVisible = true;
			}
			b = true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {//搜索键
			// The search and home keys are consumed with no other action.
			b = true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {	//主页
			b = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {	//返回键
			b = true;
			// When open matches neither value, the back key is still consumed and the screen
			// stays.
			if(open==Contants.BOOKSHELF_OPEN){	//从书架打开则返回书架
				File file =new File(Contants.BOOK_TEMP);
					if(file.exists()){
					file.delete(); 
				}	
				Intent intent = new Intent(EpubIntroductionAct.this, ShelfActivity.class);
				// CLEAR_TOP closes the activities stacked above an existing ShelfActivity in the
				// task instead of adding a new one on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}else if(open == Contants.BOOKLIST_OPEN){
				File file =new File(Contants.BOOK_TEMP);
				if(file.exists()){
				file.delete(); 
				}	
				Intent intent = new Intent(EpubIntroductionAct.this, BooksListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
	
	//进行页面手势操作的初始设置
	private void titleBarMove() {
		// 实例化手势识别器，并实现识别手势时的回调方法
		mGestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public void onLongPress(MotionEvent e) {
						//长按屏幕显示工具栏
						Log.e("onLongPress",toolRelativeLayoutisInVisible+"");
						super.onLongPress(e);
						// Refreshes the last-read label from the lastpage extra on each long
						// press; lastPage is found in initToolsLayoutWight, which runs before any
						// touch can arrive.
						lastPage.setText(lastpage);
						// A long press only shows the bars; hiding is left to a tap or the menu
						// key.
						if (toolRelativeLayoutisInVisible) {
							mAnimationEffect.translation(toolRelativeLayout, 0,
									0, -toolRelativeLayout.getHeight(), 0, 200,true);
							mAnimationEffect.translation(progressRelativeLayout, 0,
									0, progressRelativeLayout.getHeight(), 0, 200, true);
							toolRelativeLayoutisInVisible = false;
						}
					}
					
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						//在屏幕上轻击并且立即方式的MotionEvent,
						Log.e("onSingleTapUp",toolRelativeLayoutisInVisible+"");
						// 如果当前view可见
						if (!toolRelativeLayoutisInVisible) {
							mAnimationEffect.translation(toolRelativeLayout, 0,
									0, 0,-toolRelativeLayout.getHeight(), 200, false);
							mAnimationEffect.translation(progressRelativeLayout, 0,
									0, 0, progressRelativeLayout.getHeight(),200, false);
							toolRelativeLayoutisInVisible = true;
						}else{
							// On a 480 by 800 screen, integer division gives x > 320 and 532 < y <
							// 740, which is the lower-right area above a 60-pixel bottom strip; a
							// tap there opens the catalog only while the bars are hidden.
							if(e.getX()>mScreenWidth/3*2 && e.getY()>mScreenHeigth/3*2 && e.getY()<mScreenHeigth-60){
								toNextPage();
							}
						}
						return super.onSingleTapUp(e);
					}
				});
	}

	/**
	 * Opens the catalog screen for the book type with all twelve extras passed on unchanged, then
	 * finishes this screen so it is not left under the catalog; a BOOK_TYPE other than 0 or 1 does
	 * nothing.
	 */
	private void toNextPage() {
		if(BOOK_TYPE==0){
			Intent intent_catalog = new Intent(EpubIntroductionAct.this, EpubCatalogAct.class);
			intent_catalog.putExtra("BookFileName", bookfilename);
	    	intent_catalog.putExtra("BookFileId", bookfileid);
	    	intent_catalog.putExtra("BookFilePage", bookfilepage);
	    	intent_catalog.putExtra("TotalPage", totalpage);
	    	intent_catalog.putExtra("LastPage", lastpage);
	    	intent_catalog.putExtra("Path", bookPath);
	    	intent_catalog.putExtra("BookName", bookName);
	    	intent_catalog.putExtra("BookId", bookId);
	    	intent_catalog.putExtra("SeekBarMax", seekBarMax);
	    	intent_catalog.putExtra("SeekBarProgress", seekBarProgress);
	    	intent_catalog.putExtra("BOOK_TYPE", BOOK_TYPE);
	    	intent_catalog.putExtra("open", open);
			startActivity(intent_catalog);
			finish();
		}else if(BOOK_TYPE==1){
			Intent intent_catalog = new Intent(EpubIntroductionAct.this, TxtCatalogAct.class);
			intent_catalog.putExtra("BookFileName", bookfilename);
	    	intent_catalog.putExtra("BookFileId", bookfileid);
	    	intent_catalog.putExtra("BookFilePage", bookfilepage);
	    	intent_catalog.putExtra("TotalPage", totalpage);
	    	intent_catalog.putExtra("LastPage", lastpage);
	    	intent_catalog.putExtra("Path", bookPath);
	    	intent_catalog.putExtra("BookName", bookName);
	    	intent_catalog.putExtra("BookId", bookId);
	    	intent_catalog.putExtra("SeekBarMax", seekBarMax);
	    	intent_catalog.putExtra("SeekBarProgress", seekBarProgress);
	    	intent_catalog.putExtra("BOOK_TYPE", BOOK_TYPE);
	    	intent_catalog.putExtra("open", open);
			startActivity(intent_catalog);
			finish();
		}
	}
	
	/**
	 * Runs only when the activity handles the change itself instead of being recreated; both
	 * orientations do the same thing, dismissing both popups when either is showing.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {	//竖屏
			if (seekBarPopupWindow.isShowing()||readDisplayPopupwindow.isShowing()) {
				seekBarPopupWindow.dismiss();
				readDisplayPopupwindow.dismiss();
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {	//横屏
			if (seekBarPopupWindow.isShowing()||readDisplayPopupwindow.isShowing()) {
				seekBarPopupWindow.dismiss();
				readDisplayPopupwindow.dismiss();
			}
		}
	}

	//初始化滑动栏布局
	private void initToolsLayoutWight() {
		bookShelf = (Button) this.findViewById(R.id.in_bookshelf);
		bookShelf.setOnClickListener(this);

		brightnessBtn = (Button) this.findViewById(R.id.in_brightness);
		brightnessBtn.setOnClickListener(this);

		zoom = (Button) this.findViewById(R.id.in_zoom);
		zoom.setOnClickListener(this);

		bookmark = (Button) this.findViewById(R.id.in_bookmark);
		bookmark.setOnClickListener(this);
		
		page= (TextView) this.findViewById(R.id.in_currentOrTotalPage);
		lastPage= (TextView) this.findViewById(R.id.in_lastRead);
		filename= (TextView) this.findViewById(R.id.in_tool_read_bookname);
		
		// This button gets the listener, but onClick has no case for its id, so clicking it does
		// nothing.
		book_synopsis = (Button) this.findViewById(R.id.in_book_synopsis);
		book_synopsis.setOnClickListener(this);
		
		book_catalog = (Button) this.findViewById(R.id.in_book_catalog);
		book_catalog.setOnClickListener(this);
		
		book_bookmark = (Button) this.findViewById(R.id.in_book_bookmark);
		book_bookmark.setOnClickListener(this);
		
		
		// 为SeekBar进度条添加事件监听方法,进行进度的保存相关操作
		readSeekBar = (SeekBar) this.findViewById(R.id.in_readProgress);
		// setMax comes before setProgress so the progress is not clamped to the default max. Both
		// calls come before the listener is attached, so neither one triggers the label or popup
		// code.
		readSeekBar.setMax(seekBarMax);
		readSeekBar.setProgress(seekBarProgress);
		Log.e("seekbar introduction", seekBarMax+" "+seekBarProgress);
		// For example, bookfilepage 3 and totalpage 10 give "3 / 10当前书还剩7页". This text comes from
		// the BookFilePage extra, while the text shown during a drag is rebuilt from the bar's
		// progress.
		page.setText(bookfilepage+" / "+totalpage+"当前书还剩"+(totalpage-(bookfilepage))+"页");
		readSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// 当进度条停止移动时激发的方法
			public void onStopTrackingTouch(SeekBar seekBar) {
					// bookPath must not be null, because new File(null) throws
					// NullPointerException.
					File file = new File(bookPath);
					Intent view_Intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
					
					// With any other BOOK_TYPE no class is set, and the system resolves the
					// ACTION_VIEW intent from the file URI alone.
					if(BOOK_TYPE==0){
						view_Intent.setClass(EpubIntroductionAct.this, EpubView.class);
					}else if(BOOK_TYPE==1){
						view_Intent.setClass(EpubIntroductionAct.this, TxtView.class);
					}
										
					// The reader gets only these four extras, not the twelve that the catalog and
					// bookmark screens get.
					view_Intent.putExtra("BookName", bookName);
					view_Intent.putExtra("BookId", bookId);
					// The progress that the bar shows goes to the reader under the key "BookSize".
					view_Intent.putExtra("BookSize", seekBar.getProgress());
					view_Intent.putExtra("open", open);
					startActivity(view_Intent);
					// The popup is dismissed before finish because a popup still showing when its
					// activity finishes leaks its window.
					if(readDisplayPopupwindow.isShowing()){
						readDisplayPopupwindow.dismiss();
					}
					readDisplayShow = false;
					EpubIntroductionAct.this.finish();
			}

			// 当进度条开始移动时激发的方法
			public void onStartTrackingTouch(SeekBar seekBar) {
				readDisplayShow = true;
				// Read here too: a drag may come before any touch reaches the scroll view.
				mScreenHeigth= getWindowManager().getDefaultDisplay().getHeight();
			}

			// 当进度条渐进发生改变时的方法
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The progress counts from 0 and is shown counting from 1, so progress 0 with
				// totalpage 10 shows "1 / 10当前书还剩9页".
				page.setText((progress+1)+" / "+totalpage+"当前书还剩"+(totalpage-(progress+1))+"页");
				if(readDisplayShow){
					if (!readDisplayPopupwindow.isShowing()) {
						readDisplayText.setText(bookfilename+"\n"+"page"+(progress+1));
						// The popup is anchored at the top and offset down by the screen height
						// minus 220, for example 580 on an 800-pixel-high screen; later changes
						// during the same drag only update its text.
						readDisplayPopupwindow.showAtLocation(readSeekBar, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, mScreenHeigth-220);
					}else if (readDisplayPopupwindow.isShowing()){
						readDisplayText.setText(bookfilename+"\n"+"page"+(progress+1));
					}
				}
			}
		});	
	}
	
	
	
	//书籍简介初始化,显示简介界面
	private void initView() {
		
		//设置所需界面
		myScroll = (ScrollView)this.findViewById(R.id.in_scroll);
		// Touches on the scroll view go to onTouch, which is how taps and long presses over the
		// synopsis reach the gesture detector.
		myScroll.setOnTouchListener(this);
		
		booknameText = (TextView) findViewById(R.id.read_synopsis_bookname);
		authorText = (TextView) findViewById(R.id.read_author);
		publishText = (TextView) findViewById(R.id.read_publish);
		contentTextView = (TextView) findViewById(R.id.read_synopsis_text);
		img = (ImageView) findViewById(R.id.book_cover);
		 

		if (book != null) {
			booknameText.setText(book.getName());
			authorText.setText(book.getAuthor());
			publishText.setText(book.getPublish());
			if (book.getSysnopsis() == null) {
				contentTextView.setText("暂无简介信息");
			} else {
				// Turns the escapes \n, \r and \t in the synopsis into the characters.
				String introduction = book.getSysnopsis().replaceAll("\\\\n","\n").replaceAll("\\\\r", "\r")
						.replaceAll("\\\\t", "\t");
				contentTextView.setText(introduction);
			}
			
			// getImageFromFile builds the cover at 165 by 220, and it is set as the ImageView's
			// background, not as its image source.
			img.setBackgroundDrawable(new BitmapDrawable(getImageFromFile(book, 165, 220)));
		}
	}

	//ScrollView：布局从小到大显示数据
	private ScrollView myScroll;
	
	/**
	 * 点击事件判断
	 * @param v 被点击的控件
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.in_bookshelf:					//返回书架
			Intent intent = new Intent(EpubIntroductionAct.this, ShelfActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// Deletes the temp book file, as the back key does, before this screen finishes.
			File file =new File(Contants.BOOK_TEMP);
			if(file.exists()){
				file.delete(); 
			}	
			finish();
			break;
		case R.id.in_brightness:				//屏幕亮度调节
			// The button toggles the popup, opening it as a drop-down under the brightness button
			// or closing it if it is open.
			if (!seekBarPopupWindow.isShowing()) {
				seekBarPopupWindow.showAsDropDown(brightnessBtn);
			}else{
				seekBarPopupWindow.dismiss();
			}
			break;
		// The zoom and bookmark-tool buttons only close the brightness popup.
		case R.id.in_zoom:						//字体设置
			if (seekBarPopupWindow.isShowing()) {
				seekBarPopupWindow.dismiss();
			}
			break;
		case R.id.in_bookmark:					//添加标签
			if (seekBarPopupWindow.isShowing()) {
				seekBarPopupWindow.dismiss();
			}
			break;

		case R.id.in_book_catalog:
			// Passes the extras on the same way toNextPage does, choosing the EPUB or TXT catalog
			// by BOOK_TYPE.
			if(BOOK_TYPE==0){
				Intent intent_catalog = new Intent(EpubIntroductionAct.this, EpubCatalogAct.class);
				intent_catalog.putExtra("BookFileName", bookfilename);
		    	intent_catalog.putExtra("BookFileId", bookfileid);
		    	intent_catalog.putExtra("BookFilePage", bookfilepage);
		    	intent_catalog.putExtra("TotalPage", totalpage);
		    	intent_catalog.putExtra("LastPage", lastpage);
		    	intent_catalog.putExtra("Path", bookPath);
		    	intent_catalog.putExtra("BookName", bookName);
		    	intent_catalog.putExtra("BookId", bookId);
		    	intent_catalog.putExtra("SeekBarMax", seekBarMax);
		    	intent_catalog.putExtra("SeekBarProgress", seekBarProgress);
		    	intent_catalog.putExtra("BOOK_TYPE", BOOK_TYPE);
		    	intent_catalog.putExtra("open", open);
				startActivity(intent_catalog);
				finish();
			}else if(BOOK_TYPE==1){
				Intent intent_catalog = new Intent(EpubIntroductionAct.this, TxtCatalogAct.class);
				intent_catalog.putExtra("BookFileName", bookfilename);
		    	intent_catalog.putExtra("BookFileId", bookfileid);
		    	intent_catalog.putExtra("BookFilePage", bookfilepage);
		    	intent_catalog.putExtra("TotalPage", totalpage);
		    	intent_catalog.putExtra("LastPage", lastpage);
		    	intent_catalog.putExtra("Path", bookPath);
		    	intent_catalog.putExtra("BookName", bookName);
		    	intent_catalog.putExtra("BookId", bookId);
		    	intent_catalog.putExtra("SeekBarMax", seekBarMax);
		    	intent_catalog.putExtra("SeekBarProgress", seekBarProgress);
		    	intent_catalog.putExtra("BOOK_TYPE", BOOK_TYPE);
		    	intent_catalog.putExtra("open", open);
				startActivity(intent_catalog);
				finish();
			}
			break;
		case R.id.in_book_bookmark:
			// The bookmark screen is EpubBookMarkAct for both book types; BOOK_TYPE travels in the
			// extras for that screen to use.
			Intent intent_bookmark = new Intent(EpubIntroductionAct.this, EpubBookMarkAct.class);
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
			finish();
			break;
		}
	}

	/**
	 * 设置自定义亮度拖动条选择框
	 */
	private void setBrightNess() {
		// Builds the brightness popup and applies the saved brightness straight away, so the
		// window starts at the stored level before the popup is ever shown.
		View brightness_seekbar_view = LayoutInflater.from(this).inflate(
				R.layout.brightness, null);
		SeekBar seekBar = (SeekBar) brightness_seekbar_view
				.findViewById(R.id.brightSeekBar);
		
        /**
         * WindowManager.LayoutParams是定义WindowManager的高度和宽度
         */
		final WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
		
		// When nothing is saved, the default of 5 gives 5 / 10 = 0.5 brightness.
		brightness = new DataSaveAndRead(this).readData("E-Reader", "brightness", 5);
		// The bar is set before the clamp below, so a saved 0 shows as 0 on the bar while the
		// window uses 1 / 10 = 0.1.
		seekBar.setProgress(brightness);
		if(brightness==0){
			brightness=1;
		}
		// The cast to float comes before the division, because integer division would give 0 for
		// every value under 10.
		layoutParams.screenBrightness = (float) brightness / 10;
        this.getWindow().setAttributes(layoutParams);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// The value is saved only when the finger lifts, and it is taken from the field set in
			// onProgressChanged, so a 0 can be stored.
			public void onStopTrackingTouch(SeekBar seekBar) {
				//保存亮度
				new DataSaveAndRead(seekBar.getContext()).saveData("E-Reader", "brightness", brightness);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				//对亮度的变换,亮度最低为1
				brightness = progress;
				// Progress 0 is lifted to 1 so the window never goes to 0; for example, progress 0
				// gives 0.1 and progress 7 gives 0.7.
				if(progress==0){
					progress=1;
				}
				layoutParams.screenBrightness = (float)progress / 10;					//设置屏幕
				getWindow().setAttributes(layoutParams);
			}

		});
		//属性设置
		seekBarPopupWindow = new PopupWindow(brightness_seekbar_view,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);	
	}

	/**
	 * Builds the page popup that onProgressChanged shows during a seek bar drag, keeping
	 * readDisplayText so each progress step can update the text.
	 */
	private void setReadDisplay(){
		View read_display_view = LayoutInflater.from(this).inflate(R.layout.read_display, null);
		
		readDisplayText = (TextView)read_display_view.findViewById(R.id.read_display_text);

		readDisplayPopupwindow = new PopupWindow(read_display_view,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);	
	}

	/**
	 * Chooses the cover in order: the image named by sid if it decodes, then the image named by
	 * the book name, then the noimg drawable. Only the sid case adds a download overlay, and only
	 * when the progress is below 100.
	 */
	private Bitmap getImageFromFile(Book book, int w, int h) {
		Bitmap bitmap = null;
		Bitmap bitmap_img = null;

		// 封面存在时先按sid查找图片,再按书名查找
		if ("yes".equals(book.getBookImgPath())
				&& BitmapFactory.decodeFile(Contants.PATH+ Contants.PATH_EBOOK_IMG + book.getSid()+ ".jpg") != null) {
			bitmap = BitmapFactory.decodeFile(Contants.PATH+ Contants.PATH_EBOOK_IMG + book.getSid()+ ".jpg");
			bitmap_img = BitmapUtils.scale(bitmap, w, h);
			if(book.getDownloadProgress() < 100 ){
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.download_up);
				Bitmap bitmap2 = BitmapFactory.decodeResource(
						getResources(), R.drawable.download_down);
				// addProgress combines the two drawables with the download progress, and the
				// result is drawn on the scaled cover at x 0 and two thirds of its height, for
				// example y 146.67 for a 220-pixel-high cover.
				Bitmap mbitmap = BitmapUtils.addProgress(bitmap2, bitmap,
						book.getDownloadProgress()); // 将进度加在背景图之上
				bitmap_img = BitmapUtils.addBitmap(bitmap_img, mbitmap,
						0, bitmap_img.getHeight() * 2 / 3.0F);
			}
		} else if ("yes".equals(book.getBookImgPath())
				&& BitmapFactory.decodeFile(Contants.PATH+ Contants.PATH_EBOOK_IMG +book.getName()+".jpg")!=null) {
			bitmap = BitmapFactory.decodeFile(Contants.PATH
					+ Contants.PATH_EBOOK_IMG + book.getName() + ".jpg");
			bitmap_img = BitmapUtils.scale(bitmap, w, h);
		} else {
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.noimg);
			// The placeholder is returned without scaling, unlike the two covers loaded from file.
			bitmap_img = bitmap;
		}
		return bitmap_img;
	}
}
