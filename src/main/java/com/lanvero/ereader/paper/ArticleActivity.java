/*
 * Shows one article of a paper as a vertical list of views: the title, then each image followed by
 * its description, then the body text. onCreate reads the paper path, page index and article index
 * from the launching intent. findViews must run before initData, because initData adds its views
 * to layout_lv. Swipes, taps and the volume keys all become messages -1 or 1 on mHandler, which
 * scrolls back or forward by nearly one screen.
 */
package com.lanvero.ereader.paper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvero.ereader.R;
import com.lanvero.ereader.ShelfActivity;
import com.lanvero.ereader.paper.model.Article;
import com.lanvero.ereader.paper.model.Page;
import com.lanvero.ereader.paper.model.PageInfo;
import com.lanvero.ereader.paper.parse.PaperUtils;
import com.lanvero.ereader.utils.AnimationEffectUtils;

import java.util.List;

public class ArticleActivity extends Activity {
	private LinearLayout layout_lv;
	private ScrollView layout_sv;
	private PageInfo pageInfo;
	private List<Page> pageList;

	/**
	 * Touch-down position, compared on release against finger_offset pixels to tell a swipe from a
	 * tap.
	 */
	private float X = 0;
	private float Y = 0;
	private float finger_offset = 60;

	private int title_size = 24;
	private int content_size = 18;
	@SuppressWarnings("unused")
	private AnimationEffectUtils mAnimationEffect = new AnimationEffectUtils();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.article_view);

		// These indexes pick the page entry read from info.cfg and the article on that page;
		// List.get throws if either is out of range.
		int articleNum = this.getIntent().getExtras().getInt("ArticleNum");
		int pageNum = this.getIntent().getExtras().getInt("PageNum");

		String filePath = this.getIntent().getExtras().getString("FilePath");

		findViews();
		initData(pageNum, articleNum, filePath);
	}

	protected void openArticle(int articleNum) {

	}

	public void findViews() {
		layout_lv = (LinearLayout) findViewById(R.id.layout_lv);
		layout_sv = (ScrollView) findViewById(R.id.layout_sv);
		layout_sv.setSmoothScrollingEnabled(true);
		layout_sv.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x = event.getX();
				float y = event.getY();
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN: {
					X = x;
					Y = y;
					break;
				}

				case MotionEvent.ACTION_UP:
					// A rightward or upward move of more than finger_offset scrolls back (-1), and
					// the opposite moves scroll forward (1). For example, down at x=100 and up at
					// x=200 gives 100 > 60, so -1.
					if ((x - X > finger_offset) || (Y - y > finger_offset)) {
						mHandler.sendEmptyMessage(-1);
					} else if ((X - x > finger_offset)
							|| (y - Y > finger_offset)) {
						mHandler.sendEmptyMessage(1);
					} else {
						// A move within finger_offset counts as a tap: the right half of the view
						// goes forward, the left half back.
						if (x > layout_sv.getWidth() / 2.0F) {
							mHandler.sendEmptyMessage(1);
						} else {
							mHandler.sendEmptyMessage(-1);
						}

					}
					break;
				}
				// Returning true consumes every event, so the ScrollView's own drag scrolling does
				// not run.
				return true;
			}
		});
	}

	public void initData(int pageNum, int articleNum, String filePath) {
		pageList = PaperUtils.readPaper(filePath, "info.cfg");
		// The page entry names the page XML, whose article list holds the title, images and
		// content shown below.
		String pageName = pageList.get(pageNum).getXml();
		pageInfo = PaperUtils.readPage(filePath, pageName);
		Article article = pageInfo.getArticleList().get(articleNum);

		TextView title_tv = new TextView(ArticleActivity.this);
		title_tv.setTextColor(Color.BLACK);
		title_tv.setTextSize(title_size);
		title_tv.setPadding(10, 10, 10, 10);
		title_tv.setGravity(Gravity.CENTER);
		title_tv.setText(article.getTitle());
		layout_lv.addView(title_tv);

		// Each image is decoded from the paper file. If decoding yields null, an empty ImageView
		// is still added, so the description keeps its place.
		for (int i = 0; i < article.getImageList().size(); i++) {
			ImageView iv = new ImageView(ArticleActivity.this);

			String imgName = article.getImageList().get(i).getName();
			Bitmap image = PaperUtils.getPaperBitmap(filePath, imgName);
			if (image != null) {
				iv.setImageBitmap(image);
			}
			layout_lv.addView(iv);

			TextView tv = new TextView(ArticleActivity.this);
			tv.setTextColor(Color.BLACK);
			tv.setText(article.getImageList().get(i).getDescription()
					.toString());
			layout_lv.addView(tv);
		}

		TextView content_tv = new TextView(ArticleActivity.this);
		content_tv.setTextSize(content_size);
		content_tv.setTextColor(Color.BLACK);
		content_tv.setText(article.getContent().toString());
		layout_lv.addView(content_tv);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Scrolls by the view height minus 60 times the direction, so consecutive screens
			// overlap by 60 pixels; with a height of 800 at scrollY 0, message 1 goes to 740.
			case -1:
				layout_sv.scrollTo(
						0,
						layout_sv.getScrollY() + (layout_sv.getHeight() - 60)
								* msg.what);
				break;
			case 1:
				layout_sv.scrollTo(
						0,
						layout_sv.getScrollY() + (layout_sv.getHeight() - 60)
								* msg.what);

				break;
			default:
				break;
			}

		}
	};

	/**
	 * Back closes the activity, Home opens the shelf and finishes, menu and search are swallowed,
	 * and volume up or down scrolls back or forward.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			startActivity(new Intent(this, ShelfActivity.class));
			finish();
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			mHandler.sendEmptyMessage(-1);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			mHandler.sendEmptyMessage(1);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
}
