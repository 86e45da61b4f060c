/*
 * Shows one page of a paper as an image and handles paging and article selection. The paper path
 * comes from the intent's data URI. initPaperData reads the page list from info.cfg, then the
 * chosen page's XML and image, and keeps the article rectangles. Messages on mHandler drive
 * everything: -1 and 1 move pageNum and reload through openPage, and 2 from a tap opens
 * ArticleActivity. initPaperData runs before setContentView and findViews, so the first page's
 * bitmap is ready when the view is bound.
 */
package com.lanvero.ereader.paper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lanvero.ereader.BaseActivity;
import com.lanvero.ereader.R;
import com.lanvero.ereader.ShelfActivity;
import com.lanvero.ereader.paper.model.Article;
import com.lanvero.ereader.paper.model.Page;
import com.lanvero.ereader.paper.model.PageInfo;
import com.lanvero.ereader.paper.parse.PaperUtils;

import java.util.ArrayList;
import java.util.List;

public class PaperActivity extends BaseActivity {

	private PageImageView pageImageView;

	private int width, height;

	private List<Rect> pageRects;
	private int pageNum = 0;


	private String fileName;
	private String paperPath;
	private LinearLayout llView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Uri uri = this.getIntent().getData();
		paperPath = uri.getPath();

		initPaperData(paperPath, 0);
		setContentView(R.layout.paper_view);

		findViews();
	}

	private List<Page> pageList;
	private PageInfo pageInfo;
	protected Bitmap pageImage;

	protected void initPaperData(String filePath, int pageNum) {
		pageList = PaperUtils.readPaper(filePath, "info.cfg");

		// With a null or empty page list nothing is loaded, and pageInfo, pageRects and pageImage
		// keep their earlier values, which are null on the first load.
		if (pageList != null && pageList.size() > 0) {
			pageInfo = PaperUtils.readPage(filePath, pageList.get(pageNum).getXml());

			pageRects = getPageRects(pageInfo);
			pageImage = PaperUtils.getPaperBitmap(filePath, pageList.get(pageNum).getImage().trim());
		} else {
			Exception ex = new Exception("not found paper data!");
			ex.printStackTrace();
			Log.e("error", "not found paper data!");
		}
	}

	protected void openPage(int num) {
		initPaperData(paperPath, num);
		pageImageView.setImageBitmap(pageImage);
		pageImageView.invalidate();
	}

	protected void openArticle(int pageNum, int articleNum) {

		Intent intent = new Intent(this, ArticleActivity.class);
		intent.putExtra("FilePath", paperPath);
		intent.putExtra("PageNum", pageNum);
		intent.putExtra("ArticleNum", articleNum);
		startActivity(intent);
	}

	public void findViews() {
		pageImageView = (PageImageView) findViewById(R.id.pageView);
		pageImageView.setImageBitmap(pageImage);
		pageImageView.setLongClickable(true);
	}

	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				// The bounds keep pageNum within 0..size-1, and at either end the same page is
				// simply reloaded. With 5 pages at pageNum 4, message 1 leaves it at 4 and reopens
				// page 4.
				if (pageNum > 0) {
					pageNum = pageNum + msg.what;
				}
				openPage(pageNum);
				break;
			case 1:
				if (pageNum < (pageList.size() - 1)) {
					pageNum = pageNum + msg.what;
				}
				openPage(pageNum);
				break;
			case 2:
				openArticle(pageNum, msg.arg1);
				break;
			default:
				break;
			}
			// Asks for a collection after every message, since paging replaces the previous page
			// bitmap.
			System.gc();
		}
	};

	/**
	 * Scales the rectangles from page coordinates to the given drawn size, x and y separately. A
	 * page width of 1000 drawn at 500 gives dx 0.5, so a left edge of 200 becomes 100.
	 */
	public List<RectF> getImgRectFs(float width, float height) {

		float dx = width / (float) pageInfo.getWidth();
		float dy = height / (float) pageInfo.getHeight();
		List<RectF> rectFs = new ArrayList<RectF>();
		for (int i = 0; i < pageRects.size(); i++) {
			RectF rect = new RectF(pageRects.get(i).left * dx, pageRects.get(i).top * dy, pageRects.get(i).right * dx, pageRects.get(i).bottom * dy);
			rectFs.add(rect);
		}

		return rectFs;
	}

	/**
	 * Each article's first and third points serve as opposite corners (left/top and right/bottom),
	 * so every article needs at least three points. List order matches the article list, so a hit
	 * index is the article number.
	 */
	public List<Rect> getPageRects(PageInfo pageInfo) {
		List<Rect> rects = new ArrayList<Rect>();

		List<Article> articleList = pageInfo.getArticleList();
		if (articleList != null) {
			for (int i = 0; i < articleList.size(); i++) {
				Rect rect = new Rect(articleList.get(i).getPointList().get(0).getX(), articleList.get(i).getPointList().get(0).getY(), articleList.get(i)
						.getPointList().get(2).getX(), articleList.get(i).getPointList().get(2).getY());
				rects.add(rect);
			}
		}
		return rects;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The volume keys page like swipes: up goes back, down goes forward.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			mHandler.sendEmptyMessage(-1);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			mHandler.sendEmptyMessage(1);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			startActivity(new Intent(this, ShelfActivity.class));
			finish();
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
}
