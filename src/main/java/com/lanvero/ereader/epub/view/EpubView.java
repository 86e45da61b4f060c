/*
 * Opens an EPUB archive from a file Uri and shows one spine chapter at a time in a scroll view,
 * paging by whole screens of lines and crossing into the next or previous chapter at either end.
 * MyAsyncTask runs init off the main thread, then builds the gestures, toolbar and popups, starts
 * TimerLoop and calls showEpub. Chapter hrefs go through mHandler to getHtml, which unzips and
 * renders them; polling threads wait for onPreOnDraw to set mCurBottom before scrolling to a
 * chapter end, bookmark or saved offset. On exit the position goes to SharedPreferences and, for
 * database books, to BookService.
 */
package com.lanvero.ereader.epub.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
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
import com.lanvero.ereader.epub.reader.ContainerXmlReader;
import com.lanvero.ereader.epub.reader.HtmlReader;
import com.lanvero.ereader.epub.reader.OpfReader;
import com.lanvero.ereader.model.Bookmark;
import com.lanvero.ereader.utils.AnimationEffectUtils;
import com.lanvero.ereader.utils.BitmapUtils;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.DataSaveAndRead;
import com.lanvero.ereader.utils.MyException;
import com.lanvero.ereader.utils.TimeHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EpubView extends BaseActivity implements SwanTextView.OnTextChangedListener,
		View.OnTouchListener, View.OnClickListener{
	
	private String TAG = "EpubView";
	
	/**
	 * Name of the SharedPreferences file that holds per-book chapter and scroll positions, the
	 * text size and the brightness level.
	 */
	private static final String DOCUMENT_VIEW_STATE_PREFERENCES = "E-Reader";
	/**
	 * Message codes: SHOW_EPUB, SHOW_SCROLL and SHOW_BEFORE_EPUB are handled by mHandler,
	 * RUN_SCROLLTO and BOOKMARK_SCROLLTO by runHandler.
	 */
	private static final int SHOW_EPUB 				= 0x0001;
	private static final int SHOW_SCROLL 			= 0x0002;
	private static final int SHOW_BEFORE_EPUB 		= 0x0003;
	private static final int RUN_SCROLLTO			= 0x0004;
	private static final int BOOKMARK_SCROLLTO		= 0x0005;
	/**
	 * BOOK_TYPE is the starting turnType and is passed on as an extra when another reader screen
	 * is opened; the message handler sets turnType to 1 for a forward load and 2 for a backward
	 * one.
	 */
	private static final int BOOK_TYPE				= 0x0000;
	
	/**
	 * Filesystem path of the archive, set in init only for file: Uris; getHtml and mImageGetter
	 * reopen the archive from it for every chapter and every image.
	 */
	private String path 			= null;
	/**
	 * Chapter hrefs in spine order, relative to FolderPath; a chapter's position in this list is
	 * the page number used by the seek bar, bookmarks and saved state.
	 */
	private List<String> opfList= new ArrayList<String>();
	/**
	 * Folder prefix of the OPF file including its trailing slash, or empty when the OPF sits at
	 * the archive root; prepended to every chapter href.
	 */
	private String FolderPath;
	/**
	 * Once a chapter is loaded, i is one past its index in opfList: the forward path reads get(i)
	 * and then increments, the backward path decrements and then reads get(i - 1). Before the
	 * first load it holds the index to open.
	 */
	private int i 				= 0;
	private int bookfileid;
	/**
	 * Set only when the intent carries both BookName and BookId; it keys the saved chapter and
	 * scroll offset in preferences.
	 */
	private String bookfileidStr;
	private String bookfilename;
	
	private List<Bookmark> bookmarkList = null;
	
	/**
	 * True while a saved or bookmarked scroll offset still has to be restored; TimerLoop keeps
	 * posting SHOW_SCROLL until the handler clears it.
	 */
	private boolean savePreference 	= false;
	
	private TextView mTextbookname;
	private SwanTextView myTxtV;
	private ScrollView myScrollV;
	private Window window;
	private LayoutInflater mLayoutInflater;
	private View view;
	
	private Button bookShelf;
	private Button brightnessBtn;
	private Button zoom;
	private Button bookmark;
	private TextView page;
	/**
	 * Its progress is the 0-based index of the chapter on screen, and its maximum is the last
	 * chapter index.
	 */
	public SeekBar readSeekBar;
	public SeekBar short_readSeekBar;
	private ProgressDialog pd;
	private TextView lastPage;
	private TextView bookname;
	private TextView bottomCoverText;
	private TextView readDisplayText;
	
	private LinearLayout progressRelativeLayout;
	private TableLayout toolRelativeLayout;
	
	/**
	 * All six popups are created in onPostExecute; the touch, key and click handlers call
	 * isShowing on them, so they must exist before any input arrives.
	 */
	private PopupWindow seekBarPopupWindow;
	private PopupWindow zoomPopupWindow;
	private PopupWindow settingPopupWindow;
	private PopupWindow searchPopupWindow;
	private PopupWindow bookmarkPopupWindow;
	private PopupWindow readDisplayPopupwindow;
	
	private Button book_synopsis;
	private Button book_catalog;
	private Button book_bookmark;
	private Button book_effect_button;
	private Button book_turn;
	private RelativeLayout book_effect_layout;
	private RelativeLayout no_effect_layout;
	private RelativeLayout crossfade_effect_layout;
	private Button search;
	private Button display;
	private Button crossfade_effect_button;
	private Button no_effect_button;
	
	private int mScreenHeigth;
	private int mScreenWidth;
	private int mScreenHeigthS;
	private int mScreenWidthS;
	
	/**
	 * Largest scroll offset of the laid-out chapter as computed in onPreOnDraw, or -1 from the
	 * moment showEpub requests a chapter until that callback runs again; volatile because polling
	 * threads read it.
	 */
	private volatile int mCurBottom 	= -1;
	/**
	 * Text size in sp, moved in steps of 3 between 17 and 29 by the zoom buttons; getScroll has
	 * cases only for these five values.
	 */
	private int textSize			= 17;
	private int bookId 				= -1;
	/**
	 * Entry point taken from the intent extras, compared with Contants.BOOKSHELF_OPEN and
	 * BOOKLIST_OPEN when Back is pressed, and forwarded to every reader screen this one opens.
	 */
	private int open;

	/*亮度调解标志 default 5*/
	private int brightness;
	
	 /**
	  * True only while the seek bar is being dragged, so the position popup follows user drags but
	  * not the setProgress calls made by getHtml.
	  */
	 private boolean readDisplayShow = false;
	 
	 /**
	  * The Bundle passed to onCreate, kept so the background task can hand it to init.
	  */
	 private Bundle savedInstanceState;
	 /**
	  * Cleared by SHOW_SCROLL to end TimerLoop's while loop.
	  */
	 private boolean mStopLoop = true;
	 private AnimationEffectUtils mAnimationEffect = new  AnimationEffectUtils();
	 
	 /*底部的菜单是否是隐藏状态的标志*/
	 private boolean toolRelativeLayoutisInVisible = true;
	 
	 /*判断保存的状态，默认为保存*/
	 private boolean saveFlag = true;
	 
	 /*记录退出时候的页数*/
	 private int readFlag = -1;
	 
	 /*判断书签监听事件是否可用*/
	 private boolean bookMarkEvent = false;
	 
	 /*触摸按下和抬起时的坐标*/
	 private int mRawX 	= 0;
	 /**
	  * mRawX and mRawY are taken at ACTION_DOWN, mCurX and mCurY at ACTION_UP; only the X
	  * difference decides a swipe.
	  */
	 private int mRawY	= 0;
	 private int mCurX 	= 0;
	 private int mCurY 	= 0;
	 
	 /*每次翻页滚动的距离*/
	 private int jump;
	 /*每一行的高度*/
	 private int lineHeight;
	 /*默认的宽度*/
	 private int defaultWidth;
	 /*滚动的偏移*/
	 private int scrollY;
	 /**
	  * Archive file name, used for the title only when the intent has no book name and id.
	  */
	 private String fileName;
	 /**
	  * Holds the BookName extra and is passed on to the other reader screens.
	  */
	 private String name;
	 /*判断是否翻页的标志*/
	 private boolean turnPage 		= true;
	 /**
	  * turnPage and turnBeforepage are one-shot gates for showEpub's two branches: showEpub clears
	  * the one it uses, and callers set it to true right before calling again.
	  */
	 private boolean turnBeforepage = true;
	 /**
	  * Toggled by the auto-turn button in the settings popup, which also swaps that button's
	  * background.
	  */
	 private boolean turnFlig 		= false;
	 
	 /*控制书签的进页面*/
	 private boolean runRunning		= true;
	 /**
	  * runRunning and bmRunRunning stop the polling threads started by getHtml and init;
	  * runHandler clears each one after it has scrolled.
	  */
	 private volatile boolean bmRunRunning = true;
	 /**
	  * 1 after a forward load, 2 after a backward load; getHtml uses it to choose between
	  * scrolling to the top and scrolling to the chapter's end.
	  */
	 private int turnType 			= BOOK_TYPE;

	 /**
	  * Built in titleBarMove and fed from onTouch, so taps and long presses are recognised
	  * alongside the swipe check there.
	  */
	 private GestureDetector mGestureDetector;
	 
	 /**
	  * Html.fromHtml calls this for each img tag getHtml builds. The image is decoded at half
	  * width and height, then its bounds are sized against defaultWidth-80: wider images are
	  * scaled down to that width, narrower ones get a height of a whole number of text lines and
	  * are centred.
	  */
	 private Html.ImageGetter mImageGetter = new Html.ImageGetter(){
		 public Drawable getDrawable(String source) {
			 BitmapDrawable bitDrawable = null;
			// Opens the book archive once per image and closes it, with the image's stream, once
			// the image is read. source must be the full entry name, which getHtml builds with
			// getImageFolder.
			try (ZipFile zif = new ZipFile(path)) {
				ZipEntry zie = zif.getEntry(source);
				InputStream in = zif.getInputStream(zie);
				//把流转换成Bitmap
				BitmapFactory.Options options = new BitmapFactory.Options();
	    		options.inSampleSize = 2;
	    		//先把图片缩小一半来读取，节省点内存的开销（也不难看）
	    		//避免读取的图片太大而引起OOM
				Bitmap bitBef = BitmapFactory.decodeStream(in, null, options);
				//判断bitBef图片的宽度
				int temp = bitBef.getWidth();
				//判断宽度是否大于屏幕宽度
				if(temp > defaultWidth-80){
					//定义填充标志
					float tag = (float)bitBef.getWidth()/bitBef.getHeight()	;			
					//设置新的宽度=屏幕宽度
					int width = defaultWidth-80;
					//设置新的高度
					int height = (int)((defaultWidth-80)/tag);
					//按新的宽高缩放bitBef
					Bitmap bit = BitmapUtils.scale(bitBef, width, height);
					// Example: defaultWidth 480 and a decoded 600x400 image give tag 1.5, width
					// 400 and height 266, so the image is scaled to 400x266.
					bitDrawable = new BitmapDrawable(bit);
					//计算两边剩余的间距
					int flog= (defaultWidth-bit.getWidth()-80)/2;
					// Bounds are offset by flog only when the scaled bitmap is narrower than
					// defaultWidth-80; at exactly that width flog is 0 and the intrinsic-size
					// branch runs.
					if( flog>0 ){
						bitDrawable.setBounds(flog,
								0,
								bit.getWidth()+flog,
								bit.getHeight());
					}else{
						bitDrawable.setBounds(0,
								0,
								bitDrawable.getIntrinsicWidth(),
								bitDrawable.getIntrinsicHeight());
					}
				}
				//判断图片的宽度是否小于屏幕的宽度
				else if(temp < defaultWidth-80){
					/*	再画一行文字的高度减去一个字符的高度，就是页面刚好能放一行了文字的时候Y坐标的位置
					再画这个图片的高度减去一行也就是说页面刚好能放一半张图片的时候Y坐标的位置*/
					//获取两行文字之间的间距
					float ab = lineHeight - myTxtV.getTextSize();
					//图片占用的行数
					int tag = Math.round((bitBef.getHeight()+ab))/lineHeight + 1;
					//定义新的bitmap的高度
					int cutHeight = Math.round(lineHeight*tag - ab) ;
					//定义新的bitmap的宽度
					int cutWidth = bitBef.getWidth()*cutHeight/bitBef.getHeight();
					//如果要定义的宽度大于屏幕宽度
					if( cutWidth > defaultWidth-80 ){
						// Example: lineHeight 50 and text size 30 give ab 20; a 200x100 image
						// takes round(120)/50 + 1 = 3 lines, so cutHeight is 130 and cutWidth is
						// 260, which stays unless it exceeds defaultWidth-80.
						cutWidth = defaultWidth-80-160;
					}
					//将bitBef转换成bitmapdrawable
					bitDrawable = new BitmapDrawable(bitBef);
					//计算两边剩余的间距
					int flog= (defaultWidth-cutWidth-80)/2;
					// With defaultWidth 480 and cutWidth 260, flog is (480-260-80)/2 = 70, giving
					// bounds from 70 to 330 across and 0 to 130 down.
					bitDrawable.setBounds(flog,
									0,
									cutWidth+flog,
									cutHeight);
					}
				}
				catch (IOException e){
					e.printStackTrace();
			} 
			 // Stays null when the decoded width equals defaultWidth-80 exactly, since neither
			 // branch runs, and when reading the archive throws an IOException.
			 return bitDrawable;    
		 }
	 };
	
	/**
	 * Runs on the main thread, so getHtml's view updates and the scroll restore happen there. Each
	 * message first sets 30 px of extra line spacing, ahead of getHtml calling cutScreen, which
	 * reads the line height.
	 */
	private final Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			myTxtV.setLineSpacing(30, 1.0f);

			switch(msg.what){
				case SHOW_EPUB:
					try {
						turnType = 1;
						// msg.obj is a CharBuffer wrapping the href, and toString gives the href
						// back.
						getHtml(msg.obj.toString());
						System.gc();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case SHOW_SCROLL:
					/*把当前文档显示的第一行的位置的视 图移动到scrollY这个Y坐标上*/
					myScrollV.scrollTo(0, scrollY);
					// Reaching the target, or finding it past the laid-out chapter's end, ends
					// TimerLoop: clearing savePreference breaks it, and clearing mStopLoop ends its while.
					if(scrollY == myScrollV.getScrollY() || (mCurBottom != -1 && scrollY > mCurBottom)){
						savePreference = false;
						mStopLoop = false;
					}
					break;
				case SHOW_BEFORE_EPUB:
					try {
						turnType = 2;
						getHtml(msg.obj.toString());
						System.gc();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};
	
	/**
	 * Receives the messages posted by the polling threads, so the scroll itself runs on the main
	 * thread once the new chapter's height is known.
	 */
	private final Handler runHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case RUN_SCROLLTO:
					Log.e("before...3", mCurBottom + " " + (myTxtV.getBottom() - myScrollV.getHeight()));
					// Scrolls to the last offset of the chapter, so a backward move lands on the
					// previous chapter's final screen.
					myScrollV.scrollTo(0, mCurBottom);
					runRunning = false;
					break;	
					
				case BOOKMARK_SCROLLTO:
					// Rescales the bookmark's offset by the ratio of chapter heights. Example: a
					// saved scroll of 1000 with bookMarkBottom 4000 and a current mCurBottom of
					// 6000 gives 1500, which getScroll then snaps to whole lines.
					int mSrollY = Math.round((float)EpubBookMarkAct.bookMarkScrollY/EpubBookMarkAct.bookMarkBottom*mCurBottom);
					Log.e("EpubBookMarkAct.bookMarkScrollY", EpubBookMarkAct.bookMarkScrollY + "");
					Log.e("EpubBookMarkAct.bookMarkBottom", EpubBookMarkAct.bookMarkBottom + "");
					Log.e("bottom", mCurBottom + "");
					Log.e("mSrollY", mSrollY + "");
					scrollY = getScroll(mSrollY);
					Log.e("LineHeight scrollY", scrollY + "");
					Log.e("mTextShow.getLineHeight()", myTxtV.getLineHeight() + "");
					myScrollV.scrollTo(0, scrollY);

					bmRunRunning = false;
					break;
			}
		}
	};
	
	/**
	 * Shows the main layout while MyAsyncTask prepares the reader; getHtml later swaps in the
	 * inflated epub_view layout with setContentView(view).
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		this.savedInstanceState = savedInstanceState;
		mLayoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		new MyAsyncTask().execute("");
	}
	
	/**
	 * Runs in doInBackground. It reads the intent, builds the chapter list, then picks the start
	 * chapter in priority order: bookmark entry, catalog entry, next-page entry, then saved
	 * preferences; a BookSize extra overrides all of them.
	 */
	private void init(Bundle savedInstanceState){
		mScreenHeigthS = this.getWindowManager().getDefaultDisplay().getHeight();
		mScreenWidthS = this.getWindowManager().getDefaultDisplay().getWidth();
		defaultScreen();
		
		if(getIntent().getExtras() != null){
			// From here the parameter refers to the intent extras, which the BookSize check at the
			// end also reads.
			savedInstanceState = getIntent().getExtras();
			if(savedInstanceState.containsKey("BookName")){
				name = savedInstanceState.getString("BookName");
			}
			if(savedInstanceState.containsKey("BookId")){
				bookId = savedInstanceState.getInt("BookId");
			}
			if(savedInstanceState.containsKey("open")){
				open = savedInstanceState.getInt("open");
			}
		}
		
		Uri uri = getIntent().getData();
		// Only file: Uris set path; any other scheme leaves it null.
		if( uri.getScheme().equals("file") ){
			path = uri.getPath();
		}
		
		// bookId -1 is the default, so id 0 counts as a database book here, while onDestroy writes
		// read info only for ids above 0.
		if(name != null && bookId > -1){
			bookMarkEvent = true;
			bookfilename = name;
			bookfileid = bookId;
			bookfileidStr = Integer.toString(bookfileid);
		}else{
		/*bookfilename存储了书籍文件的名字*/
			File file = new File(uri.getPath());
			fileName = file.getName();
			// Keeps the text before the first dot: "my.book.epub" gives "my".
			bookfilename = fileName.substring(0, fileName.indexOf("."));
		}

		mTextbookname = (TextView)view.findViewById(R.id.text_bookname);
		mTextbookname.setText(bookfilename);
	
		myScrollV = (ScrollView)view.findViewById(R.id.scrollview);
		myTxtV = (SwanTextView)view.findViewById(R.id.txtview);
		myTxtV.setOnTextChangedListener(this);
		myScrollV.setSmoothScrollingEnabled(true);
		myScrollV.setOnTouchListener(this);
		myScrollV.setOnClickListener(this);
		
		//底部的菜单
		toolRelativeLayout = (TableLayout)view.findViewById(R.id.epub_tools);
		// Toolbar and progress bar start hidden and are slid in by the Menu key or a long press.
		toolRelativeLayout.setVisibility(View.INVISIBLE);
		
		progressRelativeLayout = (LinearLayout) view.findViewById(R.id.epub_progressTools);
		progressRelativeLayout.setVisibility(View.INVISIBLE);
		
		bottomCoverText = (TextView)view.findViewById(R.id.epub_bottomcover);
		bottomCoverText.setVisibility(View.VISIBLE);
		
		// Fills opfList and FolderPath, which every later step indexes into.
		try {
			getOpfHref();
		} catch (Exception e) {
			MyException.receiveException(this, e, "书籍格式异常！");
		}
		
		/*判断是否是书签的进入*/
		if(EpubBookMarkAct.bookMarkListener == true){
			/*数据库中取出来的page的序号-1，从0序号开始*/
			readFlag = EpubBookMarkAct.bookMarkPage - 1;
			/*然后赋给i*/
			i = readFlag;
			
			// Polls until the laid-out chapter reports its height, then asks runHandler to apply
			// the bookmark offset; it spins without sleeping until that happens or bmRunRunning is
			// cleared.
			new Thread()
			{
				public void run() 
				{												
					while(bmRunRunning) 
					{										
						/*在页面刷新的时候，View会调用onPreDraw这个函数*/
						if(mCurBottom== myTxtV.getBottom()-myScrollV.getHeight())
						{								
							Message msg = runHandler.obtainMessage(BOOKMARK_SCROLLTO);
							runHandler.sendMessage(msg);
							break; // one message is enough
						}
					}	
				}		
			}.start();	
			
			// Also lets TimerLoop post SHOW_SCROLL, which then works with the scrollY that
			// BOOKMARK_SCROLLTO sets.
			savePreference = true;
			EpubBookMarkAct.bookMarkListener = false;
		}else if(EpubCatalogAct.caTalogListener == true){
			// A catalog entry sets i to the matching chapter index; if no href matches, i keeps
			// its earlier value.
			for(int k=0;k < opfList.size();k++){
				// Compares whole hrefs, so "Text/ch01.xhtml" matches only "Text/ch01.xhtml". With no
				// break, the last match wins.
				if(EpubCatalogAct.caTalogHrefPath.equals(opfList.get(k))){
					i = k;
					scrollY = 0;
				}
			}
			// Each entry flag is cleared once used, so a later opening without it falls back to
			// saved preferences.
			EpubCatalogAct.caTalogListener = false;
		}else if(EpubBookMarkAct.nextPageListener == true ){
			/*把i的当前位置标记为0*/
			i = 0;
			EpubBookMarkAct.nextPageListener = false;
		}else{
			SharedPreferences sp = getSharedPreferences(DOCUMENT_VIEW_STATE_PREFERENCES, MODE_PRIVATE);
			// Restores the chapter index that save stored under the book id and the offset stored
			// under the id plus "_1".
			if(sp.contains(bookfileidStr)){
				/*读取保存的页数*/
				readFlag = sp.getInt(bookfileidStr, 0);
				/*i的值也是保存的值*/
				i = readFlag;
				/*这里是返回scrollY的保存值，否则就返回0*/
				scrollY = sp.getInt(bookfileidStr + "_1", 0);
				savePreference = true;
			}
		}
		// BookSize is an index into opfList; scrollY 0 opens that chapter at the top.
		if(getIntent().getExtras() != null){
			if(savedInstanceState.containsKey("BookSize")){
				/*如果不是进入这几种条件，则进入指定的页面*/
				i = savedInstanceState.getInt("BookSize");
				scrollY = 0;
			}
		}
	}
	
	/**
	 * Loads the chapter at FolderPath + EntryPath. Pieces from HtmlReader that end in jpg or png
	 * become img spans resolved by mImageGetter, pieces holding both <u> and </u> are parsed as
	 * HTML, and all others are added as plain text, each followed by a newline.
	 */
	private void getHtml(String EntryPath) throws Exception{
		// The archive and its stream are closed also when reading or showing the chapter throws.
		try (ZipFile zf = new ZipFile(path)) {
			ZipEntry ze = zf.getEntry( FolderPath + EntryPath);
			InputStream is = zf.getInputStream(ze);
			HtmlReader hr = new HtmlReader();
			String content = hr.getContent(is);
			
			// Clearing the text and applying textSize before cutScreen makes jump and lineHeight
			// match this chapter's font.
			myTxtV.setText("");
			myTxtV.setTextSize(textSize);
			cutScreen();
			
			List<String> mListContent = hr.getHtmlAllContent(content);
			for(String string: mListContent){
				if(string.endsWith("jpg") || string.endsWith("png")){
					String imgFolder = getImageFolder(EntryPath);
					String source = imgFolder + string;
					/*这里对于textview来说，是要使用span来进行显示的，所以要用到Html的这个方法来进行重绘制*/
					Spanned mSpanned = Html.fromHtml("<"+"img"+" src="+"'"+source+"'"+"/>",mImageGetter,null);
					myTxtV.append(mSpanned);
					myTxtV.append("\n");				
				}else if(string.contains("<u>") && string.contains("</u>")){
					myTxtV.append(Html.fromHtml(string));
					myTxtV.append("\n");
				}else{
					myTxtV.append(string);
					myTxtV.append("\n");
				}
			}
			
			

			// i is one past the loaded chapter on both paths of showEpub, so i - 1 is its index
			// and fits the seek bar's 0-based range. Example: loading index 3 forward leaves i at
			// 4.
			readSeekBar.setProgress(i -1);
			
			is.close();
			zf.close();
			if(turnType == 2){
				runRunning = true;
				// Polls without sleeping until onPreOnDraw reports the new height, then posts
				// RUN_SCROLLTO; it may post more than once before runHandler clears runRunning,
				// and each extra message scrolls to the same end again.
				new Thread()
				{
					public void run() 
					{												
						while(runRunning) 
						{										
							/*在页面刷新的时候，View会调用
							onPreDraw这个函数*/
							Log.e("before...1", mCurBottom + " " + (myTxtV.getBottom() - myScrollV.getHeight()));
							if(mCurBottom == myTxtV.getBottom()-myScrollV.getHeight())
							{								
								Log.e("before...2", mCurBottom + " " + (myTxtV.getBottom() - myScrollV.getHeight()));
								Message msg = runHandler.obtainMessage(RUN_SCROLLTO);
								runHandler.sendMessage(msg);
							}
						}	
					}
				}.start();	
			}else if(turnType == 1){
				// Forward loads start at the top of the chapter.
				myScrollV.scrollTo(0, 0);
			}
			// Replaces the placeholder layout from onCreate with the reader view on the first
			// load; later calls set the same view again.
			setContentView(view);
		} catch (Exception e) {
			MyException.receiveException(this, e, "书籍格式异常！");
		}
		// pd is shown in onPreExecute; it is dismissed after the first chapter whether that
		// chapter loaded or not.
		if(pd.isShowing())
			pd.dismiss();
	}
	
	/**
	 * Picks the display's width in portrait and its height otherwise, from the sizes read once in
	 * init; mImageGetter bounds images against this value.
	 */
	private void defaultScreen(){
		if(this.getResources().getConfiguration().orientation == 
	                Configuration.ORIENTATION_PORTRAIT){//竖屏
			defaultWidth = mScreenWidthS;
		}
		else{//横屏
			defaultWidth = mScreenHeigthS;
		}
	}
	
	/**
	 * Asks ContainerXmlReader for the OPF path, then turns each itemref found in the OPF into a
	 * chapter href. Any failure goes to MyException and leaves opfList with the entries added so
	 * far.
	 */
	private void getOpfHref(){
		try{
			/*path是资源在SD卡中的位置*/
			ContainerXmlReader cxr = new ContainerXmlReader(path);
			OpfReader or = new OpfReader();
			
			//从container.xml中获取opf文件的路径
			String filepath = cxr.getContainerSection();
			/*获取opf文件的内容，opf文件内包含了所有书籍的目录*/
			String content = or.getContent(path,filepath);
			/*获取itemref,返回<itemref idref="id"\/>代表着每个文件的描述*/
			List<String> lsit = or.getRegexItemref(content);
			for(String string: lsit){
				/*获取每一章节的路径*/
				String contentTemp = or.getRegexContentTitle(string,content);
				opfList.add(contentTemp);
			}
			
			//FolderPath存储了opf文件所在的文件夹的名字
			int j = filepath.indexOf("/");
			// Keeps the path up to its first slash: "OEBPS/content.opf" gives "OEBPS/",
			// "content.opf" gives "", and "a/b/content.opf" gives "a/".
			FolderPath = (j > -1)?filepath.substring(0, j+1):"";
		}catch(Exception e){
			MyException.receiveException(this, e, "书籍格式异常！");
		}
	}
	
	/*获取图片的路径,EntryPath的前面加上图片的路径*/
	private String getImageFolder(String EntryPath){
		// Example: FolderPath "OEBPS/" and "Text/ch1.html" give "OEBPS/"; with no slash anywhere,
		// j is -1 and the result is empty, so image names are used as given.
		String str = FolderPath + EntryPath;
		int j = str.indexOf("/", 0);
		
		return str.substring(0, j+1);
	}
	
	/*onPreOnDraw这个方法是竖直滚动控件中所包含的TXTView中有新的内容，在系统的组建树中进行重新布置时被回调的
	 * myTxtV.getTop()/ myTxtV.getBottom()==获取文本视图在布局中的位置，以像素为单位*/
	public void onPreOnDraw(int bottom) {
		// The bottom argument goes unused; the value is the text view's bottom edge minus the
		// visible scroll height, which the paging code treats as the last scroll offset.
		mCurBottom = myTxtV.getBottom()-myScrollV.getHeight();
	}
	
	/*显示的过程函数，翻到上一页或者翻到下一页都包括在这个函数的过程*/
	private void showEpub(){
		// Forward wins when turnPage is set and a chapter remains; otherwise the backward branch
		// needs i above 1. Resetting mCurBottom to -1 makes the polling threads wait for the new
		// chapter's layout instead of reusing the old height. Example: on index 3 (i 4), backward
		// sets i to 3 and loads index 2.
		try{
			if(turnPage && i < opfList.size()){
				mCurBottom = -1;
				turnPage = false;
				/*这里obtainMessage第一个参数what说明了显示内容*/
				Message msg = mHandler.obtainMessage(SHOW_EPUB);
				msg.obj = java.nio.CharBuffer.wrap(opfList.get(i));
				/*把i先赋给obj，然后再来增值，然后赋给msg.obj*/
				i++;
				mHandler.sendMessage(msg);
			}else if(turnBeforepage && i <= opfList.size() && i >1){
				mCurBottom = -1;
				turnBeforepage = false;
				Message msg = mHandler.obtainMessage(SHOW_BEFORE_EPUB);
				i --;
				msg.obj = java.nio.CharBuffer.wrap(opfList.get(i - 1));
				mHandler.sendMessage(msg);
			}
		}catch(Exception e){
			//书籍格式异常 
			MyException.receiveException(this, e, "书籍格式异常！");
		}	
	}
	
	/*空循环i次来产生延迟*/
	public void loop(long i){
		// The delay depends on device speed; TimerLoop calls this with 1000.
		for(long j=i;j > 0;j--);
	}
	
	/**
	 * Both orientations get the same handling: if any of the brightness, position or zoom popups
	 * is showing, all three are dismissed.
	 */
	public void onConfigurationChanged( Configuration newConfig){
        super.onConfigurationChanged( newConfig );
        if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ){//竖屏
            if( seekBarPopupWindow.isShowing() || readDisplayPopupwindow.isShowing() ||zoomPopupWindow.isShowing() ){
            	seekBarPopupWindow.dismiss();
            	readDisplayPopupwindow.dismiss();
            	zoomPopupWindow.dismiss();
            }
        }else if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){//横屏
        	if( seekBarPopupWindow.isShowing() || readDisplayPopupwindow.isShowing() ||zoomPopupWindow.isShowing() ){
            	seekBarPopupWindow.dismiss();
            	readDisplayPopupwindow.dismiss();
            	zoomPopupWindow.dismiss();
            }
        }
    }
	
	private void cutScreen(){
		mScreenHeigth = this.getWindowManager().getDefaultDisplay().getHeight();
		mScreenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		// jump is the largest whole number of lines that fits in the screen height less 40, so a
		// page move never cuts a line. Example: height 800 and line height 50 give 15 lines, jump
		// 750 and a cover 10 px high.
		jump= myTxtV.getLineHeight()*((mScreenHeigth-40)/myTxtV.getLineHeight());
		lineHeight = myTxtV.getLineHeight();
		//底部覆盖物的高度设置，设置页面和遮盖层的高度
		bottomCoverText.setHeight(mScreenHeigth-jump-40);
	}
	
	/*重新定位mSrollY*/
	private int getScroll(int scroll){
		// Floors the offset to whole lines, then shifts it by count lines when the current text
		// size differs from the bookmark's and the chapter height moved accordingly; a negative
		// count moves further down. Example: scroll 1530, line height 50 and count -2 give (30 +
		// 2) * 50 = 1600. Sizes and pairs not listed leave count at 0.
		int count = 0;
		switch(textSize){
			case 17:
				if(mCurBottom <= EpubBookMarkAct.bookMarkBottom){
					if(mCurBottom < EpubBookMarkAct.bookMarkBottom){
						int size = textSize - EpubBookMarkAct.bookMarkTextSize;
						if(size == -12){
							count = -3;
						}else if(size == -9){
							count = -2;
						}else if(size == -6){
							count = -1;
						}
					}
				}
				break;
			case 20:
				if(mCurBottom <= EpubBookMarkAct.bookMarkBottom){
					if(mCurBottom < EpubBookMarkAct.bookMarkBottom){
						int size = textSize - EpubBookMarkAct.bookMarkTextSize;
						if(size == -9){
							count = -2;
						}else if(size == -6){
							count = -1;
						}
					}
				}
				break;
			case 23:
				if(mCurBottom > EpubBookMarkAct.bookMarkBottom){
					int size = textSize - EpubBookMarkAct.bookMarkTextSize;
					if(size == 6){
						count = 2;
					}
				}else if(mCurBottom < EpubBookMarkAct.bookMarkBottom){
					int size = textSize - EpubBookMarkAct.bookMarkTextSize;
					if(size == -6){
						count = -1;
					}
				}
				break;
			case 26:
				if(mCurBottom > EpubBookMarkAct.bookMarkBottom){
					int size = textSize - EpubBookMarkAct.bookMarkTextSize;
					if(size == 9){
						count = 3;
					}else if(size == 6){
						count = 2;
					}
				}else if(mCurBottom == EpubBookMarkAct.bookMarkBottom){
					
				}
				break;
			case 29:
				if(mCurBottom > EpubBookMarkAct.bookMarkBottom){
					int size = textSize - EpubBookMarkAct.bookMarkTextSize;
					if(size == 12){
						count = 4;
					}else if(size == 9){
						count = 3;
					}else if(size == 6){
						count = 2;
					}
				}else if(mCurBottom == EpubBookMarkAct.bookMarkBottom){
					
				}
				break;
		}
		Log.e("count: ", count + "");
		return (scroll/myTxtV.getLineHeight() - count) * myTxtV.getLineHeight();
	}
	
	/*根据滚动条的位置和控件的高度重新初始化mScrollY的值*/
	private int getNewScroll(int scroll, int bottom){
		// Example: an offset of 900 saved with a height of 3000 maps to 1800 when mCurBottom is
		// now 6000, before snapping to lines.
		return getScroll(Math.round((float)scroll/bottom*mCurBottom));
	}

	/**
	 * Returning true keeps the ScrollView's own touch handling from running, so the text moves
	 * only through toNextPage, toBeforePage and code scrolls. Each touch recomputes jump, then
	 * closes at most one popup, the first showing in the listed order.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		cutScreen();
		mGestureDetector.onTouchEvent(event);
		
		 if( seekBarPopupWindow.isShowing() ){
      		seekBarPopupWindow.dismiss();
      	}else if( zoomPopupWindow.isShowing() ){
      		zoomPopupWindow.dismiss();
      	}else if( searchPopupWindow.isShowing() ){
      		searchPopupWindow.dismiss();
      	}else if( bookmarkPopupWindow.isShowing() ){
      		bookmarkPopupWindow.dismiss();
      	}else if(settingPopupWindow.isShowing()){
      		settingPopupWindow.dismiss();
      	}else if(readDisplayPopupwindow.isShowing()){
      		readDisplayPopupwindow.dismiss();
      	}
		int action = event.getAction();
		switch( action ){
			/*按下时记录起始的X和Y*/
			case MotionEvent.ACTION_DOWN:
				mRawX = (int)event.getX();
				mRawY = (int)event.getY();
				break;
				
			/*抬起时记录当前的X和Y*/	
			case MotionEvent.ACTION_UP:
				mCurX = (int)event.getX();
				mCurY = (int)event.getY();
				/*如果当前X的值 -原始X值 < -50的时候，转到下一页，反之，也就是 
				 * 向右滑动大于50的时候，进入上一页*/
				if( mCurX - mRawX < -50 ){
					// Example: down at x 300 and up at x 200 give -100, a next-page swipe; moves
					// of 50 px or less either way do nothing here.
					toNextPage();
				}else if( mCurX - mRawX >50 ){
					toBeforePage();
				}
				
				break;
		}
		return true;
	}
	
	/*按键按下的事件处理函数*/
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu toggles the toolbars and closes at most one popup; Search and Home are consumed
		// with no action; other keys go to the superclass.
		if( keyCode == KeyEvent.KEYCODE_MENU ){
			/*如果是按下菜单键的话，就把下面的菜单从最底下给显示出来*/
			if(toolRelativeLayoutisInVisible){
				mAnimationEffect.translation(toolRelativeLayout,
						 0, 0, -(toolRelativeLayout.getHeight()), 0, 200, true);
				mAnimationEffect.translation(progressRelativeLayout,
						 0, 0, progressRelativeLayout.getHeight(), 0, 200, true);
				toolRelativeLayoutisInVisible = false;
			}else{
				mAnimationEffect.translation(toolRelativeLayout,
						 0,0,0, -(toolRelativeLayout.getHeight()), 200, false);
				mAnimationEffect.translation(progressRelativeLayout,
						 0, 0, 0, progressRelativeLayout.getHeight(), 200, false);
				toolRelativeLayoutisInVisible = true;
			}
			if( seekBarPopupWindow.isShowing() ){
	      		seekBarPopupWindow.dismiss();
		      }else if( zoomPopupWindow.isShowing() ){
	      		zoomPopupWindow.dismiss();
		      }else if( searchPopupWindow.isShowing() ){
	      		searchPopupWindow.dismiss();
		      }else if( bookmarkPopupWindow.isShowing() ){
	      		bookmarkPopupWindow.dismiss();
		      }else if(settingPopupWindow.isShowing()){
	      		settingPopupWindow.dismiss();
		      }else if(readDisplayPopupwindow.isShowing()){
	      		readDisplayPopupwindow.dismiss();
		      }
		}else if( keyCode == KeyEvent.KEYCODE_SEARCH ){
			
		}else if( keyCode == KeyEvent.KEYCODE_HOME ){
			
		}else if( keyCode == KeyEvent.KEYCODE_BACK ){
			// Back leads to the shelf when open is 1 and to the list when it is 2. A reader opened
			// without either, e.g. from a file link, just closes.
			if(open == Contants.BOOKSHELF_OPEN){
				startActivity(new Intent(this,ShelfActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}else if(open ==Contants.BOOKLIST_OPEN){
				startActivity(new Intent(this,BooksListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}else{
				finish();
			}
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}	

	private void titleBarMove(){
		// A single tap hides a showing toolbar; otherwise a tap above the bottom 80 px turns
		// forward on the right half and back on the left, and a tap exactly at mid-width does
		// nothing. A long press shows the last read page, 1-based, and slides the toolbars in.
		mGestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener(){

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						if(!toolRelativeLayoutisInVisible ){
							mAnimationEffect.translation(toolRelativeLayout,
									0,0,0, -(toolRelativeLayout.getHeight()), 200, false);
							mAnimationEffect.translation(progressRelativeLayout,
									 0, 0, 0, progressRelativeLayout.getHeight(), 200, false);
							toolRelativeLayoutisInVisible = true;
						}else if( e.getX() > mScreenWidth/2 && e.getY() < mScreenHeigth - 80){
							toNextPage();
						}else if( e.getX() < mScreenWidth/2 && e.getY() < mScreenHeigth - 80 ){
							toBeforePage();
						}
					return super.onSingleTapUp(e);
				}
					public void onLongPress(MotionEvent e) {
						super.onLongPress(e);
						if(readFlag != -1){
							/*显示上次阅读到的页数*/
							lastPage.setText((readFlag+1) + "");
						}else{
							lastPage.setText(0 + "");
						}
						if(toolRelativeLayoutisInVisible)
						{
							mAnimationEffect.translation(toolRelativeLayout,
									 0, 0, -(toolRelativeLayout.getHeight()), 0, 200, true);
							mAnimationEffect.translation(progressRelativeLayout,
									 0, 0, progressRelativeLayout.getHeight(), 0, 200, true);
							toolRelativeLayoutisInVisible = false;
						}
					}
			});
	}
	
	/*去下一页的函数*/
	private void toNextPage(){
		// Moves to the next chapter when the view sits at its last offset or the whole chapter
		// fits the screen, otherwise scrolls one page. ScrollView clamps scrollTo to its range, so
		// repeated jumps end at the farthest offset, which the first branch compares with
		// mCurBottom.
		Log.e(TAG, "myScrollV.getScrollY(): " + myScrollV.getScrollY() + " mCurBottom: " + mCurBottom);
			if( myScrollV.getScrollY() == mCurBottom ){
				// At the last chapter i equals opfList.size(), so only the toast runs.
				if(i == opfList.size()){
					Toast.makeText(getBaseContext(), "已经是最后一页", Toast.LENGTH_SHORT).show();
				}
				if( i < opfList.size()){
					turnPage = true;
					showEpub();
				}
			}else if( myTxtV.getBottom() < mScreenHeigth){
				if(i == opfList.size()){
					Toast.makeText(getBaseContext(), "已经是最后一页", Toast.LENGTH_SHORT).show();
				}
				if( i < opfList.size()){
					turnPage = true;
					showEpub();
				}
			}else{
				// readAnimFlag 2 adds a cross-fade before each page move inside a chapter; any
				// other value just scrolls.
				switch(app.readAnimFlag){
				case 2:
					mAnimationEffect.crossFade(myTxtV, 0.1f, 1.0f, 500, true);
					break;
				}
				/*向后滚动一个jump的距离*/
				myScrollV.scrollTo(0, myScrollV.getScrollY() + jump);
			}
	}
	
	/*返回上一页的函数*/
	private void toBeforePage(){
			// At the top of any chapter after the first, loads the previous one and scrolls to its
			// end; at the top of the first chapter (i == 1), opens the bookmark screen with the
			// reader's state and finishes; otherwise scrolls back one page, which scrollTo stops
			// at 0.
			if( myScrollV.getScrollY() == 0 && i!=1){
				turnBeforepage = true;
				showEpub();
			}else if(myScrollV.getScrollY() == 0 && i==1){
				saveFlag = false;/*保存标志*/
				/*利用可以获得父activity中的int变量的，初始化筛选页的几个参数*/
				Intent intent_bookmark = new Intent(EpubView.this,EpubBookMarkAct.class);
				// The same extras are sent by the synopsis, catalog and bookmark buttons in
				// onClick; BookFilePage is i, the 1-based chapter number.
				intent_bookmark.putExtra("BookFileName", bookfilename);
				intent_bookmark.putExtra("BookFileId", bookfileid);
				intent_bookmark.putExtra("BookFilePage", i);
				intent_bookmark.putExtra("TotalPage", opfList.size());
				intent_bookmark.putExtra("LastPage", lastPage.getText());
				intent_bookmark.putExtra("Path", path);
				intent_bookmark.putExtra("BookName", name);
				intent_bookmark.putExtra("BookId", bookId);
				intent_bookmark.putExtra("SeekBarMax", readSeekBar.getMax());
				intent_bookmark.putExtra("SeekBarProgress", readSeekBar.getProgress());
				intent_bookmark.putExtra("BOOK_TYPE", BOOK_TYPE);
				intent_bookmark.putExtra("open", open);
				startActivity(intent_bookmark);
				finish();
			}
			else{
				switch(app.readAnimFlag){
					case 2:
						mAnimationEffect.crossFade(myTxtV, 0.1f, 1.0f, 500, true);
						break;
				}
				
				/*向前滚动一个jump的距离*/
				myScrollV.scrollTo(0, myScrollV.getScrollY() - jump);
			}
	}
	
	/**
	 * Binds the toolbar, sizes the seek bar so its progress is a chapter index, and shows the
	 * current and total chapter with the count left. i is still the index to open here, so with 10
	 * chapters and i 2 it shows 3 / 10 and 7 left.
	 */
	private void initToolsLayoutWight(){
		
		bookShelf		= (Button)view.findViewById(R.id.epub_bookshelf);
		bookShelf.setOnClickListener(this);
		
		brightnessBtn	= (Button)view.findViewById(R.id.epub_brightness);
		brightnessBtn.setOnClickListener(this);
		
		zoom			= (Button)view.findViewById(R.id.epub_zoom);
		zoom.setOnClickListener(this);
		
		bookmark		= (Button)view.findViewById(R.id.epub_bookmark);
		bookmark.setOnClickListener(this);
		
		page			= (TextView)view.findViewById(R.id.epub_currentOrTotalPage);
		lastPage		= (TextView)view.findViewById(R.id.epub_lastRead);
		bookname		= (TextView)view.findViewById(R.id.epub_tool_read_bookname);
		
		book_synopsis	= (Button)view.findViewById(R.id.epub_book_synopsis);	
		book_synopsis.setOnClickListener(this);
		
		book_catalog 	= (Button)view.findViewById(R.id.epub_book_catalog);
		book_catalog.setOnClickListener(this);
	
		book_bookmark	= (Button)view.findViewById(R.id.epub_book_bookmark);
		book_bookmark.setOnClickListener(this);
		
		readSeekBar	= (SeekBar)view.findViewById(R.id.epub_readProgress);
		
		readSeekBar.setMax(opfList.size()-1);
		//TextView显示的当前页和总页数
		page.setText(new StringBuilder()
						.append(i+1)
						.append(" / ")
						.append(opfList.size())
						.append("当前书还剩")
						.append((opfList.size()-(i+1)))
						.append("页").toString());
		
		readSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
			// Last progress seen in onProgressChanged, including values from setProgress in
			// getHtml, so a touch without a move matches i - 1 and reloads nothing.
			private int stopProgress;
			public void onStopTrackingTouch(SeekBar seekBar) {		
				// Loads the chosen chapter straight through mHandler and leaves i one past it, as
				// showEpub would.
				if( i-1 != stopProgress ){
					i = stopProgress;
					Message msg = mHandler.obtainMessage( SHOW_EPUB );
					msg.obj = java.nio.CharBuffer.wrap( opfList.get(i) );
					i++;
					mHandler.sendMessage( msg );
				}
				// The position popup closes 1.5 s after the drag ends, on the main thread.
				mHandler.postDelayed(new Runnable(){
					public void run() { 
								if( readDisplayPopupwindow.isShowing() ){
		              				readDisplayPopupwindow.dismiss();
		              			}
						}
					}, 1500);
				readDisplayShow = false;
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				readDisplayShow = true;
			}
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				stopProgress = progress;
				page.setText(new StringBuilder().append(progress+1).append(" / ")
															.append(opfList.size())
															.append("当前书还剩")
															.append((opfList.size()-(progress+1)))
															.append("页").toString());
				if( readDisplayShow ){
					if( !readDisplayPopupwindow.isShowing() ){
						readDisplayText.setText(bookfilename+"\n"+"page"+(progress+1));
						readDisplayPopupwindow.showAtLocation(readSeekBar,
								Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, myScrollV.getHeight()-180);
					}else if( readDisplayPopupwindow.isShowing() ){
						readDisplayText.setText(bookfilename+"\n"+"page"+(progress+1));
					}
				}
			}
		} );
		
	}

	/**
	 * Every case runs only while the toolbar is shown, including the buttons inside the popups.
	 * The synopsis, catalog and bookmark-list buttons hand the state to their screen and finish
	 * this one; the zoom buttons reload the current chapter at the new size.
	 */
	@Override
	public void onClick(View v) {
		/*利用可以获得父activity中的int变量的，初始化筛选页的几个参数*/
		if(!toolRelativeLayoutisInVisible){
		switch (v.getId()) {
			case R.id.epub_book_synopsis:
				saveFlag = false;
				Intent intent_synopsis = new Intent(EpubView.this,EpubIntroductionAct.class);
				intent_synopsis.putExtra("BookFileName", bookfilename);
				intent_synopsis.putExtra("BookFileId", bookfileid);
				intent_synopsis.putExtra("BookFilePage", i);
				intent_synopsis.putExtra("TotalPage", opfList.size());
				intent_synopsis.putExtra("LastPage", lastPage.getText());
				intent_synopsis.putExtra("Path", path);
				intent_synopsis.putExtra("BookName", name);
				intent_synopsis.putExtra("BookId", bookId);
				intent_synopsis.putExtra("SeekBarMax", readSeekBar.getMax());
				intent_synopsis.putExtra("SeekBarProgress", readSeekBar.getProgress());
				intent_synopsis.putExtra("BOOK_TYPE", BOOK_TYPE);
				intent_synopsis.putExtra("open", open);
				startActivity(intent_synopsis);
				finish();
			break;
			
			
		case R.id.epub_book_catalog:
			saveFlag = false;
			Intent intent_catalog = new Intent(EpubView.this,EpubCatalogAct.class);
			intent_catalog.putExtra("BookFileName", bookfilename);
			intent_catalog.putExtra("BookFileId", bookfileid);
			intent_catalog.putExtra("BookFilePage", i);
			intent_catalog.putExtra("TotalPage", opfList.size());
			intent_catalog.putExtra("LastPage", lastPage.getText());
			intent_catalog.putExtra("Path", path);
			intent_catalog.putExtra("BookName", name);
			intent_catalog.putExtra("BookId", bookId);
			intent_catalog.putExtra("SeekBarMax", readSeekBar.getMax());
			intent_catalog.putExtra("SeekBarProgress", readSeekBar.getProgress());
			intent_catalog.putExtra("BOOK_TYPE", BOOK_TYPE);
			intent_catalog.putExtra("open", open);
			startActivity(intent_catalog);
			finish();
			break;
		case R.id.epub_book_bookmark:
			saveFlag = false;
			Intent intent_bookmark = new Intent(EpubView.this,EpubBookMarkAct.class);
			intent_bookmark.putExtra("BookFileName", bookfilename);
			intent_bookmark.putExtra("BookFileId", bookfileid);
			intent_bookmark.putExtra("BookFilePage", i);
			intent_bookmark.putExtra("TotalPage", opfList.size());
			intent_bookmark.putExtra("LastPage", lastPage.getText());
			intent_bookmark.putExtra("Path", path);
			intent_bookmark.putExtra("BookName", name);
			intent_bookmark.putExtra("BookId", bookId);
			intent_bookmark.putExtra("SeekBarMax", readSeekBar.getMax());
			intent_bookmark.putExtra("SeekBarProgress", readSeekBar.getProgress());
			intent_bookmark.putExtra("BOOK_TYPE", BOOK_TYPE);
			intent_bookmark.putExtra("open", open);
			startActivity(intent_bookmark);
			finish();
			break;
		case R.id.addBookmark:
			boolean flag = false;
			// Toggles by chapter only: the first bookmark whose page equals i is deleted,
			// otherwise one is saved with the current scroll offset and an empty description.
			bookmarkList = new BookmarkService(EpubView.this).getDataByBookId(bookId);
			
			for(int size = 0; size < bookmarkList.size(); size++){
				
				if(bookmarkList.get(size).getPage() == i){
					/*如果是有目录的，就只要判断集合中的目录和当前的页数一不一样*/
					/*如果目录存在，则删除书签*/
					new BookmarkService(EpubView.this).delete(bookmarkList.get(size).getId());
					flag = true;
					break;
				}
			}
			if(flag){
				Toast.makeText(this, "删除书签成功!", Toast.LENGTH_SHORT).show();
			}else if(!flag){
				/*如果没有书签，就向数据库中添加这本书的这一页*/
				String strScrollY = String.valueOf(myScrollV.getScrollY());
				//获得现在的系统时间
				Date date = new Date(System.currentTimeMillis());
				//定义这种格式的时间转换
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
				//书签的数据库操作，添加删除查询
				BookmarkService mBookmarkService = new BookmarkService(EpubView.this);
				/*实例化一个新的书签对象*/
				Bookmark mBookmark = new Bookmark(bookfileid, strScrollY, "", i, dateFormat.format(date));
				/*存档*/
				mBookmarkService.save(mBookmark);
				Toast.makeText(this, "添加书签成功!", Toast.LENGTH_SHORT).show();
			}
			if( bookmarkPopupWindow.isShowing() ){
				bookmarkPopupWindow.dismiss();
			}
			break;
		case R.id.cancel:
			bookmarkPopupWindow.dismiss();
			break;
		case R.id.epub_bookshelf:
			Intent intent = new Intent(EpubView.this,ShelfActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case R.id.epub_brightness:
			// The brightness, zoom and bookmark buttons each toggle their own popup and close the
			// others.
			if( !seekBarPopupWindow.isShowing() ){
				seekBarPopupWindow.showAsDropDown(brightnessBtn);
			}else{
				seekBarPopupWindow.dismiss();
			}
			if( zoomPopupWindow.isShowing() || searchPopupWindow.isShowing() || 
				bookmarkPopupWindow.isShowing() || settingPopupWindow.isShowing() ){
				zoomPopupWindow.dismiss();
				searchPopupWindow.dismiss();
				bookmarkPopupWindow.dismiss();
				settingPopupWindow.dismiss();
			}
			
			break;
		case R.id.epub_zoom:
			if( !zoomPopupWindow.isShowing() ){
				zoomPopupWindow.showAsDropDown(zoom);
			}else{
				zoomPopupWindow.dismiss();
			}
			if( searchPopupWindow.isShowing() || bookmarkPopupWindow.isShowing() || 
				settingPopupWindow.isShowing() ||seekBarPopupWindow.isShowing() ){
				seekBarPopupWindow.dismiss();
				searchPopupWindow.dismiss();
				bookmarkPopupWindow.dismiss();
				settingPopupWindow.dismiss();
				seekBarPopupWindow.dismiss();
			}
			break;
		case R.id.epub_bookmark:
			if(bookMarkEvent){
				if( searchPopupWindow.isShowing() || zoomPopupWindow.isShowing()|| 
					settingPopupWindow.isShowing() ||seekBarPopupWindow.isShowing() ){
					searchPopupWindow.dismiss();
					seekBarPopupWindow.dismiss();
					zoomPopupWindow.dismiss();
					settingPopupWindow.dismiss();
					seekBarPopupWindow.dismiss();
				}
					// Available only when the book came with a name and an id.
					addBookMark();
			}
			break;
		case R.id.read_auto_turn:
			if(turnFlig){
				book_turn.setBackgroundResource(R.drawable.read_setting_turn_off);
				turnFlig=false;
			}else{
				book_turn.setBackgroundResource(R.drawable.read_setting_turn_on);
				turnFlig=true;
			}
			break;
		case R.id.Crossfade_effect_layout:
			crossfade_effect_button.setVisibility(View.VISIBLE);
			no_effect_button.setVisibility(View.INVISIBLE);
			// readAnimFlag 2 enables the cross-fade in toNextPage and toBeforePage; 1 turns it
			// off.
			app.readAnimFlag = 2;
			break;
		case R.id.no_effect_layout:
			crossfade_effect_button.setVisibility(View.INVISIBLE);
			no_effect_button.setVisibility(View.VISIBLE);
			app.readAnimFlag = 1;
			break;
		case R.id.smallButton:
			// Steps down by 3; i - 1 with turnPage set makes showEpub reload the chapter on
			// screen, and the forward load then resets the scroll to the top.
			if(textSize != 17){
				textSize = textSize - 3;
				myTxtV.setTextSize(textSize);
				turnPage = true;
				i = i -1;
				showEpub();
			}else if(textSize == 17){
				Toast.makeText(this, "已经是最小了", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.larghButton:
			// Steps up by 3 to at most 29, reloading the current chapter the same way as the
			// smaller button.
			if(textSize != 29){
				textSize = textSize + 3;
				myTxtV.setTextSize(textSize);
				turnPage = true;
				i = i -1;
				showEpub();
			}else if(textSize == 29){
				Toast.makeText(this, "已经是最大了", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	}
	
	/*添加和删除书签的函数*/
	private void addBookMark(){
		// Deletes a bookmark on this chapter whose stored offset, rescaled by getNewScroll to the
		// current chapter height, lies within one page of the current offset; otherwise saves a
		// new one. The description is written as mCurBottom + "_" + textSize, such as "6000_20",
		// and read back up to the underscore.
		boolean flag = false;
		bookmarkList = new BookmarkService(EpubView.this).getDataByBookId(bookId);
		String strScrollY = String.valueOf(myScrollV.getScrollY());
		String strBottom = String.valueOf(mCurBottom) + "_" + String.valueOf(textSize);
		
		for(int size = 0; size < bookmarkList.size(); size++){
			/*获得每一页的scrollY,在获取每一页的控件的高度*/
			int intro = Integer.parseInt(bookmarkList.get(size).getIntro());
			int count = bookmarkList.get(size).getDescription().indexOf("_");
			String bottom = bookmarkList.get(size).getDescription().substring(0, count);
			int des = Integer.parseInt(bottom);
			
			Log.e("getScroll...", getNewScroll(intro, des) + "");
			/*如果是有目录的，就只要判断集合中的目录和当前的页数一不一样*/
			if(bookmarkList.get(size).getPage() == i
					&& Integer.parseInt(strScrollY) - getNewScroll(intro, des) < jump
					&& Integer.parseInt(strScrollY) - getNewScroll(intro, des) > -jump){
				/*如果目录存在，则删除书签*/
				new BookmarkService(EpubView.this).delete(bookmarkList.get(size).getId());
				flag = true;
				break;
			}
		}
		if(flag){
			Toast.makeText(this, "删除书签成功!", Toast.LENGTH_SHORT).show();
		}else if(!flag){
			/*如果没有书签，就向数据库中添加这本书的这一页*/
			//获得现在的系统时间
			Date date = new Date(System.currentTimeMillis());
			//定义这种格式的时间转换
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
			//书签的数据库操作，添加删除查询
			BookmarkService mBookmarkService = new BookmarkService(EpubView.this);
			/*实例化一个新的书签对象*/
			Bookmark mBookmark = new Bookmark(bookfileid, strScrollY, strBottom, i, dateFormat.format(date));
			/*存档*/
			mBookmarkService.save(mBookmark);
			Toast.makeText(this, "添加书签成功!", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Reads the saved level (5 if none) and applies it to the window as level / 10, doing the same
	 * on every bar move; 0 is applied as 1, so the lowest setting is 0.1. Example: level 7 gives
	 * 0.7. The raw level, 0 included, is saved when a drag ends.
	 */
	private void setBrightNess(){
		View view = LayoutInflater.from(this).inflate(R.layout.brightness, null );
		SeekBar seekBar = (SeekBar)view.findViewById(R.id.brightSeekBar);
		final WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		//先初始化为5
		brightness = new DataSaveAndRead(this).readData(DOCUMENT_VIEW_STATE_PREFERENCES,"brightness",5);
		//滚动条的位置跟随保存的亮度
		seekBar.setProgress(brightness);
		//亮度为0时按1处理，避免屏幕全黑
		brightness = brightness == 0 ? 1 : brightness;
		lp.screenBrightness = brightness/10f;
		getWindow().setAttributes(lp);
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            	new DataSaveAndRead(seekBar.getContext()).saveData(DOCUMENT_VIEW_STATE_PREFERENCES,"brightness",brightness);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            	brightness =  progress ;
                lp.screenBrightness = (brightness == 0 ? 1 : brightness)/10f;
                getWindow().setAttributes(lp);               
            }
        });
		seekBarPopupWindow = new PopupWindow(view, 
												LayoutParams.WRAP_CONTENT, 
												LayoutParams.WRAP_CONTENT );

	}

	/**
	 * Restores the saved text size before the first chapter is rendered, since onPostExecute calls
	 * this ahead of showEpub; the popup's buttons are handled in onClick.
	 */
	private void setZoom(){
		View view = LayoutInflater.from(this).inflate(R.layout.zoom, null );
		//textSize默认为17
		textSize = new DataSaveAndRead(this).readData(DOCUMENT_VIEW_STATE_PREFERENCES,"textSize",textSize);//从默认配置文件中获取用户上次设置
		
		Button small		= (Button)view.findViewById(R.id.smallButton);
		small.setOnClickListener(this);
		
		Button largh		= (Button)view.findViewById(R.id.larghButton);
		largh.setOnClickListener(this);
		zoomPopupWindow = new PopupWindow( view,
													LayoutParams.WRAP_CONTENT, 
													LayoutParams.WRAP_CONTENT  );
		
	}
	
	/**
	 * Builds the search popup that the touch, key and click handlers close along with the others.
	 */
	private void setSearch(){
		View view = LayoutInflater.from(this).inflate(R.layout.search, null );

		searchPopupWindow = new PopupWindow( view,
													LayoutParams.WRAP_CONTENT,
													LayoutParams.WRAP_CONTENT  );
		EditText text = (EditText)view.findViewById(R.id.read_search);
		
	}
	
	/**
	 * The popup's add and cancel buttons are handled in onClick.
	 */
	private void setBookmark(){
		
		View view = LayoutInflater.from(this).inflate(R.layout.bookmark, null );
		Button ok = (Button)view.findViewById(R.id.addBookmark);
		ok.setOnClickListener(this);
		Button cancel = (Button)view.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		bookmarkPopupWindow = new PopupWindow( view,
																LayoutParams.WRAP_CONTENT, 
																LayoutParams.WRAP_CONTENT  );
		
	}
	
	/**
	 * Marks the current page-turn effect: readAnimFlag 2 selects cross-fade, while 1 or any other
	 * value shows no effect.
	 */
	private void setReadSetting(){
		View view = LayoutInflater.from(this).inflate(R.layout.read_setting, null );
		
		crossfade_effect_layout=(RelativeLayout)view.findViewById(R.id.Crossfade_effect_layout);
		crossfade_effect_layout.setOnClickListener(this);
		
		no_effect_layout=(RelativeLayout)view.findViewById(R.id.no_effect_layout);
		no_effect_layout.setOnClickListener(this);
		
		book_turn=(Button)view.findViewById(R.id.read_auto_turn);
		book_turn.setOnClickListener(this);
		
		crossfade_effect_button = (Button)view.findViewById(R.id.Crossfade_effect_button);
		crossfade_effect_button.setVisibility(View.INVISIBLE);
		
		no_effect_button = (Button)view.findViewById(R.id.no_effect_button);
		no_effect_button.setVisibility(View.VISIBLE);
		
		if(app.readAnimFlag == 1)
		{
			crossfade_effect_button.setVisibility(View.INVISIBLE);
			no_effect_button.setVisibility(View.VISIBLE);
		}else if(app.readAnimFlag == 2){
			crossfade_effect_button.setVisibility(View.VISIBLE);
			no_effect_button.setVisibility(View.INVISIBLE);
		}
		settingPopupWindow = new PopupWindow( view,
																LayoutParams.WRAP_CONTENT, 
																LayoutParams.WRAP_CONTENT );
	}
	
	/**
	 * Popup that shows the book name and page number while the seek bar is dragged.
	 */
	private void setReadDisplay(){
		View view = LayoutInflater.from(this).inflate(R.layout.read_display, null );
		readDisplayText = (TextView)view.findViewById(R.id.read_display_text);
		readDisplayPopupwindow = new PopupWindow(view,
																				  LayoutParams.WRAP_CONTENT,
																				  LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * onPreExecute runs on the main thread and inflates view before doInBackground runs init,
	 * which reads views from it; onPostExecute builds the rest on the main thread.
	 * initToolsLayoutWight must come before showEpub, since getHtml updates readSeekBar, and all
	 * popups must exist before touch or key events reach handlers that check them.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pd = ProgressDialog.show(EpubView.this, "正在打开", "请稍后....", true, false,  null);
			view = mLayoutInflater.inflate( R.layout.epub_view,null );
		}
		
		@Override
		protected String doInBackground(String... params) {
			init(savedInstanceState);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				titleBarMove();
				initToolsLayoutWight();
				setBrightNess();
				setZoom();
				setSearch();
				setBookmark();
				setReadSetting();
				setReadDisplay();
				
				//启动恢复上次滚动位置的循环
				final Thread loop = new Thread( new TimerLoop() );
				// TimerLoop posts only while savePreference is true, which init sets when a saved
				// or bookmarked position exists.
				loop.start();
				
				showEpub();
			} catch (Exception e) {
				MyException.receiveException(EpubView.this, e, "书籍格式异常！");
			}
		}
		
	}
	
	/**
	 * Runs on its own thread and only posts messages; the scrolling itself happens in mHandler on
	 * the main thread.
	 */
	public class TimerLoop implements Runnable{

		@Override
		public void run() {
			// loop(1000) is a busy wait with no fixed length. SHOW_SCROLL is re-posted until the
			// saved scrollY is really reached (or found past the chapter's end), because ScrollView
			// clamps scrollTo while the chapter is not laid out yet. If savePreference is false from the
			// start, the loop exits after the first wait without posting.
			while( mStopLoop ){
				loop(1000);				
				if( !savePreference )
					break;
    			Message msg = mHandler.obtainMessage(SHOW_SCROLL);
    			mHandler.sendMessage( msg );
			}
		}
		
	}
	
	/**
	 * Saves the position to preferences for every book with an id string and to the database for
	 * ids above 0, then deletes the temp book file unless another reader screen was opened.
	 */
	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			save();
			if(bookId > 0){
				saveReadInfor();
			}
			File file = new File(Contants.BOOK_TEMP);
			if(file.exists() && saveFlag){
				file.delete();
			}
			System.gc();
		} catch (Exception e) {
			MyException.receiveException(this, e, "书籍格式异常！");
		}
	}
	
	/**
	 * Stores i - 1, the index on screen, floored at 0; init assigns it back to i, which showEpub
	 * then opens. Example: i 4 saves 3.
	 */
	private void save(){
		new DataSaveAndRead(this).saveData(DOCUMENT_VIEW_STATE_PREFERENCES,"textSize",textSize);
		if( bookfileidStr != null ){
			int save = 0;
			if(i-1 >0)
				save = i-1;
			else if(i-1 <=0)
				save = 0;
			SharedPreferences sharedPreferences = getSharedPreferences(DOCUMENT_VIEW_STATE_PREFERENCES, MODE_PRIVATE);
			/*初始化编辑器*/
			SharedPreferences.Editor spe = sharedPreferences.edit();
			/*把页面和滚动位置都放进去*/
			spe.putInt(bookfileidStr, save);
			// Book id 5 stores its chapter under "5" and its scroll offset under "5_1", a key that no
			// other book's id makes.
			spe.putInt(bookfileidStr + "_1", myScrollV.getScrollY());
			spe.commit();
		}
	}
	
	/*保存阅读信息的函数*/
	private void saveReadInfor(){
		// Uses the same index as save. Progress is that index as a percentage of the chapter
		// count, except the last chapter, which gives 100: with 10 chapters index 4 gives 40 and
		// index 9 gives 100 rather than 90.
		int save = 0;
		if(i-1 >0)
			save = i-1;
		else if(i-1 <=0)
			save = 0;
		BookService mBookService = new BookService(EpubView.this);
		mBookService.modifyReadtime(TimeHelper.getCurrentTime(), bookId);
		mBookService.modifyPage(save, bookId);
		
		if(save == opfList.size()-1){
			mBookService.modifyReadProgress(bookId, 100);
		}else{
			mBookService.modifyReadProgress(bookId, save*100/opfList.size());
		}
		
	}
}
