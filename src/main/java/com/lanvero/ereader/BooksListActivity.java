/*
 * Lists the user's books in a ListView and lets the user search, sort, open and delete them.
 * initData queries BookService with the current keywords and bookOrder and turns each Book into a
 * map of row values. initListAdapter binds those maps to row views through BooksAdapter, which
 * reports row button presses back through handler. Search, sort and edit controls change the
 * shared fields keywords, bookOrder and optState, then post the refresh Runnable, which rebuilds
 * both the data and the adapter. While the activity is started, a repeating timer keeps the status
 * image current.
 */
package com.lanvero.ereader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvero.ereader.db.service.BookService;
import com.lanvero.ereader.db.service.BooktabletService;
import com.lanvero.ereader.db.service.SortService;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.user.SettingActivity;
import com.lanvero.ereader.utils.BitmapUtils;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.view.BooksAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Book list by listview
 */
public class BooksListActivity extends BaseActivity {

	private ListView listView;
	private LinearLayout _list;
	private BooksAdapter listAdapter;
	/**
	 * Row data for the adapter, replaced by a new list on each initData call; map keys must match
	 * the key array in initListAdapter.
	 */
	private ArrayList<HashMap<String, Object>> list;
	private ImageButton listBtn;
	private Button bookShelfBtn;
	private Button bookNameBtn;
	private Button authorBtn;
	private ImageView stateImg;
	private ImageButton shelfBtn;
	private ImageButton optionsBtn;
	private ImageButton storeBtn;
	private Button tabletBtn;
	private Button lastreadBtn;
	private ImageButton editBtn;
	/**
	 * Result of the last query, in the same order as list.
	 */
	private List<Book> books;

	private BookService bookService = null;
	private BooktabletService tabletService = null;
	private SortService sortService = null;
	/**
	 * Order argument handed to bookService.getData; each of the five sort buttons sets one of its
	 * values.
	 */
	private String bookOrder = "serial asc";
	/**
	 * Trimmed search text, empty until the user searches; kept across sort changes.
	 */
	private String keywords = "";
	/**
	 * Either Button.GONE or Button.VISIBLE; copied into every row's "optVisible" entry at the next
	 * initData, so a toggle shows only after a refresh.
	 */
	private int optState = Button.GONE;
	private EditText searchEt;
	private Timer timer;
	
	/**
	 * Receives the messages that BooksAdapter sends from row buttons: arg1 is the book id, and for
	 * a delete arg2 is the row position. The Handler is created with the activity on the main
	 * thread, so these calls and the posted refresh run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Log.e(TAG, "msg=" + msg.what);
			switch (msg.what) {
			case Contants.LIST_OPT_OPEN: {
				Log.e(TAG, "receive open msg:" + msg.arg1);
				openDocument(msg.arg1);
			}
				break;

			case Contants.LIST_OPT_DELETE: {
				delelteBook(msg.arg1, msg.arg2);
			}
				break;
			}
		}
	};
	/**
	 * Used only by UpdateBooksListDataTask to move its view update from the timer thread onto the
	 * main thread.
	 */
	private RefreshHandler refreshHandler = new RefreshHandler();
	/**
	 * Rebuilds the rows from the database and installs a fresh adapter, so row positions and cover
	 * bitmaps are reloaded from scratch each time.
	 */
	Runnable refresh = new Runnable() {		
		@Override
		public void run() {
			initData();
			initListAdapter();
			listAdapter.notifyDataSetChanged();
		}
	}; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view);
		// keep keyboard hidden on start
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		bookService = new BookService(this);
		tabletService = new BooktabletService(this);
		sortService = new SortService(this);
		app.compareBook();

		// initData must run before initList, because initListAdapter hands the list field to the
		// adapter.
		initViews();
		initData();
		initList();
		// This local Timer is separate from the timer field, so onStop and onDestroy do not
		// cancel it. It fires once after 1000 ms and then ends its thread. It toggles the keyboard
		// only when the intent carries "search" equal to 1.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				int search_flag = getIntent().getIntExtra("search", 0);
				if(1 == search_flag) {
					InputMethodManager inputMethodManager = (InputMethodManager) searchEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					 inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				timer.cancel();
			}	
		}, 1000);
	}

	/**
	 * Null ids and progress values become 0, and a null author or publisher becomes empty text.
	 * For example, a null author yields "" + " " + the author label. Every row starts with its
	 * delete button hidden, and each row's cover is read from disk again on each call.
	 */
	private void initData() {
		list = new ArrayList<HashMap<String, Object>>();
		books = bookService.getData(keywords,bookOrder);
		for (int j = 0; j < books.size(); j++) {
			HashMap<String, Object> curBookMap = new HashMap<String, Object>();
			curBookMap.put("bookId", books.get(j).getId() == null ? 0 : books
					.get(j).getId());
			curBookMap.put("bookIcon", getImageFromFile(books.get(j), 80, 110));
			curBookMap.put("bookName", books.get(j).getName());
			curBookMap
					.put("bookAuthor",
							(books.get(j).getAuthor() == null ? "" : books
									.get(j).getAuthor())
									+ " " + getString(R.string.author));
			curBookMap.put(
					"bookPublish",
					getString(R.string.publish)
							+ (books.get(j).getPublish() == null ? "" : books
									.get(j).getPublish()));
			curBookMap.put("bookDownPro",
					books.get(j).getDownloadProgress() == null ? 0 : books.get(
							j).getDownloadProgress());
			curBookMap.put("bookReadPro", books.get(j).getReadProgress() == null ? 0 : books.get(
							j).getReadProgress());
			curBookMap.put("deleteVisible", View.GONE);
			curBookMap.put("optVisible", optState);
			list.add(curBookMap);
		}
	}

	private void initList() {
		listView = (ListView) findViewById(R.id.book_list);
		listView.setSelected(false);
		initListAdapter();

	}

	/**
	 * Keys and view ids pair up by index, nine of each; "bookReadPro" appears twice, so both
	 * readPro and readProText show the read progress.
	 */
	private void initListAdapter() {
		listAdapter = new BooksAdapter(this, list, R.layout.list_item, new String[] {
				"bookId", "bookIcon", "bookName", "bookAuthor", "bookPublish",
				"bookReadPro","bookReadPro", "deleteVisible", "optVisible" },
				new int[] { R.id.bookId, R.id.bookImg, R.id.bookName,
						R.id.author, R.id.publisher, R.id.readPro,R.id.readProText,
						R.id.btn_delete, R.id.btn_opt }, handler);
		listView.setAdapter(listAdapter);
	}

	/**
	 * Shows a dialog that cannot be dismissed by cancelling and asks for confirmation only when
	 * the id is still in the database; otherwise it only logs. On confirm, books whose sid lacks
	 * the external prefix are marked deleted and their file is removed, while external books go
	 * through deleteExternalBook.
	 */
	public void delelteBook(int id, final int position) {
		final Book book = bookService.find(id);
		if (book != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(getString(R.string.delete_title));
			builder.setMessage(
					getString(R.string.delete_message) + book.getName())
					.setCancelable(false)
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Action for 'Yes' Button
									if (!book.getSid().startsWith(Contants.EXTERNAL_BOOK_PREFIX)) {
										bookService.modifyState(book.getId(),
												Contants.EBOOK_STATE_DELETE); // update database
														// table
										bookService.deleteFile(book.getId());// delete
																				// book
																				// file
									} else {
										bookService
												.deleteExternalBook(book.getId()); // delete
																					// external
																					// book
									}
									// Removes the row at the position the adapter reported,
									// without querying the database again.
									listAdapter.removeItem(position);
								}
							})
					.setNegativeButton(getString(R.string.cancle),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();

			alert.show();
		} else {
			Log.e(TAG, "Database not found book,ID:" + id);
		}
	}

	/**
	 * Opens only books in the normal state; every other state, and an unknown id, produces a
	 * toast.
	 */
	public void openDocument(int id) {
		Book book = bookService.find(id);
		if (book != null) {
			if (Contants.EBOOK_STATE_NORMAL == book.getState()) {
				Log.i(TAG, "open book " + book.getSid());
				// BookViewActivity receives the book through the shared session under "book"
				// rather than in the intent.
				app.session.put("book", book);
				startActivity(new Intent(BooksListActivity.this,
						BookViewActivity.class).putExtra("openFlag", Contants.BOOKLIST_OPEN));
				finish();
			} else if (Contants.EBOOK_STATE_DOWN == book.getState()) {
				Log.d(TAG, "Book file have not been downloaded completed!");
				Toast.makeText(BooksListActivity.this,
						getString(R.string.open_book_notcomplete),
						Toast.LENGTH_SHORT).show();
			} else if (Contants.EBOOK_STATE_DELETE == book.getState()) {
				Log.d(TAG, "Book file deleted!");
				Toast.makeText(BooksListActivity.this,
						getString(R.string.open_book_delete),
						Toast.LENGTH_SHORT).show();
			} else {
				Log.e(TAG, "Book state exception!");
				Toast.makeText(BooksListActivity.this,
						getString(R.string.open_book_exception),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Log.d(TAG, "not find book id:" + id);
			Toast.makeText(BooksListActivity.this,
					getString(R.string.open_book_notfound), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Looks up the views and attaches listeners. The list button is shown pressed and made
	 * unclickable because this screen is the list view.
	 */
	protected void initViews() {
		_list = (LinearLayout)findViewById(R.id._list);
		storeBtn = (ImageButton) findViewById(R.id.btn_store);
		optionsBtn = (ImageButton) findViewById(R.id.btn_options);
		stateImg = (ImageView) findViewById(R.id.img_state);
		shelfBtn = (ImageButton) findViewById(R.id.btn_shelf);
		listBtn = (ImageButton) findViewById(R.id.btn_booklist);
		bookShelfBtn = (Button) findViewById(R.id.btn_bookshelf);
		bookNameBtn = (Button) findViewById(R.id.btn_bookname);
		authorBtn = (Button) findViewById(R.id.btn_author);
		tabletBtn = (Button) findViewById(R.id.btn_tablet);
		lastreadBtn = (Button) findViewById(R.id.btn_lastread);
		editBtn = (ImageButton) findViewById(R.id.btn_edit);
		searchEt = (EditText) findViewById(R.id.et_search);
		listBtn.setBackgroundResource(R.drawable.a_list_down);
		listBtn.setClickable(false);
		stateImg.setBackgroundDrawable(app.getSysStateDrawable());
		stateImg.setVisibility(View.VISIBLE);
		//search book
		searchEt.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus applies the current text as a search, as the editor action below
				// does.
				if(!hasFocus){
					keywords = searchEt.getText().toString().trim();
					handler.post(refresh);
				}
			}
		});
		
		searchEt.setOnEditorActionListener(new EditText.OnEditorActionListener() {	
			
			@Override
			public boolean onEditorAction(TextView v,
					int actionId, KeyEvent event) {
				keywords = searchEt.getText().toString().trim();
				handler.post(refresh);
				// Returning true consumes the action for every action id.
				return true;
			}
		});

		storeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(BooksListActivity.this,
						StoreActivity.class));
				overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
				finish();
			}
		});
		
		optionsBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BooksListActivity.this,
						SettingActivity.class);
				String user = (String) app.session.get("user");
				// A non-empty "user" entry in the session selects the unbind flag; null or empty
				// selects bind. setFlags replaces any earlier flags on the intent.
				if(user != null && !"".equals(user)){
					intent.setFlags(Contants.SETTING_FLAG_UNBIND);
				}else{
					intent.setFlags(Contants.SETTING_FLAG_BIND);
				}
				startActivity(intent);
			}
		});

		shelfBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(BooksListActivity.this,
						ShelfActivity.class));
				finish();
			}
		});

		bookShelfBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				bookOrder = "serial asc";
				handler.post(refresh);
			}
		});

		bookNameBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				bookOrder = "name asc";
				handler.post(refresh);
			}
		});

		authorBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				bookOrder = "author desc";
				handler.post(refresh);
			}
		});

		tabletBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				bookOrder = "sort asc";
				handler.post(refresh);
			}
		});

		lastreadBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				bookOrder = "readtime desc";
				handler.post(refresh);
			}
		});

		editBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips between showing and hiding each row's option button and swaps the edit
				// button's image to match.
				if (optState == Button.GONE) {
					optState = Button.VISIBLE;
					editBtn.setBackgroundResource(R.drawable.a_complete_btn);
				} else {
					optState = Button.GONE;
					editBtn.setBackgroundResource(R.drawable.a_edit_btn);
				}
				handler.post(refresh);
			}
		});

	}
	
	//seek for book img,if not exist ,use default,fill book img with progress
	private Bitmap getImageFromFile(Book book, int w, int h) {
		Bitmap image = null;
		if (image != null && image.isRecycled()) {
			image.recycle();
		}
		if ("yes".equals(book.getBookImgPath())
				&& BitmapFactory.decodeFile(Contants.PATH
						+ Contants.PATH_EBOOK_IMG + book.getSid() + ".jpg") != null
				&& new File(Contants.PATH + Contants.PATH_EBOOK_IMG
						+ book.getSid() + ".jpg").length() < Contants.IMAGE_MAX_SIZE) {
			image = BitmapUtils.scale(BitmapFactory.decodeFile(Contants.PATH
					+ Contants.PATH_EBOOK_IMG + book.getSid() + ".jpg"), w, h);
		} else if ("yes".equals(book.getBookImgPath())
				&& BitmapFactory.decodeFile(Contants.PATH
						+ Contants.PATH_EBOOK_IMG + book.getName() + ".jpg") != null
				&& new File(Contants.PATH + Contants.PATH_EBOOK_IMG
						+ book.getName() + ".jpg").length() < Contants.IMAGE_MAX_SIZE) {
			image = BitmapUtils.scale(BitmapFactory.decodeFile(Contants.PATH
					+ Contants.PATH_EBOOK_IMG + book.getName() + ".jpg"), w, h);
		} else {
			image = BitmapUtils.scale(BitmapFactory.decodeResource(
					getResources(), R.drawable.noimg), w, h);
		}
		// Books still downloading get a progress bar drawn two thirds of the way down. For a
		// 110-pixel-high image, the bar's y is 220 / 3 ≈ 73.3.
		if (Contants.EBOOK_STATE_DOWN == book.getState()
				&& book.getDownloadProgress() < 100) {
			Bitmap up = BitmapFactory.decodeResource(getResources(),
					R.drawable.download_up);
			Bitmap down = BitmapFactory.decodeResource(getResources(),
					R.drawable.download_down);
			// The bar uses the size of the partial file on disk, not the stored download progress.
			int pro = getDowPro(book);
			image = BitmapUtils.addBitmap(image, (BitmapUtils.addProgress(down,
					up, pro)), 0, (image.getHeight() * 2) / (float) 3);
		}
		return image;
	}
	
	//book download progress
	private int getDowPro(Book book) {
		int pro = (int) ((100 * (new File(Contants.PATH + Contants.PATH_EBOOK
				+ book.getSid() + ".xhe" + ".tmp").length()) / (float) book.getSize()));
		return pro;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The timer runs every 6000 ms, starting at once. onStop cancels it and sets it to null.
		// A cancelled Timer cannot be scheduled again, so a new one is created here.
		if(timer == null){
			timer = new Timer();
			timer.schedule(new UpdateBooksListDataTask(), 0, 6000);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The status image and the list are refreshed on each return to the foreground; the list
		// refresh is delayed by 1000 ms.
		stateImg.setBackgroundDrawable(app.getSysStateDrawable());
		handler.postDelayed(refresh, 1000);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the timer in case it is still set when the activity is destroyed.
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this,ShelfActivity.class));
			finish();
		} else if(keyCode == KeyEvent.KEYCODE_MENU) {
			Intent intent = new Intent(this, SettingActivity.class);
			intent.setFlags(Contants.SETTING_FLAG_BIND);
			startActivity(intent);
		} else if(keyCode == KeyEvent.KEYCODE_SEARCH) {
			InputMethodManager inputMethodManager = (InputMethodManager) this.searchEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			result =  super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * handleMessage ignores every message, so this handler does useful work only through posted
	 * Runnables. sleep removes any pending message with what 0 before queueing a new one after the
	 * delay.
	 */
	class RefreshHandler extends Handler {     
		@Override     
		public void handleMessage(Message msg) {
		}     
		public void sleep(long delayMillis) {     
			this.removeMessages(0);     
			sendMessageDelayed(obtainMessage(0), delayMillis);     
		}   
	};   
	
	/**
	 * run executes on the Timer's own thread every 6000 ms, so it posts the status image update to
	 * refreshHandler to run on the main thread.
	 */
	class UpdateBooksListDataTask extends TimerTask {

		@Override
		public void run() {
			Runnable updater = new Runnable(){
				public void run(){
					stateImg.setBackgroundDrawable(app.getSysStateDrawable());
				}
			};
			refreshHandler.post(updater);
		}
		
	}
}
