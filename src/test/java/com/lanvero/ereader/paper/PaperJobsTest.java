/*
 * Robolectric tests that open the fixture newspaper from the shelf and drive its page and article
 * screens. Before each test the zip is written and the app's scan is run, and openPaper puts the
 * matching book in the session and builds PaperActivity from the intent BookViewActivity starts.
 * The current page is told apart by its image size: 800x1000 for page 1 and 600x900 for page 2.
 * touch sends a DOWN and an UP with no MOVE, so the distance between the two points decides the
 * gesture. Both touch and key idle the main looper so the result is visible to the next assertion.
 */
package com.lanvero.ereader.paper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvero.ereader.BookViewActivity;
import com.lanvero.ereader.EreaderApp;
import com.lanvero.ereader.MountedSdcard;
import com.lanvero.ereader.R;
import com.lanvero.ereader.utils.Contants;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The newspaper: its pages from the shelf through BookViewActivity, and an article from a page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedSdcard.class)
public class PaperJobsTest {
	/**
	 * Named paperjob with extension zip, the pair openPaper looks the book up by.
	 */
	static final File ZIP = new File("/sdcard/Readerbox/books/paperjob.zip");

	@Before
	public void putPaper() throws Exception {
		PaperFixture.write(ZIP);
		// Written before every test and deleted only once after the class; each write replaces the
		// previous file.
		app().scanBook(); // as the app does at start
	}

	@AfterClass
	public static void removePaper() {
		ZIP.delete();
	}

	static EreaderApp app() {
		return (EreaderApp) RuntimeEnvironment.getApplication();
	}

	/** The paper opened from the shelf, its page drawn on the screen. */
	static PaperActivity openPaper() {
		// The shelf entry for this zip is put in the session, where BookViewActivity is expected
		// to find it and start PaperActivity.
		app().session.put("book", app().bookService.isExistBook("paperjob", "zip"));
		BookViewActivity view = Robolectric.buildActivity(BookViewActivity.class,
				new Intent(app(), BookViewActivity.class).putExtra("openFlag", Contants.BOOKSHELF_OPEN)).setup().get();
		Intent intent = shadowOf(view).getNextStartedActivity();
		PaperActivity paper = Robolectric.buildActivity(PaperActivity.class, intent).setup().get();
		// Drawing the page once fixes the on-screen position of the page and its articles, which
		// the tap test relies on.
		draw(paper);
		return paper;
	}

	static void draw(PaperActivity paper) {
		View page = paper.findViewById(R.id.pageView);
		// Renders into a bitmap the size of the view, so the page's drawing code runs as it would
		// on screen.
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void touch(View v, float x1, float y1, float x2, float y2) {
		// DOWN and UP 50 ms apart; the swipe direction comes only from the difference between the
		// two points.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y2, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void key(android.app.Activity a, int code) {
		// Goes through dispatchKeyEvent, so the activity's normal key handling applies.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pagesTurnBySwipeAndVolumeKeys() {
		PaperActivity paper = openPaper();
		View page = paper.findViewById(R.id.pageView);
		assertEquals(800, paper.pageImage.getWidth());
		// Volume down turns forward, and on the last page it leaves it unchanged.
		key(paper, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(600, paper.pageImage.getWidth());
		key(paper, KeyEvent.KEYCODE_VOLUME_DOWN); // the last page stays
		assertEquals(600, paper.pageImage.getWidth());
		// Horizontal swipes: right to left goes forward, left to right goes back.
		touch(page, 200, 200, 50, 200); // swipe left: next, still the last
		touch(page, 50, 200, 200, 200); // swipe right: back
		assertEquals(800, paper.pageImage.getWidth());
		// Vertical swipes: upwards goes back, downwards goes forward; each is checked through the
		// page image's height.
		touch(page, 150, 300, 150, 100); // swipe up: back, already the first
		touch(page, 150, 100, 150, 300); // swipe down: next
		assertEquals(900, paper.pageImage.getHeight());
		key(paper, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1000, paper.pageImage.getHeight());
		// None of these gestures may open an article.
		assertNull(shadowOf(paper).getNextStartedActivity());
		key(paper, KeyEvent.KEYCODE_BACK);
		assertTrue(paper.isFinishing());
	}

	@Test
	public void tapOnAnArticleOpensItAndItScrolls() {
		PaperActivity paper = openPaper();
		View page = paper.findViewById(R.id.pageView);
		// 320 px wide screen: the 800x1000 page is drawn 300 wide at (10,10), 0.375 of its size;
		// the first article (100,100)-(700,400) lies at (47,47)-(272,160) on the screen
		touch(page, 160, 100, 160, 100);
		Intent intent = shadowOf(paper).getNextStartedActivity();
		// ArticleNum and PageNum count from 0, so both are 0 for the first article on the first
		// page.
		assertEquals(0, intent.getIntExtra("ArticleNum", -1));
		assertEquals(0, intent.getIntExtra("PageNum", -1));
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
		LinearLayout column = (LinearLayout) article.findViewById(R.id.layout_lv);
		// Four rows in order: title, photo, caption, body.
		assertEquals(4, column.getChildCount());
		assertEquals("头条 & 新闻", ((TextView) column.getChildAt(0)).getText().toString());
		Bitmap photo = ((BitmapDrawable) ((ImageView) column.getChildAt(1)).getDrawable()).getBitmap();
		assertEquals(100, photo.getWidth());
		assertEquals("照片说明", ((TextView) column.getChildAt(2)).getText().toString());
		assertEquals(PaperFixture.body(80), ((TextView) column.getChildAt(3)).getText().toString());

		ScrollView scroll = (ScrollView) article.findViewById(R.id.layout_sv);
		// Each page step is expected to keep 60 px of overlap: the scroll view's height minus 60.
		int step = scroll.getHeight() - 60;
		key(article, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(step, scroll.getScrollY());
		touch(scroll, 150, 100, 150, 300); // finger down the screen: on
		assertEquals(2 * step, scroll.getScrollY());
		// From 2 * step, a swipe up the screen goes back to step, and volume up then returns to 0.
		touch(scroll, 150, 300, 150, 100); // finger up the screen: back
		key(article, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(0, scroll.getScrollY());
		key(article, KeyEvent.KEYCODE_BACK);
		assertTrue(article.isFinishing());
	}
}
