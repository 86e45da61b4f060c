/*
 * Runs the shelf screen. onCreate wires the views and starts background work through the app
 * object. onResume reloads the books from BookService and rebuilds the grid each time the screen
 * comes back. A timer that lives from onStart to onStop refreshes the sync icon. The books field
 * and the grid's rows are built in one loop, so a tapped position picks the same Book that
 * openDocument receives. The store and list buttons replace this screen, options opens settings
 * above it, and Back asks the app to exit.
 */
package com.lanvero.ereader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.lanvero.ereader.db.service.BookService;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.user.SettingActivity;
import com.lanvero.ereader.utils.BitmapUtils;
import com.lanvero.ereader.utils.Contants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Book shelf, the start screen: a grid of the books that are not deleted (cover and name).
 */
public class ShelfActivity extends BaseActivity {

	private GridView gridView;
	private ImageButton storeBtn;
	private ImageButton optionsBtn;
	private ImageButton shelfBtn;
	private ImageButton listBtn;
	private ImageView stateImg;
	/**
	 * Reloaded on every resume; grid positions index into it, so it must keep the adapter's row
	 * order.
	 */
	private List<Book> books;
	private BookService bookService = null;
	/**
	 * Non-null only between onStart and onStop; the null check in onStart keeps a single timer
	 * running.
	 */
	private Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shelf_view);
		bookService = new BookService(this);
		app.compareBook();
		// After Back (doExit) the process stays, and so does the app: its shut pools are made again.
		if (app.downloadPool.isShutdown() || app.syncPool.isShutdown()) {
			app.initDownloadPool();
			app.initSyncPool();
		}
		// A bound user is logged in in the background (LoginService skips one logged in already).
		String user = (String) app.session.get("user");
		if (user != null && !"".equals(user)) {
			app.handler.sendEmptyMessage(Contants.SYS_TASK_LOGIN);
		}

		// Runs before onResume, which uses stateImg and gridView, so the views must be found here
		// first.
		initViews();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// As in BooksListActivity: the state icon follows the sync every 6000 ms, on the UI thread.
		if (timer == null) {
			timer = new Timer();
			// Delay 0 sets the icon at once; the TimerTask runs on the timer's own thread, which
			// is why the view is changed through post.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					stateImg.post(new Runnable() {
						public void run() {
							stateImg.setBackgroundDrawable(app.getSysStateDrawable());
						}
					});
				}
			}, 0, 6000);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (timer != null) {
			// A cancelled Timer accepts no more tasks, so it is dropped here and the next onStart
			// creates a fresh one; this also stops ticks while the screen is hidden.
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		stateImg.setBackgroundDrawable(app.getSysStateDrawable());
		// Rebuilt on every resume, so changes to state or covers made on other screens show when
		// the user returns.
		initData();
		showException();
	}

	private void initData() {
		// Each key breaks ties in the one before it: lower download progress first, then serial
		// and name ascending, and the most recently read book last among otherwise equal ones.
		books = bookService.getData(0, 0, "downloadprogress asc,serial asc,name asc,readtime desc");
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int j = 0; j < books.size(); j++) {
			HashMap<String, Object> curBookMap = new HashMap<String, Object>();
			// Every cover is decoded and scaled to 80 x 110 here, on the UI thread, before the
			// grid gets its adapter.
			curBookMap.put("bookIcon", getImageFromFile(books.get(j), 80, 110));
			curBookMap.put("bookName", books.get(j).getName());
			list.add(curBookMap);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.book_item,
				new String[] { "bookIcon", "bookName" }, new int[] { R.id.a_book, R.id.label });
		// SimpleAdapter binds only resource ids and uris to an ImageView, so covers are set here.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String text) {
				if (view instanceof ImageView && data instanceof Bitmap) {
					((ImageView) view).setImageBitmap((Bitmap) data);
					return true;
				}
				// Returning false leaves every other pair, such as the name on R.id.label, to
				// SimpleAdapter's own binding.
				return false;
			}
		});
		gridView.setAdapter(adapter);
	}

	/**
	 * Shows the message that MyException saved before it sent the user back here, then clears it.
	 */
	private void showException() {
		SharedPreferences sp = getSharedPreferences(Contants.SP_NAME, Context.MODE_PRIVATE);
		if (sp.getBoolean("ExceptionFlag", false)) {
			Toast.makeText(this, sp.getString("Exceptionmessage", ""), Toast.LENGTH_LONG).show();
			SharedPreferences.Editor editor = sp.edit();
			// Clearing the flag and removing the message makes the toast show only once; commit
			// writes synchronously before the next resume reads it.
			editor.putBoolean("ExceptionFlag", false);
			editor.remove("Exceptionmessage");
			editor.commit();
		}
	}

	public void openDocument(Book book) {
		// As in BooksListActivity: only state 2 opens, handed over in app.session under "book".
		if (Contants.EBOOK_STATE_NORMAL == book.getState()) {
			Log.i(TAG, "open book " + book.getSid());
			app.session.put("book", book);
			startActivity(new Intent(ShelfActivity.this, BookViewActivity.class)
					.putExtra("openFlag", Contants.BOOKSHELF_OPEN));
		} else if (Contants.EBOOK_STATE_DOWN == book.getState()) {
			Toast.makeText(ShelfActivity.this, getString(R.string.open_book_notcomplete),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(ShelfActivity.this, getString(R.string.open_book_exception),
					Toast.LENGTH_SHORT).show();
		}
	}

	protected void initViews() {
		gridView = (GridView) findViewById(R.id.bookshelvegrid);
		storeBtn = (ImageButton) findViewById(R.id.btn_store);
		optionsBtn = (ImageButton) findViewById(R.id.btn_options);
		stateImg = (ImageView) findViewById(R.id.img_state);
		shelfBtn = (ImageButton) findViewById(R.id.btn_shelf);
		listBtn = (ImageButton) findViewById(R.id.btn_booklist);
		// This screen is the shelf, so its tab is drawn pressed and cannot be clicked.
		shelfBtn.setBackgroundResource(R.drawable.a_shelf_down);
		shelfBtn.setClickable(false);

		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openDocument(books.get(position));
			}
		});

		storeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ShelfActivity.this, StoreActivity.class));
				// Finishing keeps a single main screen in the back stack; options below does not
				// finish, so Back from settings returns here.
				finish();
			}
		});

		listBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ShelfActivity.this, BooksListActivity.class));
				finish();
			}
		});

		optionsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShelfActivity.this, SettingActivity.class);
				String user = (String) app.session.get("user");
				// A non-empty user in the session opens settings with the unbind flag, and a null
				// or empty one with the bind flag; setFlags replaces any flags already on the
				// intent.
				if (user != null && !"".equals(user)) {
					intent.setFlags(Contants.SETTING_FLAG_UNBIND);
				} else {
					intent.setFlags(Contants.SETTING_FLAG_BIND);
				}
				startActivity(intent);
			}
		});
	}

	// The cover is <sid>.jpg or else <name>.jpg in the images folder, as in BooksListActivity.
	private Bitmap getImageFromFile(Book book, int w, int h) {
		String[] names = { book.getSid(), book.getName() };
		for (int i = 0; i < names.length; i++) {
			String path = Contants.PATH + Contants.PATH_EBOOK_IMG + names[i] + ".jpg";
			Bitmap image = BitmapFactory.decodeFile(path);
			// A file counts only when bookImgPath is exactly "yes", the file decodes, and it is
			// smaller than IMAGE_MAX_SIZE. If bookImgPath is anything else, both tries fail and
			// the noimg resource is scaled instead.
			if ("yes".equals(book.getBookImgPath()) && image != null
					&& new File(path).length() < Contants.IMAGE_MAX_SIZE) {
				return BitmapUtils.scale(image, w, h);
			}
		}
		return BitmapUtils.scale(BitmapFactory.decodeResource(getResources(), R.drawable.noimg), w, h);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			app.handler.sendEmptyMessage(Contants.SYS_TASK_EXIT);
			finish();
			// Returning true consumes Back, so the default handling does not run on top of finish.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
