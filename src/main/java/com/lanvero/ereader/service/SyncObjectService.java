/*
 * Synchronises each entry of app.syncBooks on a bounded pool: entries missing locally are fetched
 * with no update time, stale ones with the stored update time, and current ones only notify
 * app.syncHandler. The pool is created in onCreate with the same settings as the download pool:
 * three core threads, five at most, 100 queued tasks, and extra tasks dropped silently.
 */
package com.lanvero.ereader.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lanvero.ereader.EreaderApp;
import com.lanvero.ereader.download.ObjectSynchro;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncObjectService extends Service {
	public ThreadPoolExecutor syncPool = null;
	private EreaderApp app;
	private String TAG;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		app = (EreaderApp) getApplication();
		TAG = app.TAG;
		initSyncPool();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "syncBooks:" + (null != app.syncBooks ? app.syncBooks.length() : 0));
		JSONObject jsonObj;
		String sid;
		String type;
		String synTime;
		String email = (String) app.session.get("user");
		String deviceId = (String) app.session.get("deviceId");
		if ((null != (app.syncBooks)) && (app.syncBooks.length() > 0)) {
			for (int i = 0; i < app.syncBooks.length(); i++) {
				try {
					jsonObj = (JSONObject) app.syncBooks.get(i);
					sid = jsonObj.getString("id");
					type = jsonObj.getString("type");
					synTime = jsonObj.getString("times");
					// A null from getBook means the book is unknown locally, so ObjectSynchro gets
					// null in place of a previous update time.
					if (null == (app.bookService.getBook(sid))) {
						syncPool.execute(new ObjectSynchro(app, email, deviceId, null, type, sid));
					} else if (app.bookService.needSync(sid, synTime)) {
						syncPool.execute(new ObjectSynchro(app, email, deviceId, app.bookService.getBook(sid).getUpdateTime(), type, sid));
					} else {
						app.syncHandler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.d(TAG, "Need not syncBooks");
		}
	}

	private void initSyncPool() {
		Log.d(TAG, "init sync pool");
		syncPool = new ThreadPoolExecutor(3, 5, 3, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100), 
				new ThreadPoolExecutor.DiscardPolicy());
	}
}
