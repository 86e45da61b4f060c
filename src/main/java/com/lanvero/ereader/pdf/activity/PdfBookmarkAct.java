/*
 * Shows the bookmarks saved for the current PDF book and lets the user jump back into the reader
 * at a chosen page or move to sibling screens. onCreate reads the page counts, file path and
 * launch mode from the intent extras, takes the book from the application session, loads its
 * bookmarks through BookmarkService and binds them to the list. A hidden tool table and progress
 * bar appear on a long press of a bookmark or the screen and are toggled by the menu key. Taps on
 * the screen edges, the seek bar, list items and buttons start PdfMainAct, PdfCatalogViewAct,
 * PdfIntroductionAct or ShelfActivity and then finish this screen, passing the open value on to
 * the reader, catalog and introduction screens.
 */
package com.lanvero.ereader.pdf.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lanvero.ereader.BooksListActivity;
import com.lanvero.ereader.EreaderApp;
import com.lanvero.ereader.R;
import com.lanvero.ereader.ShelfActivity;
import com.lanvero.ereader.db.service.BookmarkService;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.model.Bookmark;
import com.lanvero.ereader.pdf.decode.PdfDecodeService;
import com.lanvero.ereader.utils.AnimationEffectUtils;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.DataSaveAndRead;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * description:此文件是用于定义PDF阅读下的的书签界面展示
 */
public class PdfBookmarkAct extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	
	
	private Button book_synopsis;
	private Button book_catalog;
	private Button book_bookmark;
	private Button brightnessButton;
	private Button bookshelf;

	private ListView marklist;
	/**
	 * Seek position is a 0-based page index; toolsAnim sets its max to totalPage - 1 and its
	 * progress to currentPage.
	 */
	public SeekBar readSeekBar;
	private TextView lastRead;
	private TextView page;

	private View view;
	private DisplayMetrics dm;
	private TextView bookIntroduction;
	private PdfDecodeService decodeService;
	private String bookUri;
	private PopupWindow readDisplayPopupwindow;
	private TextView readDisplayText;
	private PopupWindow seekBarPopupWindow;
	
	// 触摸屏切换菜单
	private GestureDetector mGestureDetector;
	private TableLayout toolRelativeLayout;
	/**
	 * True while the tool table and progress bar are hidden; it starts true to match the GONE
	 * visibility set in initWidget, and every show or hide animation flips it.
	 */
	private boolean toolRelativeLayoutisInVisible = true;
	private LinearLayout progressRelativeLayout;
	// 搜索得到书籍列表
	private List<HashMap<String, Object>> bookmarkList = new ArrayList<HashMap<String, Object>>();
	private HashMap<String, Object> map;
	
	private Window window; // 窗口
	private Book book;

	/**
	 * 0-based page chosen on the seek bar; it is sent on as readPage after adding 1.
	 */
	private int tempPage; // 书签临时页
	private int brightness;
	private int totalPage;
	private int currentPage;
	/**
	 * Launch-mode value from the extras, forwarded to each reader, catalog and introduction intent
	 * and compared with Contants.BOOKSHELF_OPEN and Contants.BOOKLIST_OPEN on the back key.
	 */
	private int open;
	private String lastPage;
	/**
	 * Set on the first drag of the seek bar, so the page popup appears only after a drag has
	 * started and not for the earlier setProgress call in toolsAnim.
	 */
	private boolean progressFlga = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, so the title removal comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.pdf_display_read_bookmark_view);
		window = this.getWindow();

		dm = new DisplayMetrics();

		Bundle extras = getIntent().getExtras();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Widgets and listeners are set up before the extras are read; the listeners use
		// totalPage, bookUri and open only when they fire later.
		initWidget();
		if(extras!=null){
			totalPage = extras.getInt("totalPage");
			currentPage = extras.getInt("currentPage");
			bookUri = extras.getString("bookuri");
			open = extras.getInt("open");
		}
		
		// Nothing assigns book before this point, so it always comes from the application session
		// here; getBookmarkData needs it set first.
		if (book == null) {
			EreaderApp app = (EreaderApp)PdfBookmarkAct.this.getApplication();
			book = (Book) app.session.get("book");
		}		
	
		//书签列表
		getBookmarkData();
		addBookMarkList();
	}

	private void initWidget() {
		toolRelativeLayout = (TableLayout) findViewById(R.id.tools);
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

		marklist = (ListView) findViewById(R.id.bookmark_list);
		marklist.setOnItemClickListener(this);
		
		initSeekbar();
		this.titleBarMove() ;
		setBrightNess();
		setReadDisplay();
	}
	
	
	private void initSeekbar(){
		readSeekBar = (SeekBar) findViewById(R.id.readProgress);
		readSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// With totalPage 100 and progress 9, the label shows 10 / 100 followed by
						// 90 as the remaining count.
						tempPage = progress;
						System.out.println("\u9875\u6570:"+progress);
						// The popup opens only once a drag has started; while it is showing, later
						// changes just refresh its text.
						if(!readDisplayPopupwindow.isShowing() && progressFlga){
							readDisplayText.setText(book.getName() +"\n" + "page" + (tempPage + 1));
							readDisplayPopupwindow.showAtLocation(readSeekBar,
									Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, progressRelativeLayout
											.getHeight());
						}else if(readDisplayPopupwindow.isShowing()){
							readDisplayText.setText(book.getName() +"\n" + "page" + (tempPage + 1));
						}
						page.setText((tempPage + 1) + " / " + totalPage
								+ "\u5f53\u524d\u4e66\u8fd8\u5269" + (totalPage - (tempPage + 1))+"\u9875");
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						progressFlga = true;
					}

					// Releasing the thumb always jumps: PdfMainAct is started for the book file
					// with readPage tempPage + 1 and clear-top set, and this screen finishes.
					public void onStopTrackingTouch(SeekBar seekBar) {
					
						
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.fromFile(new File(bookUri)));
						intent.setClass(PdfBookmarkAct.this,PdfMainAct.class);
						intent.putExtra("open", open);
						intent.putExtra("readPage", tempPage + 1);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						if (readDisplayPopupwindow.isShowing())
							readDisplayPopupwindow.dismiss();
						finish();
					}
				});
	}
	
	/**
	 * Builds the brightness popup and applies the saved level at once. The level uses the seek
	 * bar's 0 to 10 scale and is divided by 10 to get the window brightness, so 5 gives 0.5f; 0 is
	 * raised to 1 so the window gets 0.1f rather than 0.
	 */
	private void setBrightNess(){
		View view = LayoutInflater.from(this).inflate(
				R.layout.brightness, null);
		final SeekBar seekBar = (SeekBar) view.findViewById(R.id.brightSeekBar);
		final WindowManager.LayoutParams attributes = window.getAttributes();
		DataSaveAndRead data = new DataSaveAndRead(PdfBookmarkAct.this);
		brightness = data.readData("E-Reader", "brightness", 5);

		// Progress is set before the 0 to 1 adjustment, so the bar still shows a saved 0.
		seekBar.setProgress(brightness);
		// 滚动条最大值为 10 ,而亮度最大值为1.0f
		if (brightness == 0)
			brightness = 1;
		attributes.screenBrightness = brightness / 10.0f;
		window.setAttributes(attributes);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// brightness keeps the raw progress, including 0, so the value saved on release is
				// the slider position rather than the adjusted level.
				brightness = progress;
				int level = progress; // 滚动条最大值为 10
				if (level == 0)
					level = 1;
				attributes.screenBrightness = level / 10.0f;
				window.setAttributes(attributes);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// Saving happens only on release, not on each step of the drag.
			public void onStopTrackingTouch(SeekBar seekBar) {

				DataSaveAndRead data = new DataSaveAndRead(
						PdfBookmarkAct.this);
				data.saveData("E-Reader", "brightness", brightness);
			}
		});
		
		seekBarPopupWindow = new PopupWindow(view,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Binds name, page and date of each map to the three text views of R.layout.bookmarklist. With
	 * no bookmarks, no adapter or long-click listener is set and the list keeps the visibility
	 * given by the layout.
	 */
	private void addBookMarkList() {
	
		System.out.println("List\u957f\u5ea6:"+bookmarkList.size());
		if (bookmarkList.size() != 0) {
			marklist.setVisibility(View.VISIBLE);
			marklist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int position, long id) {
					toolsAnim();
					
					return true;
				}
			});
			SimpleAdapter adapter = new SimpleAdapter(this, bookmarkList,
					R.layout.bookmarklist, new String[] { "name", "page",
							"date" }, new int[] { R.id.bookmarklist_bookname,
							R.id.bookmarklist_bookpage, R.id.bookmarklist_joindate });
			
			marklist.setAdapter(adapter);
		}
	}
	
	/**
	 * Resets the seek bar and labels to currentPage, then animates both panels in or out with
	 * offsets taken from their measured heights, depending on the flag.
	 */
	private void toolsAnim() {
		lastRead.setText(currentPage+1+"");
		page.setText((currentPage + 1) + " / " + totalPage
				+ "\u5f53\u524d\u4e66\u8fd8\u5269" + (totalPage -( currentPage + 1))+"\u9875");
		readSeekBar.setMax(totalPage - 1);
		readSeekBar.setProgress(currentPage);

		// 如果目录等按钮范围界面不可视则显示,否则隐藏
		if (toolRelativeLayoutisInVisible) {
			AnimationEffectUtils.getAnim().translation(toolRelativeLayout,0 ,0 , -toolRelativeLayout.getHeight(),0,200,true);
			AnimationEffectUtils.getAnim().translation(progressRelativeLayout, 0 ,0 , progressRelativeLayout.getHeight(),0, 200,true);
			toolRelativeLayoutisInVisible = false;
		} else {
			AnimationEffectUtils.getAnim().translation(toolRelativeLayout,0 , 0,0, -toolRelativeLayout.getHeight(),200,false);
			AnimationEffectUtils.getAnim().translation(progressRelativeLayout, 0, 0,0, progressRelativeLayout.getHeight(),200,false);
			toolRelativeLayoutisInVisible = true;

		}

	}
	
	/**
	 * 实现手势
	 */
	public void titleBarMove() {
		// A tap first hides the panels if they are showing. Otherwise, on a 480-pixel-wide screen,
		// x above 360 (480 / 4 * 3) starts PdfMainAct without a readPage extra and x below 120
		// opens the catalog, in both cases only when y lies above the progress panel's height from
		// the bottom.
		mGestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {

					public boolean onDown(MotionEvent e) {

						if (!toolRelativeLayoutisInVisible) { // 隐藏

							AnimationEffectUtils.getAnim().translation(toolRelativeLayout,0 , 0 , 0,-toolRelativeLayout.getHeight(),200,false);
							AnimationEffectUtils.getAnim().translation(progressRelativeLayout, 0 ,0 , 0,progressRelativeLayout.getHeight(),200,false);
							toolRelativeLayoutisInVisible = true;
						} else if (e.getX() > (dm.widthPixels / 4 * 3)
								&& e.getY() < dm.heightPixels
										- progressRelativeLayout.getHeight()) {

							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.fromFile(new File(bookUri)));
							intent.setClass(PdfBookmarkAct.this,PdfMainAct.class);
							intent.putExtra("open", open);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						} else if (e.getX() < (dm.widthPixels / 4)
								&& e.getY() < dm.heightPixels
										- progressRelativeLayout.getHeight()) {
							
							Intent intent = new Intent(PdfBookmarkAct.this,
									PdfCatalogViewAct.class);
							intent.putExtra("totalPage", totalPage);
							intent.putExtra("currentPage", currentPage);
							intent.putExtra("bookuri", bookUri);
							intent.putExtra("open", open);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}

						return super.onDown(e);
					}
					
					@Override
					public void onLongPress(MotionEvent e) {
						super.onLongPress(e);
						lastRead.setText(currentPage+1+"");
						page.setText((currentPage + 1) + " / " + totalPage
								+ "\u5f53\u524d\u4e66\u8fd8\u5269" + (totalPage -( currentPage + 1))+"\u9875");
						readSeekBar.setMax(totalPage - 1);
						readSeekBar.setProgress(currentPage);

						// 如果目录等按钮范围界面不可视则显示
						if (toolRelativeLayoutisInVisible) {

							AnimationEffectUtils.getAnim().translation(toolRelativeLayout,0 ,0 , -toolRelativeLayout.getHeight(),0,200,true);
							AnimationEffectUtils.getAnim().translation(progressRelativeLayout, 0 ,0 , progressRelativeLayout.getHeight(),0, 200,true);
							toolRelativeLayoutisInVisible = false;

						}
					}

				});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		mGestureDetector.onTouchEvent(event);
		if(seekBarPopupWindow.isShowing()){
			
			seekBarPopupWindow.dismiss();
		}
		
		return false;
	}

	
	/**
	 * 根据书籍ID读取书签列表
	 */
	private void getBookmarkData() {
		// Without a book nothing is loaded and bookmarkList stays empty.
		if (book != null) {
			BookmarkService bks = new BookmarkService(PdfBookmarkAct.this); 
			List<Bookmark> bookmarks = bks.getDataByBookId(book.getId());
			for (Bookmark mark : bookmarks) {
				map = new HashMap<String, Object>();
				map.put("name", book.getName());
				// This 1-based number is what the list shows and what onItemClick sends as
				// readPage.
				map.put("page", mark.getPage() + 1);
				map.put("date", mark.getTime());
				// Inserting at index 0 lists bookmarks in reverse of the service order. The stored
				// page is 0-based.
				bookmarkList.add(0, map);
			}
		}
	}
	
	/**
	 * Creates the page popup used by the seek bar, which shows it at the bottom center, lifted by
	 * the progress panel's height.
	 */
	private void setReadDisplay(){
		View view = LayoutInflater.from(this).inflate(R.layout.read_display, null);
		readDisplayPopupwindow = new PopupWindow(view,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		readDisplayText = (TextView)view.findViewById(R.id.read_display_text);
	}
	
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
		// The page was stored as an Integer in getBookmarkData and is parsed back from its string
		// form; position indexes bookmarkList directly because the adapter shows the items in the
		// same order.
		int page = Integer.valueOf(bookmarkList.get(position).get("page").toString()); // 得到当前页
		Log.e("\u9875\u9762", " " + page);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.fromFile(new File(bookUri)));
		intent.setClass(PdfBookmarkAct.this,PdfMainAct.class);
		intent.putExtra("readPage", page);
		intent.putExtra("open", open);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.book_synopsis:// 查看图书简介
			Intent intent = new Intent(PdfBookmarkAct.this,
					PdfIntroductionAct.class);
			intent.putExtra("totalPage", totalPage);
			intent.putExtra("currentPage", currentPage);
			intent.putExtra("bookuri", bookUri);
			intent.putExtra("open", open);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case R.id.book_catalog:// 查看目录
			Intent intent2 = new Intent(PdfBookmarkAct.this,PdfCatalogViewAct.class);
			
			intent2.putExtra("totalPage", totalPage);
			intent2.putExtra("currentPage", currentPage);
			intent2.putExtra("bookuri", bookUri);
			intent2.putExtra("open", open);
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
			
			break;
		case R.id.bookshelf:// 图书馆
			Intent intent3 = new Intent(PdfBookmarkAct.this,
					ShelfActivity.class);
			
			startActivity(intent3);
			// The temporary book file at Contants.BOOK_TEMP is removed when leaving for the shelf,
			// as on the back key.
			File file = new File(Contants.BOOK_TEMP);
			if(file.exists())file.delete();
			finish();
			break;
		case R.id.brightness: // 设置屏幕亮度
			// The brightness button toggles the popup, which drops down below the button.
			if(!seekBarPopupWindow.isShowing()){
				
				seekBarPopupWindow.showAsDropDown(brightnessButton);
				
			}else{
				seekBarPopupWindow.dismiss();
			}
			break;
		default:
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back deletes the temporary book file and returns to the shelf or book list according to
		// open; for any other open value the key is still consumed and this screen stays.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			File file = new File(Contants.BOOK_TEMP);
			if(file.exists())file.delete();
			if (open == Contants.BOOKSHELF_OPEN) {
				startActivity(new Intent(PdfBookmarkAct.this,ShelfActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}else if(open == Contants.BOOKLIST_OPEN){
				startActivity(new Intent(PdfBookmarkAct.this,BooksListActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			System.out.println("\u83dc\u5355");
			if(seekBarPopupWindow.isShowing()){
				seekBarPopupWindow.dismiss();
			}
			else{
				toolsAnim();
			}
			
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
}
