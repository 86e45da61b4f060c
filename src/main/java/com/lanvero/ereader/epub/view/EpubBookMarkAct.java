/*
 * Shows the bookmarks saved for one book as a list and lets the user jump to one, while keeping
 * the reader's toolbar, progress bar and brightness popup working on this screen. onCreate reads
 * the book's state from the intent extras, loads the bookmarks through BookmarkService, then
 * builds the gesture detector, both popups and the toolbar. Each move to another screen starts the
 * next activity and then finishes this one. The reader screens get only name, id and open as
 * extras, while the catalog and synopsis screens get the full set. A chosen bookmark's position
 * travels through the public static fields and the bookMarkListener flag rather than through
 * extras. The popups and detector are built in onCreate, so they exist before any touch, click or
 * configuration change uses them.
 */
package com.lanvero.ereader.epub.view;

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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lanvero.ereader.BaseActivity;
import com.lanvero.ereader.BooksListActivity;
import com.lanvero.ereader.R;
import com.lanvero.ereader.ShelfActivity;
import com.lanvero.ereader.db.service.BookmarkService;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.model.Bookmark;
import com.lanvero.ereader.txt.view.TxtCatalogAct;
import com.lanvero.ereader.txt.view.TxtView;
import com.lanvero.ereader.utils.AnimationEffectUtils;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.DataSaveAndRead;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own listener for the toolbar buttons (onClick) and the bookmark rows (onItemClick).
 */
public class EpubBookMarkAct extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	private LinearLayout progressRelativeLayout;
	private TableLayout toolRelativeLayout;
	private GestureDetector mGestureDetector;
	/**
	 * True while the toolbar and progress bar are hidden. The menu key, a single tap and a long
	 * press change it, and a single tap turns pages only while it is true.
	 */
	private boolean toolRelativeLayoutisInVisible = true;
	private AnimationEffectUtils mAnimationEffect = new AnimationEffectUtils();
	public SeekBar readSeekBar,short_readSeekBar;
	private PopupWindow readDisplayPopupwindow,seekBarPopupWindow,searchPopupWindow;
	private TextView readDisplayText,lastPage,page,filename;
	private ListView myListView;
	private Button bookShelf,brightnessBtn,zoom,bookmark,search,
			       book_synopsis,book_catalog,book_bookmark,display;
	private ImageView mImg;
	/**
	 * Static, so the values outlive this activity after it finishes. onCreate clears both, and
	 * only toNextPage and onItemClick set them true again.
	 */
	public static boolean nextPageListener,bookMarkListener;
	private int mScreenWidth,mScreenHeigth,mCurX = 0,mCurY = 0,mRawX = 0,mRawY = 0,brightness;
	/**
	 * seekBarMax, seekBarProgress, bookfilepage and totalpage come from the extras and are only
	 * shown or forwarded. open is compared with the Contants open codes to pick where back goes.
	 */
	private int bookfilepage,totalpage,bookfileid,bookId,seekBarMax,seekBarProgress,open;
	private String bookfilename,lastpage,bookPath,bookName;
	/**
	 * Static, so it holds the value from the latest onCreate. 0 selects the Epub screens and 1 the
	 * Txt screens in every branch below.
	 */
	private static int BOOK_TYPE;//0--EPUB, 1--TXT
	/**
	 * One map per bookmark row, keyed name, page, date, scroll and bottom, filled newest-first by
	 * getBookMarkData.
	 */
	private List<HashMap<String, Object>> bookmarkList = new ArrayList<HashMap<String, Object>>();
	private HashMap<String, Object> map;
	/**
	 * Position of the bookmark last tapped, copied from its row in onItemClick just before the
	 * reader is started.
	 */
	public static int bookMarkPage,bookMarkScrollY,bookMarkTextSize,bookMarkBottom;
	/**
	 * True from the start of a seek bar drag until its release, so onProgressChanged shows the
	 * page popup only during a drag.
	 */
	private boolean readDisplayShow = false;
	private Book book;

	/**
	 * The order matters: the extras are read first because initToolsLayoutWight uses seekBarMax,
	 * seekBarProgress and the page numbers. The popups and detector are built before the user can
	 * touch anything.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.epub_display_read_bookmark_view);
		// All state comes from the launching screen. A missing int key reads as 0 and a missing
		// string key reads as null.
		Bundle mBundle = this.getIntent().getExtras();
		bookfilename = mBundle.getString("BookFileName");
		bookfileid = mBundle.getInt("BookFileId");
		bookfilepage = mBundle.getInt("BookFilePage");
		totalpage = mBundle.getInt("TotalPage");
		lastpage = mBundle.getString("LastPage");
		bookPath = mBundle.getString("Path");
		bookName = mBundle.getString("BookName");
		bookId = mBundle.getInt("BookId");
		seekBarMax = mBundle.getInt("SeekBarMax");
		seekBarProgress = mBundle.getInt("SeekBarProgress");
		BOOK_TYPE = mBundle.getInt("BOOK_TYPE");
		open = mBundle.getInt("open");
		
		toolRelativeLayout = (TableLayout)findViewById(R.id.br_tools);
		progressRelativeLayout = (LinearLayout)findViewById(R.id.br_progressTools);
		// Both bars start hidden, which matches the initial true in toolRelativeLayoutisInVisible.
		toolRelativeLayout.setVisibility(View.INVISIBLE);
		progressRelativeLayout.setVisibility(View.INVISIBLE);
		bookMarkListener = false;
		nextPageListener = false;
		book = (Book) app.session.get("book");
		// Fills bookmarkList before the size check below decides whether to attach an adapter.
		getBookMarkData();
		titleBarMove();
		setReadDisplay();
		setBrightNess();
		initToolsLayoutWight();
		myListView = (ListView)findViewById(R.id.br_bookmark_list);
		myListView.setOnItemClickListener(this);
		
		// With no bookmarks no adapter is set, so the list shows nothing.
		if(bookmarkList.size() != 0){
			// The three keys map by position to the three text views. The scroll and bottom values
			// stay in each map for onItemClick.
			SimpleAdapter simpleAdapter = new SimpleAdapter(
					this, bookmarkList, R.layout.bookmarklist_et,
					new String[] { "name", "page", "date" }, new int[] {
							R.id.bookmarklist_bookname, R.id.bookmarklist_bookpage,
							R.id.bookmarklist_joindate });
					myListView.setAdapter(simpleAdapter);
		}
	}
	
	/**
	 * Queries by bookfileid. Inserting each entry at index 0 reverses the service's order, so rows
	 * A, B, C become C, B, A in the list.
	 */
	private void getBookMarkData() {
		
		BookmarkService bs = new BookmarkService(this);
		List<Bookmark> bms = bs.getDataByBookId(this.bookfileid);
		for (Bookmark b : bms) {
			map = new HashMap<String, Object>();
			map.put("name", bookfilename);
			map.put("page", b.getPage());
			map.put("date", b.getTime());
			map.put("scroll", b.getIntro());
			map.put("bottom", b.getDescription());
			bookmarkList.add(0, map);
		}
	}
	
	/**
	 * Receives touches that no child view consumed. It passes them to the gesture detector and
	 * closes the brightness popup on any touch.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		
		// Screen size is read again on every touch, so the tap zones follow rotation. Before the
		// first touch these fields are 0, but for the height, which a seek bar drag also reads.
		mScreenHeigth = this.getWindowManager().getDefaultDisplay().getHeight();
		mScreenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		// The detector calls the onSingleTapUp and onLongPress handlers built in titleBarMove.
		mGestureDetector.onTouchEvent(event);
		
		if(seekBarPopupWindow.isShowing()){
			seekBarPopupWindow.dismiss();
		}
		return super.onTouchEvent(event); 
	}
	
	/**
	 * The menu key toggles both bars with 200 ms animations, the search and home keys are consumed
	 * with no action, and back depends on open.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			
			// These are the same show and hide calls that the long press and the single tap use,
			// so the flag stays in step with what is on screen.
			if (toolRelativeLayoutisInVisible){
				mAnimationEffect.translation(toolRelativeLayout, 0, 0, -toolRelativeLayout.getHeight(), 0, 200, true);
				mAnimationEffect.translation(progressRelativeLayout, 0, 0, progressRelativeLayout.getHeight(), 0, 200, true);
				toolRelativeLayoutisInVisible = false;
			}
			else { 
				mAnimationEffect.translation(toolRelativeLayout, 0, 0, 0, -toolRelativeLayout.getHeight(), 200, false);
				mAnimationEffect.translation(progressRelativeLayout, 0, 0, 0, progressRelativeLayout.getHeight(), 200, false);
				toolRelativeLayoutisInVisible = true;
			}
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Returning true stops these keys from reaching the default handling.
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// For shelf and list opens, back deletes the BOOK_TEMP file and returns to that
			// screen. For any other open value, the key is consumed and this screen stays.
			if(open == Contants.BOOKSHELF_OPEN){
				File file = new File(Contants.BOOK_TEMP);
				if (file.exists()){
					file.delete();
				}
			    Intent intent = new Intent(EpubBookMarkAct.this,ShelfActivity.class);
			    // CLEAR_TOP finishes the activities above an existing instance of the target in
			    // the task instead of stacking a new copy.
			    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(intent);
				finish();
			}
			else if(open == Contants.BOOKLIST_OPEN){
				File file = new File(Contants.BOOK_TEMP);
				if (file.exists()){
					file.delete();
				}
			    Intent intent = new Intent(EpubBookMarkAct.this,BooksListActivity.class);
			    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(intent);
				finish();
			}
			return true;
		}
		else {
				return super.onKeyDown(keyCode, event);
	   }
	}
	
	/**
	 * Builds the detector that onTouchEvent feeds. onCreate calls it before any touch can arrive.
	 */
	private void titleBarMove(){
		
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

			public boolean onSingleTapUp(MotionEvent e) {
				
				// While the bars are showing, a tap only hides them, and a further tap is needed
				// to turn a page.
				if(!toolRelativeLayoutisInVisible){
					mAnimationEffect.translation(toolRelativeLayout, 0, 0, 0, -toolRelativeLayout.getHeight(), 200, false);
					mAnimationEffect.translation(progressRelativeLayout, 0, 0, 0, progressRelativeLayout.getHeight(), 200, false);
					toolRelativeLayoutisInVisible = true;
				}
				else{
					Log.e("to import", "to import");
					
					// The tap zones are the bottom third of the height minus its last 60 px, split
					// by thirds of the width. On a 1080x1920 screen, x > 720 with 1280 < y < 1860
					// goes next, and x < 360 in the same band goes back.
					if(e.getX() > mScreenWidth/3*2 && e.getY() > mScreenHeigth/3*2 && e.getY() < mScreenHeigth - 60){
						
					    toNextPage();
					   
					}else if(e.getX() < mScreenWidth/3 && e.getY() > mScreenHeigth/3*2 && e.getY() < mScreenHeigth - 60){
						
						// Going back opens the catalog screen rather than an earlier page.
						toBeforePage();
				   }
				}
				return super.onSingleTapUp(e);
			}
		
			public void onLongPress(MotionEvent e) {
				
				super.onLongPress(e);
				// A long press refreshes the last-read label and then shows the bars if they are
				// hidden. It never hides them.
				lastPage.setText(lastpage);
				if(toolRelativeLayoutisInVisible){
					mAnimationEffect.translation(toolRelativeLayout, 0, 0, -toolRelativeLayout.getHeight(), 0, 200, true);
					mAnimationEffect.translation(progressRelativeLayout, 0, 0, progressRelativeLayout.getHeight(), 0, 200, true);
					toolRelativeLayoutisInVisible = false;
				}
			}
		});
	}
	
	/**
	 * Opens the book file in the reader for BOOK_TYPE with only name, id and open as extras. It
	 * sets nextPageListener first, before this activity finishes.
	 */
	private void toNextPage(){
		
		nextPageListener = true;
		File file = new File(bookPath);
		
		// The file URI is the intent's data, and setClass below makes the intent explicit.
		Intent view_Intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		
		if(BOOK_TYPE == 0){
			view_Intent.setClass(this, EpubView.class);
		}
		else if(BOOK_TYPE == 1){
			view_Intent.setClass(this, TxtView.class);
		}
		
		view_Intent.putExtra("BookName", bookName);
		view_Intent.putExtra("BookId", bookId);
		view_Intent.putExtra("open", open);
		startActivity(view_Intent);
		finish();
	}
	
	/**
	 * Forwards the same twelve extras that onCreate reads to the catalog screen for the book type,
	 * so that screen receives the same state this one did.
	 */
	private void toBeforePage(){
		
		if(BOOK_TYPE == 0){

			Intent intent_catalog = new Intent(EpubBookMarkAct.this,EpubCatalogAct.class);
			intent_catalog.putExtra("BookFileName", bookfilename);
			intent_catalog.putExtra("BookFileId", bookfileid);
			intent_catalog.putExtra("BookFilePage", bookfilepage);
			intent_catalog.putExtra("TotalPage", totalpage);
			intent_catalog.putExtra("LastPage", lastpage);
			intent_catalog.putExtra("Path",  bookPath);
			intent_catalog.putExtra("BookName", bookName);
			intent_catalog.putExtra("BookId", bookId);
			intent_catalog.putExtra("SeekBarMax", seekBarMax);
			intent_catalog.putExtra("SeekBarProgress", seekBarProgress);
			intent_catalog.putExtra("BOOK_TYPE", BOOK_TYPE);
			intent_catalog.putExtra("open", open);
			startActivity(intent_catalog);
			finish();
			
		}else if(BOOK_TYPE == 1){
			
			Intent intent_catalog = new Intent(EpubBookMarkAct.this,TxtCatalogAct.class);
			intent_catalog.putExtra("BookFileName", bookfilename);
			intent_catalog.putExtra("BookFileId", bookfileid);
			intent_catalog.putExtra("BookFilePage", bookfilepage);
			intent_catalog.putExtra("TotalPage", totalpage);
			intent_catalog.putExtra("LastPage", lastpage);
			intent_catalog.putExtra("Path",  bookPath);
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
	 * Both orientation branches do the same thing: if either popup is showing, both are dismissed.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); 
		
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			if(seekBarPopupWindow.isShowing() || readDisplayPopupwindow.isShowing()){
				seekBarPopupWindow.dismiss();
				readDisplayPopupwindow.dismiss();
			}
        }
	 	else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
	 		if(seekBarPopupWindow.isShowing() || readDisplayPopupwindow.isShowing()){
				seekBarPopupWindow.dismiss();
				readDisplayPopupwindow.dismiss();
			}
        }
	}
	
	/**
	 * Binds the toolbar buttons to onClick, sets the seek bar from the forwarded max and progress,
	 * and writes the page label. For page 12 of 200, the label is "12 / 200", then fixed text,
	 * then 188, then more fixed text.
	 */
	private void initToolsLayoutWight(){
		
		bookShelf = (Button)findViewById(R.id.br_bookshelf);
		bookShelf.setOnClickListener(this);
	    brightnessBtn = (Button)findViewById(R.id.br_brightness);
	    brightnessBtn.setOnClickListener(this);
	    zoom = (Button)findViewById(R.id.br_zoom);
	    zoom.setOnClickListener(this);
		bookmark = (Button)findViewById(R.id.br_bookmark);
		bookmark.setOnClickListener(this);
		page = (TextView)findViewById(R.id.br_currentOrTotalPage);
		lastPage = (TextView)findViewById(R.id.br_lastRead);
		filename = (TextView)findViewById(R.id.br_tool_read_bookname);
		book_synopsis = (Button)findViewById(R.id.br_book_synopsis);
		book_synopsis.setOnClickListener(this);
		book_catalog = (Button)findViewById(R.id.br_book_catalog);
		book_catalog.setOnClickListener(this);
		book_bookmark = (Button)findViewById(R.id.br_book_bookmark);
		book_bookmark.setOnClickListener(this);
		readSeekBar = (SeekBar)findViewById(R.id.br_readProgress);
		readSeekBar.setMax(seekBarMax);
		readSeekBar.setProgress(seekBarProgress);
		page.setText(bookfilepage + " / " + totalpage + "\u5f53\u524d\u4e66\u8fd8\u5269" + (totalpage - bookfilepage) +"\u9875");
		
		readSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			// On release, the reader opens at the dragged progress, the page popup closes and
			// readDisplayShow is cleared before this activity finishes.
			public void onStopTrackingTouch(SeekBar seekBar) {
				
					File file = new File(bookPath);
					Intent view_Intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
					if(BOOK_TYPE == 0){
						view_Intent.setClass(EpubBookMarkAct.this, EpubView.class);
					}
					else if(BOOK_TYPE == 1){
						view_Intent.setClass(EpubBookMarkAct.this, TxtView.class);
					}
					
					view_Intent.putExtra("BookName", bookName);
					view_Intent.putExtra("BookId", bookId);
					// BookSize carries the progress that the bar shows, counted from 0. It is not the
					// page number, which is progress + 1.
					view_Intent.putExtra("BookSize", seekBar.getProgress());
					view_Intent.putExtra("open", open);
					startActivity(view_Intent);
					
					if(readDisplayPopupwindow.isShowing()){
						readDisplayPopupwindow.dismiss();
					}
					readDisplayShow = false;
					finish();
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				readDisplayShow = true;
				// Read here too: a drag may come before any touch reaches onTouchEvent.
				mScreenHeigth = getWindowManager().getDefaultDisplay().getHeight();
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				
				// Progress counts from 0, so progress 0 shows page 1 with totalpage - 1 remaining.
				page.setText((progress+1) + " / " + totalpage + "\u5f53\u524d\u4e66\u8fd8\u5269" + (totalpage - (progress+1)) +"\u9875");
				// The first change in a drag shows the popup, and later changes only update its
				// text.
				if(readDisplayShow){
					if(!readDisplayPopupwindow.isShowing()){
						readDisplayText.setText(bookfilename+"\n"+"page"+(progress+1));
						// The offset uses mScreenHeigth, which onTouchEvent and onStartTrackingTouch set.
						readDisplayPopupwindow.showAtLocation(readSeekBar, Gravity.TOP|Gravity.CENTER_HORIZONTAL,0,mScreenHeigth-220);
					}
					else if(readDisplayPopupwindow.isShowing()){
						readDisplayText.setText(bookfilename+"\n"+"page"+(progress+1));
					}
				}
			}
		});
	}
	
	/**
	 * Handles the toolbar buttons. Some leave this screen, and the rest only toggle or close the
	 * brightness popup.
	 */
	public void onClick(View v) {
		
		switch (v.getId()) {
		    // Unlike the back key, this path ignores open and starts the shelf before deleting the
		    // temp file.
		    case R.id.br_bookshelf:
		    	    Intent intent = new Intent(EpubBookMarkAct.this,ShelfActivity.class);
				    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    startActivity(intent);
				    
				    File file = new File(Contants.BOOK_TEMP);
					if (file.exists()){
						file.delete();
					}
		    	   
					finish();
					break;
		    // Toggles the brightness popup below its button.
		    case R.id.br_brightness:
            	   
            	    if(!seekBarPopupWindow.isShowing()){
            		    seekBarPopupWindow.showAsDropDown(brightnessBtn);
            	    }
            	    else{
            	    	seekBarPopupWindow.dismiss();
            	    } 
            	   break;
       // The zoom and bookmark buttons here only close the brightness popup.
       case R.id.br_zoom:
    	   if(seekBarPopupWindow.isShowing()){
	        		seekBarPopupWindow.dismiss();
	        	}
    	   break;
		   case R.id.br_bookmark:
			   
			    if(seekBarPopupWindow.isShowing()){
	        		seekBarPopupWindow.dismiss();
	        	}

   	   			break;
   	   // Sends the same twelve extras to the introduction screen whatever the book type.
   	   case R.id.br_book_synopsis:

  	   	   Intent intent_synopsis = new Intent(EpubBookMarkAct.this,EpubIntroductionAct.class);
		   intent_synopsis.putExtra("BookFileName", bookfilename);
		   intent_synopsis.putExtra("BookFileId", bookfileid);
		   intent_synopsis.putExtra("BookFilePage", bookfilepage);
		   intent_synopsis.putExtra("TotalPage", totalpage);
		   intent_synopsis.putExtra("LastPage", lastpage);
		   intent_synopsis.putExtra("Path",  bookPath);
		   intent_synopsis.putExtra("BookName", bookName);
		   intent_synopsis.putExtra("BookId", bookId);
		   intent_synopsis.putExtra("SeekBarMax", seekBarMax);
		   intent_synopsis.putExtra("SeekBarProgress", seekBarProgress);
		   intent_synopsis.putExtra("BOOK_TYPE", BOOK_TYPE);
		   intent_synopsis.putExtra("open", open);
		   startActivity(intent_synopsis);
		   finish();
 	   	   break;
 	  // Same navigation as toBeforePage: the catalog screen for the book type, with the full set
 	  // of extras.
 	  case R.id.br_book_catalog:
 		  	   	  
 		  	   	   if(BOOK_TYPE == 0){
 		   	   	   Intent intent_catalog = new Intent(EpubBookMarkAct.this,EpubCatalogAct.class);
 		   	   	   
 			   	   intent_catalog.putExtra("BookFileName", bookfilename);
 			   	   intent_catalog.putExtra("BookFileId", bookfileid);
 			   	   intent_catalog.putExtra("BookFilePage", bookfilepage);
 			   	   intent_catalog.putExtra("TotalPage", totalpage);
 			   	   intent_catalog.putExtra("LastPage", lastpage);
 			   	   intent_catalog.putExtra("Path",  bookPath);
 			   	   intent_catalog.putExtra("BookName", bookName);
 			   	   intent_catalog.putExtra("BookId", bookId);
 			   	   intent_catalog.putExtra("SeekBarMax", seekBarMax);
		   	   	   intent_catalog.putExtra("SeekBarProgress", seekBarProgress);
		   	   	   intent_catalog.putExtra("BOOK_TYPE", BOOK_TYPE);
		   	   	   intent_catalog.putExtra("open", open);
 			   	   startActivity(intent_catalog);
 			   	   finish();
 		  	   	   }else if(BOOK_TYPE == 1){
 		  	   	   
 		  	   	   Intent intent_catalog = new Intent(EpubBookMarkAct.this,TxtCatalogAct.class);
 		   	   	    intent_catalog.putExtra("BookFileName", bookfilename);
 		   	   	    intent_catalog.putExtra("BookFileId", bookfileid);
 		   	   	    intent_catalog.putExtra("BookFilePage", bookfilepage);
 		   	   	    intent_catalog.putExtra("TotalPage", totalpage);
 		   	   	    intent_catalog.putExtra("LastPage", lastpage);
 		   	   	    intent_catalog.putExtra("Path",  bookPath);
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
		}
	}

	/**
	 * Builds the page popup once. Its text is set during each drag and it is positioned when
	 * shown.
	 */
	private void setReadDisplay() {
		
		View layout = LayoutInflater.from(this).inflate(R.layout.read_display, null);
		readDisplayText = (TextView) layout.findViewById(R.id.read_display_text);
		readDisplayPopupwindow = new PopupWindow(layout,
				  ViewGroup.LayoutParams.WRAP_CONTENT,
				  ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Restores the saved brightness level (default 5) and applies level / 10 to the window, so 5
	 * gives 0.5. The popup's seek bar then adjusts it live and saves it on release.
	 */
	private void setBrightNess() {
		
		View layout = LayoutInflater.from(this).inflate(R.layout.brightness, null);
		SeekBar seekBar = (SeekBar) layout.findViewById(R.id.brightSeekBar);
		final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		
		DataSaveAndRead dr = new DataSaveAndRead(this);
		brightness = dr.readData("E-Reader", "brightness", 5);
		
		// The bar shows the raw saved value, while the window gets at least 0.1, because a level
		// of 0 is raised to 1 below.
		seekBar.setProgress(brightness);
		if(brightness == 0){
			brightness = 1;
		}
		layoutParams.screenBrightness = (float)brightness/10;
        getWindow().setAttributes(layoutParams);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				// Saves the raw progress kept by onProgressChanged, which may be 0. When a 0 is
				// loaded later, the bar shows 0 and the screen gets 0.1.
				new DataSaveAndRead(seekBar.getContext()).saveData("E-Reader", "brightness", brightness);
				
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				
				brightness = progress;
				int mBrightness = progress;
        		if(mBrightness == 0){
         			mBrightness = 1;
         		}
        		// Raising 0 to 1 keeps the window brightness above zero: progress 0 gives 0.1 and
        		// 7 gives 0.7.
        		layoutParams.screenBrightness = (float)mBrightness/10;
                getWindow().setAttributes(layoutParams);
			}
		});
		seekBarPopupWindow = new PopupWindow(layout,
					  ViewGroup.LayoutParams.WRAP_CONTENT,
					  ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Copies the tapped bookmark's page, scroll, bottom and text size into the static fields, sets
	 * bookMarkListener, then opens the reader with only name, id and open.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
		bookMarkListener = true;
		// The values go through toString before parsing, so a number stored as either an Integer
		// or a numeric String parses the same way.
		bookMarkPage = Integer.valueOf(bookmarkList.get(position).get("page").toString());
		bookMarkScrollY = Integer.valueOf(bookmarkList.get(position).get("scroll").toString());
		// the "bottom" entry holds "<bottom>_<textSize>"
		int count = 0;
		// Splits at the first "_": "340_18" gives bookMarkBottom 340 and bookMarkTextSize 18.
		count = bookmarkList.get(position).get("bottom").toString().indexOf("_");
		String bottom = bookmarkList.get(position).get("bottom").toString().substring(0, count);
		String textSize = bookmarkList.get(position).get("bottom").toString().substring(count + 1);
		
		bookMarkBottom = Integer.valueOf(bottom);
		bookMarkTextSize = Integer.valueOf(textSize);

		File file = new File(bookPath);
		
		// Uses the same explicit view intent as toNextPage, so the reader for BOOK_TYPE opens the
		// same book file.
		Intent views_Intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		if(BOOK_TYPE == 0){
			views_Intent.setClass(this, EpubView.class);
		}
		else if(BOOK_TYPE == 1){
			views_Intent.setClass(this, TxtView.class);
		}
		views_Intent.putExtra("BookName", bookName);
		views_Intent.putExtra("BookId", bookId);
		views_Intent.putExtra("open", open);
		startActivity(views_Intent);
		finish();
	}
}
