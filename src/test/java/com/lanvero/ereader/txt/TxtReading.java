package com.lanvero.ereader.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvero.ereader.BookViewActivity;
import com.lanvero.ereader.EreaderApp;
import com.lanvero.ereader.R;
import com.lanvero.ereader.model.Book;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: GB2312 books on the card, and the reader screens driven as a user does. */
public class TxtReading {
	static final String BOOKS = "/sdcard/Readerbox/books/";
	/** What an app thread died of; on a device that ends the app. */
	static volatile Throwable crash;

	/** A book of n lines "第i行 line i", Windows line ends. */
	public static void write(String name, int n) throws Exception {
		new File(BOOKS).mkdirs();
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= n; i++) {
			sb.append("第" + i + "行 line " + i + "\r\n");
		}
		FileOutputStream out = new FileOutputStream(BOOKS + name + ".txt");
		out.write(sb.toString().getBytes("GB2312"));
		out.close();
	}

	/** Lines from..to as a page shows them. */
	static String lines(int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i <= to; i++) {
			sb.append(i > from ? "\n" : "").append("第" + i + "行 line " + i);
		}
		return sb.toString();
	}

	static EreaderApp app() {
		return (EreaderApp) RuntimeEnvironment.getApplication();
	}

	/** The scanned book, as the shelf and the list hand it on. */
	static Book book(String name) {
		return app().bookService.isExistBook(name, "txt");
	}

	/** The scanned book under another id: one that old prefs keys made of an id and a digit. */
	public static Book withId(String name, int id) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("E_Reader").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (Book b : app().scanBook()) {
			if (name.equals(b.getName())) {
				db.execSQL("update books set id=? where id=?", new Object[] { id, b.getId() });
			}
		}
		db.close();
		return app().bookService.find(id);
	}

	/** Opens the book as the shelf (1) or the list (2) does; returns the reader it starts. */
	static Intent viaBookView(String name, int openFlag) {
		crash = null;
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			crash = e;
			e.printStackTrace();
		});
		app().session.put("book", book(name));
		Activity view = Robolectric.buildActivity(BookViewActivity.class,
				new Intent(app(), BookViewActivity.class).putExtra("openFlag", openFlag)).setup().get();
		return shadowOf(view).getNextStartedActivity();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper (frames too) until the condition holds, at most ~10 s. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (crash != null) {
				throw new AssertionError(crash);
			}
			if (done.call()) {
				return;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("timed out");
	}

	static void settle() throws Exception {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static TextView text(Activity a) {
		return (TextView) a.findViewById(R.id.text_show);
	}

	static ScrollView scroll(Activity a) {
		return (ScrollView) a.findViewById(R.id.text_show_scroll);
	}

	/** Waits for the reader to show a page starting with the given line, then for its layout. */
	static void waitPage(Activity a, int firstLine) throws Exception {
		waitFor(() -> text(a) != null && text(a).getText().toString().startsWith("第" + firstLine + "行 "));
		settle();
	}

	/** A finger down at x1 and up at x2 (at the same height) on the view. */
	static void touch(View v, float x1, float x2) {
		// apart enough in time that no two taps make a double tap
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 150, 0));
		if (x1 != x2) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x2, 150, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, 150, 0));
	}

	/** A finger put down and lifted on the seek bar where the given progress lies. */
	static void seek(SeekBar bar, int progress) {
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
				* progress / (float) bar.getMax();
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
	}

	static PopupWindow popup() {
		return shadowOf(app()).getLatestPopupWindow();
	}

	static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static void key(Activity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}
}
