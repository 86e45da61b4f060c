/*
 * On each start, marks the app as syncing and launches a SynchroThread with the session's user,
 * device id, last sync time and the type "book". A new thread is created per start; the field
 * keeps only the latest one, and earlier threads keep running.
 */
package com.lanvero.ereader.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lanvero.ereader.EreaderApp;
import com.lanvero.ereader.download.SynchroThread;
import com.lanvero.ereader.utils.Contants;

public class SyncDevicesServices extends Service {
	private SynchroThread syncThread;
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
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "start sync device service");
		app.session.put("sys_state", Contants.SYS_STATE_SYNC);
		syncThread = new SynchroThread(app, (String) app.session.get("user"),
				(String) app.session.get("deviceId"), (String) app.session
						.get("sync_time"), "book");
		syncThread.start();
	}

}
