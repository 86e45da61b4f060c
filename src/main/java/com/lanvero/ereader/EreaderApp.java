/*
 * Application object that builds the app's shared state at startup and drives the book sync and
 * download flow. init() clears WebView cookies, loads the bound user from preferences into the
 * session map, picks the storage root and creates its folders, and reconciles the book table with
 * the files on storage. The Handler fields pass control between steps: syncing reports each
 * finished object to syncHandler, which sends SYS_TASK_DOWN to handler once the list is done, and
 * handler then calls startDownload. Work runs on two bounded thread pools, while the session key
 * "sys_state" records whether the app is idle, syncing or downloading.
 */
package com.lanvero.ereader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.calladex.drm2Android;
import com.lanvero.ereader.db.service.BookService;
import com.lanvero.ereader.download.DownloadThread;
import com.lanvero.ereader.download.Downloader;
import com.lanvero.ereader.download.ObjectSynchro;
import com.lanvero.ereader.download.SynchroThread;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.FileUtils;
import com.lanvero.ereader.utils.SimpleCrypto;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EreaderApp extends Application {

	public final String TAG = "E-Reader";
	public BookService bookService = null; // global variant of db connection
	public Cookie cookie = null;
	public boolean isUpdate = false;
	/**
	 * Created in initData and filled there with the user, device id, versions and states; the
	 * sync, download and UI code all read these entries by string key.
	 */
	public HashMap<String, Object> session;
	private drm2Android drm = new drm2Android();
	public ThreadPoolExecutor downloadPool, syncPool;

	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}

	/**
	 * Removing "user" and clearing "bind_user" undoes what initData loads, so the next start will
	 * not begin a sync.
	 */
	protected void unBindDevices() {
		session.put("sys_state", Contants.SYS_STATE_NORMAL);
		SharedPreferences sp = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("bind_user", null);
		editor.commit();
		session.remove("user");
	}

	// Initialize Application
	public void init() {
		initSetup();
		initCookie();
		initData();
	}

	public void initCookie() {
		// Remove cookies
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Every start discards earlier WebView cookies; syncCookie sets the session cookie again
		// later.
		cookieManager.removeAllCookie();
	}

	// Do exit something
	void doExit() {
		// Stop Login Service
		Intent intent = new Intent();
		intent.setAction("com.lanvero.ereader.service.Login_SERVICE");
		stopService(intent);
		// Stop Scan book Service
		Intent intent_scanbook = new Intent();
		intent_scanbook.setAction("com.lanvero.ereader.service.SCANBOOK_SERVICE");
		stopService(intent_scanbook);
		// Stop thread pool
		downloadPool.shutdown();
		syncPool.shutdown();
	}

	// backup mrd.spk to sdcard
	public void backupSPK() {
		// The copy on external storage has a leading dot; initSPK looks for that name when
		// restoring.
		FileUtils.copyFile("/data/data/com.lanvero.ereader/mrd.spk", Contants.PATH
				+ Contants.PATH_EREADER + ".mrd.spk");
	}

	// Copy mrd.spk from sdcard to data of rom
	public void initSPK() {
		File root = Environment.getExternalStorageDirectory();
		if (root.exists()) {
			// get the root path of sdcard
			File app_sdcard = new File(Contants.PATH + Contants.PATH_EREADER);
			File app_rom = new File("/data/data/com.lanvero.ereader/");
			if (app_sdcard.exists() && app_rom.exists()) {
				// check rom system path exists file 'mrd.spk'
				File spk = new File("/data/data/com.lanvero.ereader/mrd.spk");
				// check sdcard system path exists file '.mrd.spk'
				File spk_bak = new File(Contants.PATH + Contants.PATH_EREADER
						+ ".mrd.spk");
				// A restore happens only when the internal copy is missing and a backup exists.
				// The backup is renamed, copied into internal data, then deleted, so it is used up
				// by the restore.
				if (!spk.exists() && spk_bak.exists()) {
					// rename '.mrd.spk' to 'mrd.spk'
					spk_bak.renameTo(new File(Contants.PATH
							+ Contants.PATH_EREADER + "mrd.spk"));
					// copy file 'mrd.spk' from sdcard path to rom data
					// directory
					FileUtils.copyFile(Contants.PATH + Contants.PATH_EREADER
							+ "mrd.spk", "/data/data/com.lanvero.ereader/mrd.spk");
					// delete new file
					FileUtils.deleteFile(Contants.PATH + Contants.PATH_EREADER
							+ "mrd.spk");
				}
			}
		} else {
			Log.e(TAG, "sdcard not support!");
		}
	}

	public void lowPower() {// manage low power of user

	}

	// On first start, mark setup as done
	private void initSetup() {
		// User shared preference to get setup variance
		SharedPreferences sp = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		String setup = sp.getString("setup", null);

		// Only the first start writes "1"; later starts find the key and change nothing.
		if (setup == null) {
			// Nothing,it's first time be started!
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("setup", "1");
			editor.commit();
		}
	}

	/**
	 * Counts finished sync objects. For example, with 3 entries in syncBooks, the third message
	 * makes syncNum 3 and starts the download step. If syncBooks is null, every message starts it.
	 */
	public Handler syncHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what > 0) {
				syncNum++;
				if (syncBooks != null && syncBooks.length() > 0
						&& syncBooks.length() <= syncNum) {
					handler.sendEmptyMessage(Contants.SYS_TASK_DOWN);
				} else if (syncBooks == null) {
					handler.sendEmptyMessage(Contants.SYS_TASK_DOWN);
				}
			}
		}
	};

	/**
	 * Tracks queued downloads: 1 adds one, -1 removes one and 0 only checks. At zero or below the
	 * counter is clamped to 0 and sys_state returns to 0 (normal).
	 */
	public Handler downHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Contants.DOWN_ADD:// add one download
				downNum++;
				break;
			case Contants.DOWN_REDUCE:// complete one time
				downNum--;
				break;
			}
			if (downNum <= 0) {
				Log.d(TAG, "all downloads complete!");
				session.put("sys_state", Contants.SYS_STATE_NORMAL);// all downloads
											// complete,app
											// back to
											// normal
											// state
				downNum = 0;
			}
		}
	};

	/**
	 * The order matters: PATH is set before folders are made and books are scanned, and both pools
	 * exist before a sync starts, because startSyncObject and startDownload submit work to them.
	 */
	private void initData() {
		// Get the connection
		bookService = new BookService(this);
		// get system params to session
		SharedPreferences sp = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		String email = sp.getString("bind_user", null);

		String syncTime = sp.getString("sync_time", null);

		session = new HashMap<String, Object>();
		session.put("user", email);
		session.put("agreement", "no");
		session.put("user_state", "normal");
		session.put("sys_state", Contants.SYS_STATE_NORMAL);
		session.put("deviceType", Build.MODEL);
		session.put("sync_time", syncTime);
		byte[] drm_deviceId = drm.GetBinedDeviceID(getLocalDeviceId());
		// The bound device id is turned into a String with the platform default charset;
		// backupAccount later uses it as the encryption password.
		session.put("deviceId", new String(drm_deviceId));
		session.put("drmver", new String(drm.DRM_GetClientAgentVersion()));
		// Set system version
		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			session.put("sysver", "E_ANDROID_" + info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Check if SD card mount or not
		File root;
		// When external storage is not mounted, the app falls back to the /flash root, and every
		// later path is built from Contants.PATH.
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			// Default sdcard
			root = Environment.getExternalStorageDirectory();
			Contants.PATH = "/sdcard";
			Log.e(TAG, "user " + Contants.PATH);
		} else {
			// Flash disk
			root = new File("/flash");
			Contants.PATH = "/flash";
			Log.e(TAG, "user " + Contants.PATH);
		}

		if (root.exists()) {
			// Create E-Reader Directory
			File folder = new File(Contants.PATH + Contants.PATH_EREADER);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			// Create Ebook Directory
			folder = new File(Contants.PATH + Contants.PATH_EBOOK);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			// Create EBook Img Directory
			folder = new File(Contants.PATH + Contants.PATH_EBOOK_IMG);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			// Create Paper Directory
			folder = new File(Contants.PATH + Contants.PATH_PAPER);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			// Create Temp Directory
			folder = new File(Contants.PATH + Contants.PATH_TEMP);
			if (!folder.exists()) {
				folder.mkdirs();
			}
		} else {
			Log.e(TAG, "sdcard/flash not support!");
		}

		// Sync book table with files on storage
		compareBook();
		// compareBook runs before this line, so stale book rows are already gone before any
		// download is queued.
		initDownloadPool();
		initSyncPool();

		// If user not empty then start sync service
		if (session.get("user") != null && !"".equals(session.get("user"))) {
			startSyncDevices();
		}
	}

	// backup user info to file
	public void backupAccount() {
		// Encrypts the user name with the device id as the password, so the backup can only be
		// read with the same device id.
		String AES = encrypt((String) session.get("deviceId"),
				(String) session.get("user"));
		FileUtils.writeAESFile(AES, Contants.PATH + Contants.USER_AES_BACKUP);
	}

	// clear user info backup file
	public void clearAccount() {
		FileUtils.deleteFile(Contants.PATH + Contants.USER_AES_BACKUP);
	}

	// AES encrypt user info
	public String encrypt(String masterPassword, String originalText) {
		// Any failure is logged and null is returned, so callers must handle a null result.
		String encryptingCode = null;
		try {
			encryptingCode = SimpleCrypto.encrypt(masterPassword, originalText);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "encrypt exception");
		}
		return encryptingCode;
	}

	// AES decrypt user info
	public String decrypt(String masterPassword, String encryptingCode) {
		String originalText = null;
		try {
			originalText = SimpleCrypto.decrypt(masterPassword, encryptingCode);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "decrypt exception");
		}
		return originalText;
	}

	// Sync cookie to webview
	public void syncCookie() {
		Log.i(TAG, "sync cookie!");
		Cookie sessionCookie = cookie;
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		if (sessionCookie != null) {
			cookieManager.setAcceptCookie(true);
			// Produces a header like "name=value; domain=d"; nothing happens when no cookie has
			// been stored.
			String cookieString = sessionCookie.getName() + "="
					+ sessionCookie.getValue() + "; domain="
					+ sessionCookie.getDomain();
			cookieManager.setCookie("http://www.store.example/", cookieString);
			CookieSyncManager.getInstance().sync();
		}
	}

	public int downNum = 0;

	/**
	 * sys_state is set to download before the list is fetched. If there are no books, it is set
	 * back to normal at once; otherwise downHandler resets it once downNum falls to zero.
	 */
	public void startDownload() {
		session.put("sys_state", Contants.SYS_STATE_DOWNLOAD);// app begin to download
									// objects,change state

		List<Book> downAllBooks = bookService.getDownBooks();// get all books
																// need to
																// download
		if (downAllBooks != null && downAllBooks.size() > 0) {
			Log.d(TAG, "Need to download:" + downAllBooks.size());
			for (int i = 0; i < downAllBooks.size(); i++) {

				// Each book is saved as PATH + PATH_EBOOK + sid + ".xhe"; scanBook ignores that
				// suffix, so downloaded files never count as external books.
				Downloader downloader = new Downloader(
						(String) session.get("user"),
						(String) session.get("deviceId"), "book",
						downAllBooks.get(i).getSid(), "http://www.store.example/deviceDownObject.action",
						Contants.PATH + Contants.PATH_EBOOK
								+ downAllBooks.get(i).getSid() + ".xhe");
				downHandler.sendEmptyMessage(Contants.DOWN_ADD);// add+, before the download can count itself down
				downloadPool.execute(new DownloadThread(this, downloader));
				Log.d(TAG, "add one download:" + downAllBooks.get(i).getSid());
			}
		} else {
			session.put("sys_state", Contants.SYS_STATE_NORMAL);// app back to
										// normal state
			Log.d(TAG, "No need to download!");
		}
	}

	/**
	 * Builds the same request as startDownload for a single sid; it does not change downNum or
	 * sys_state.
	 */
	public void addDownloadBook(String sid) {
		Downloader downloader = new Downloader((String) session.get("user"),
				(String) session.get("deviceId"), "book", sid,
				"http://www.store.example/deviceDownObject.action", Contants.PATH + Contants.PATH_EBOOK
						+ sid + ".xhe");
		downloadPool.execute(new DownloadThread(this, downloader));
	}

	// sync books only
	private SynchroThread syncThread;

	/**
	 * Captures user, deviceId and sync_time from the session now, so changes made after this call
	 * do not affect the running thread.
	 */
	public void startSyncDevices() {
		Log.d(TAG, "start syncThread");
		session.put("sys_state", Contants.SYS_STATE_SYNC);// app begin to sync
									// objects,change state
		syncThread = new SynchroThread(this, (String) session.get("user"),
				(String) session.get("deviceId"),
				(String) session.get("sync_time"), "book");
		syncThread.start();
	}

	/**
	 * The object list read by startSyncObject and syncHandler; syncNum counts the entries already
	 * handled.
	 */
	public JSONArray syncBooks;
	public int syncNum = 0;

	// Sync each listed object that is new or outdated, otherwise count it as done
	public void startSyncObject() {
		Log.d(TAG, "syncBooks:" + (syncBooks == null ? 0 : syncBooks.length()));
		String email = (String) session.get("user");
		String deviceId = (String) session.get("deviceId");
		// An empty or missing list skips syncing and goes straight to downloading.
		if (syncBooks != null && syncBooks.length() > 0) {
			for (int i = 0; i < syncBooks.length(); i++) {
				try {
					JSONObject jsonObj = (JSONObject) syncBooks.get(i);
					String sid = jsonObj.getString("id");
					String type = jsonObj.getString("type");
					String synTime = jsonObj.getString("times");
					// An unknown sid is fetched with a null update time, meaning in full. A known
					// one is fetched with its stored update time only if needSync says so;
					// otherwise it is counted as done right away.
					if (bookService.getBook(sid) == null) {
						syncPool.execute(new ObjectSynchro(this, email,
								deviceId, null, type, sid));
					} else {
						if (bookService.needSync(sid, synTime)) {// if
																	// isNeedSync
																	// book
							syncPool.execute(new ObjectSynchro(this, email,
									deviceId, bookService.getBook(sid)
											.getUpdateTime(), type, sid));
						} else {
							syncHandler.sendEmptyMessage(1);// add+
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					syncHandler.sendEmptyMessage(1);// add+, an entry that can't be read is done
				}
			}
		} else {// goto download books
			startDownload();
		}
	}

	public void fetch(String sid, String type) {
		syncPool.execute(new ObjectSynchro(this,
				(String) session.get("user"), (String) session.get("deviceId"),
				null, type, sid));
	}

	public void startDownloadService() {
		// Start download intent service
		Intent intent = new Intent();
		intent.setAction("com.lanvero.ereader.service.DOWNLOAD_SERVICE");
		startService(intent);
	}

	public void startLoginService() {
		// Start intent service
		if (!"login".equals((String) session.get("user_state"))) {
			Intent intent = new Intent();
			intent.setAction("com.lanvero.ereader.service.Login_SERVICE");
			startService(intent);
		}
	}

	public void startUpdateService() {
		// Start update service
		isUpdate = true;
		updateInfo();
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		// Created with no looper argument while the Application is built, so it runs on the main
		// thread; other threads post task codes here to run the app's steps in order.
		public void handleMessage(Message msg) {
			String sid;
			int pro;
			Float length;
			switch (msg.what) {
			case Contants.SYS_TASK_SYNCDEVICES:
				// Start sync service
				startSyncDevices();
				break;
			case Contants.SYS_TASK_SYNCOBJECT:
				startSyncObject();
				break;
			case Contants.SYS_TASK_DOWN:
				// Start download service
				startDownload();
				break;
			case Contants.SYS_TASK_EXIT:
				// Exit something
				doExit();
				break;
			case Contants.SYS_TASK_LOGIN:
				// Start login service
				startLoginService();
				break;
			case Contants.SYS_TASK_UPDATE:
				// Start update service
				startUpdateService();
				break;
			case Contants.SYS_TASK_DOWN_PRO:// download progress
				length = msg.getData().getFloat("length");
				sid = msg.getData().getString("sid");
				// Converts downloaded bytes to a whole percentage of the book's size. For example,
				// length 512 with size 2048 gives 51200 / 2048 = 25.
				pro = (int) (((float) length * 100)
						/ (float) bookService.getBook(sid).getSize()
								.intValue());
				bookService.modifyDownloadProgress(sid, pro);
				break;
			case Contants.SYS_TASK_UNBIND:
				unBindDevices();
				break;
			default:
				break;
			}
		}
	};

	// if begin update
	public void updateInfo() {
		if (isUpdate) {
			Log.e(TAG, "Your software need to upgrade!");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Warning");
			builder.setMessage("Your software need to upgrade!")
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			// The application has no window of its own: the notice goes above the screens.
			alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			alert.show();
		}
	}

	// alterable params
	public int readAnimFlag = 1;
	public String rootpath = "/sdcard";// root path

	void initDownloadPool() {
		Log.d(TAG, "init download pool");
		// Threads above the core size stop after 3 idle seconds (5 for the sync pool). When the
		// queue and all threads are full, CallerRunsPolicy runs the task on the submitting thread.
		downloadPool = new ThreadPoolExecutor(Contants.DOWN_CORE_POOLSIZE,
				Contants.DOWN_MAX_POOLSIZE, 3L,
				TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(Contants.DOWN_WORK_QUEUE),
				new ThreadPoolExecutor.CallerRunsPolicy());
	}

	void initSyncPool() {
		Log.d(TAG, "init sync pool");
		syncPool = new ThreadPoolExecutor(Contants.SYNC_CORE_POOLSIZE, Contants.SYNC_MAX_POOLSIZE, 5, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(Contants.SYNC_WORK_QUEUE),
				new ThreadPoolExecutor.CallerRunsPolicy());
	}

	public Drawable getSysStateDrawable() {
		Drawable drawable = null;
		// Unboxes the stored Integer; states 3 and 4, and any value without a case, return null.
		switch ((Integer) session.get("sys_state")) {
		case Contants.SYS_STATE_NORMAL:
			drawable = getResources().getDrawable(R.drawable.state_normal);
			break;
		case Contants.SYS_STATE_DOWNLOAD:
			drawable = getResources().getDrawable(R.drawable.state_down);
			break;
		case Contants.SYS_STATE_SYNC:
			drawable = getResources().getDrawable(R.drawable.state_sync);
			break;
		case 3:
			break;
		case 4:
			break;
		}
		return drawable;
	}

	/**
	 * Tries each source in turn: the Wi-Fi MAC unless it is null or the fixed value compared here,
	 * then the IMEI, then ANDROID_ID, skipping the special values in Contants, and finally a
	 * stored random id.
	 */
	private String getLocalDeviceId() {
		// Get Mac device id
		String deviceId = null;;
		WifiManager wifimanager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifimanager.getConnectionInfo();
		String mac = wifiinfo.getMacAddress();  
		System.out.println("macAddress="+mac);  
		if (mac != null && !"02:00:00:00:00:00".equals(mac)) {
			Log.e(TAG, "mac" + mac);
			// Separators are stripped, so "12:34:56:78:9A:BC" becomes "123456789ABC".
			deviceId = mac.replace(".", "").replace(":", "").replace("-", "").replace("_", "");
		} else {
			// Get imei device id
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			if (imei == null
					|| Contants.SPECIAL_IMEI.equals(imei) ) {
				// Get Android id
				String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				if (android_id == null || Contants.SPECIAL_ANDROID_ID.equals(android_id)) {
					SharedPreferences sp = getSharedPreferences(TAG,
							Context.MODE_PRIVATE);
					String uid = sp.getString("uid", null);
					// A random UUID without dashes, 32 hex characters, is saved under "uid" so the
					// same id comes back on later starts.
					if (uid == null) {
						SharedPreferences.Editor editor = sp.edit();
						uid = UUID.randomUUID().toString().replace("-", ""); 
						editor.putString("uid", uid);
						editor.commit();
					}
					Log.e(TAG, "uid:" + uid);
					deviceId = uid;
				} else {
					Log.e(TAG, "ANDROID_ID：" + android_id);
					deviceId = android_id;
				}
			} else {
				Log.e(TAG, "imei:" + imei);
				deviceId = imei;
			}
		}
		return deviceId;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Only requests a collection from the VM; it frees no app state.
		System.gc();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		System.gc();
	}

	private void addShortcut() {
	}

	// sync book table
	public void compareBook() {

		List<Book> scanBooks = scanBook();
		List<Book> dataBooks = bookService.getExternalBooks();

		// Removes rows for external books whose files are gone. scanBook has already added rows
		// for new files, so only missing files are left unmatched.
		if (dataBooks != null && scanBooks != null) {
			for (int i = 0; i < dataBooks.size(); i++) {
				// With no files the inner loop never runs, so this check is what deletes each row.
				if (scanBooks.isEmpty()) { // no book file is left
					bookService.delete(dataBooks.get(i).getId());
				}
				for (int j = 0; j < scanBooks.size(); j++) {
					if (dataBooks.get(i).getId().equals(scanBooks.get(j).getId())) {
						break;
					}
					if (j == scanBooks.size() - 1) {
						// need to delete the book
						bookService.delete(dataBooks.get(i).getId());
					}
				}
			}

		}

	}

	public List<Book> scanBook() {
		// Lists pdf, txt, zip and epub files in the ebook folder and returns their rows, creating
		// a row for any file not yet known.
		List<Book> eb_info = new ArrayList<Book>();
		// Scan ebook directory
		File folder = new File(Contants.PATH + Contants.PATH_EBOOK);
		if (folder.exists()) {
			File[] files = folder.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				// filter book by suffix name
				String docType = file.getName().substring(
						file.getName().lastIndexOf(".") + 1)
						.toLowerCase();
				// The type is the text after the last dot, lowercased; "Book.PDF" gives "pdf".
				if (file.isFile()
						&& !"xhe".equals(docType)
						&& ("pdf".equals(docType)
								|| "txt".equals(docType)
								|| "zip".equals(docType) || "epub"
									.equals(docType))) {
					String fileName = file.getName().substring(
							0,
							file.getName().lastIndexOf("."));
					// Files are matched to rows by name without suffix plus type.
					if (bookService.isExistBook(fileName, docType) != null) {
						eb_info.add(bookService.isExistBook(fileName, docType));
						continue;
					} else {
						Book book = new Book();
						book.setName(fileName);
						// The sid is "1000" followed by 0 to 999999, one no other book has. For
						// example, 42 gives "100042".
						String sid = Contants.EXTERNAL_BOOK_PREFIX + (new Random().nextInt(1000000));
						// Random ids are drawn again until none matches an existing book.
						while (bookService.getBook(sid) != null) {
							sid = Contants.EXTERNAL_BOOK_PREFIX + (new Random().nextInt(1000000));
						}
						book.setSid(sid);
						book.setType("book");
						// Zip files are stored as type "paper" with tablet id 1; the rest are
						// "book" with -1.
						if ("zip".equals(docType)) {
							book.setType("paper");
						}
						book.setAuthor(getString(R.string.default_author));
						book.setPublish(getString(R.string.default_publish));
						book.setDocType(docType);
						book.setTabletId(-1);
						
						// paper tablet_id -1 to 1
						if("zip".equals(docType)){
							book.setTabletId(1);
						}
						
						// Files already on storage count as fully downloaded.
						book.setDownloadProgress(100);
						book.setReadProgress(0);
						bookService.saveExternalBookInfo(book);
						eb_info.add(bookService.isExistBook(fileName, docType));
					}
				}
			}
		}
		return eb_info;
	}

}
