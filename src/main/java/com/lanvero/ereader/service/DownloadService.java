/*
 * Background service that queues book downloads: on each start it marks the app as downloading,
 * reads the books awaiting download from bookService, and submits one DownloadThread per book to
 * the bounded pool built in onCreate. Before a book is used, its target path is checked to stay
 * inside the ebook directory, and app.downHandler is told about each queued download, or that
 * there is none. onDestroy stops the pool from taking new work.
 */
package com.lanvero.ereader.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lanvero.ereader.EreaderApp;
import com.lanvero.ereader.download.DownloadThread;
import com.lanvero.ereader.download.Downloader;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.utils.Contants;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service {
	public ThreadPoolExecutor downloadPool;
	private String TAG;
	private EreaderApp app;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		app = (EreaderApp) getApplication();
		TAG = app.TAG;
		initDownloadPool();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		app.session.put("sys_state", Contants.SYS_STATE_DOWNLOAD);
		List<Book> downAllBooks = app.bookService.getDownBooks();
		if (null != downAllBooks && downAllBooks.size() > 0) {
			Log.d(TAG, "Need to download:" + downAllBooks.size());
			for (int i = 0; i < downAllBooks.size(); i++) {
				String bookPath = Contants.PATH + Contants.PATH_EBOOK
						+ downAllBooks.get(i).getSid() + ".xhe";
				// A sid holding path parts such as "../" would resolve outside the ebook
				// directory, so such books are skipped with an error log.
				if (!isInEbookDir(bookPath)) {
					Log.e(TAG, "Invalid book id:" + downAllBooks.get(i).getSid());
					continue;
				}
				Downloader downloader = new Downloader((String) app.session
						.get("user"), (String) app.session.get("deviceId"),
						"book", downAllBooks.get(i).getSid(),
						"http://www.ebookstore.example/deviceDownObject.action",
						bookPath);
				app.downHandler.sendEmptyMessage(Contants.DOWN_ADD); // before the download can count itself down
				downloadPool.execute(new DownloadThread(app, downloader));
			}
		} else {
			Log.d(TAG, "No need to download!");
			app.downHandler.sendEmptyMessage(0); // back to normal unless downloads are queued
		}
	}

	@Override
	public void onDestroy() {
		downloadPool.shutdown(); // queued downloads still run
	}

	private boolean isInEbookDir(String filePath) {
		try {
			String base = new File(Contants.PATH + Contants.PATH_EBOOK)
					.getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// The separator is appended so that a sibling directory sharing the prefix fails: with
			// base /sd/ebook, /sd/ebook2/x.xhe is rejected because it does not start with
			// /sd/ebook/.
			return target.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void initDownloadPool() {
		Log.d(TAG, "init download pool");
		// Three core threads and up to five in all; threads beyond three start only once the
		// 100-slot queue is full, and tasks arriving after that are silently dropped.
		downloadPool = new ThreadPoolExecutor(3, 5, 3, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(100),
				new ThreadPoolExecutor.DiscardPolicy());
	}
}
