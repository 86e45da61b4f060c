/*
 * Hosts the online store in a WebView and sends purchase-related links to native screens. onCreate
 * sets up the toolbar through initButton, warns when no network is active, configures the WebView
 * and loads lastUrl with the device model and screen size appended. onResume refreshes the session
 * cookie and reloads lastUrl. StoreWebViewClient catches three kinds of link. An order link is
 * checked against the local book table through exist and is then either refused with a toast or
 * handed to the confirm or settings screen; the two purchase-result links pass the book number to
 * app.fetch and switch to ShelfActivity. lastUrl is the state these paths share: it is replaced
 * when an order link is handed off, so the store reopens on that page.
 */
package com.lanvero.ereader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvero.ereader.db.service.BookService;
import com.lanvero.ereader.user.ConfirmActivity;
import com.lanvero.ereader.user.SettingActivity;
import com.lanvero.ereader.utils.Contants;

public class StoreActivity extends BaseActivity {
	private ImageButton listBtn;
	private ImageButton shelfBtn;
	private ImageButton storeBtn;
	private ImageButton optionsBtn;
	private ImageView stateImg;
	private ImageView logoImg;
	private WebView webView;
	private BookService bookService = null;
	/**
	 * Page the WebView shows: onCreate appends the device query string once, and
	 * shouldOverrideUrlLoading replaces it with an order link before leaving, so onResume returns
	 * to that page.
	 */
	private String lastUrl = "http://store.example/pad/index.jsp";

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			int type = msg.what;

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.store_view);

		bookService = new BookService(this);
		initButton();

		// Only shows a dialog; the setup and page load below go on whether or not a network is
		// available.
		checkNetwork();
		// 获得WebView
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new StoreWebViewClient());
		webView.requestFocus(View.FOCUS_DOWN);
		// 获得WebSettings
		webView.getSettings().setAllowFileAccess(true); // 开启访问本地文件
		webView.getSettings().setJavaScriptEnabled(true);

		/* 页面可以放大与缩小 */
		webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().supportZoom();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenDensity = dm.densityDpi;
			webView.getSettings().setDefaultZoom(
					WebSettings.ZoomDensity.FAR);

		webView.getSettings().setUserAgentString("xhAndroid");// 设置UserAgent属性
		// Serves a cached copy whenever one exists, even an expired one, and goes to the network
		// only when there is no copy.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// When the session has no user name, the cookies are reset through app before the first
		// load.
		final String user = (String) app.session.get("user");
		if (user == null || "".equals(user)) {
			app.initCookie();
		}
		// Adds model and screen size as parameters. For example, model "Pad One" on an 800x1280
		// screen gives "?a=Pad One&b=800_1280", which the next line turns into
		// "?a=PadOne&b=800_1280" so the URL has no spaces.
		lastUrl = lastUrl + "?a=" + android.os.Build.MODEL + "&b="
				+ dm.widthPixels + "_" + dm.heightPixels;
		lastUrl = lastUrl.replaceAll(" ", "");// 去掉所有空格

		webView.loadUrl(lastUrl);
		Log.d(TAG, lastUrl);
	}

	/** 检测网络，不可用时提示打开网络设置 */
	private void checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager) StoreActivity.this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so both a null result and
		// an unavailable network raise the prompt.
		if (netinfo == null || !netinfo.isAvailable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.checknetwork_title));
			// setCancelable(false) stops the back key from dismissing the dialog, so the user must
			// pick either wireless settings or cancel.
			builder.setMessage(getString(R.string.checknetwork_message))
					.setCancelable(false)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									startActivityForResult(new Intent(
											Settings.ACTION_WIRELESS_SETTINGS),
											0);
								}
							})
					.setNegativeButton(R.string.cancle,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Adapts the shared toolbar for the store: the list, shelf, state and logo views are hidden,
	 * and the store button gets the shelf image and leads back to the shelf.
	 */
	protected void initButton() {
		storeBtn = (ImageButton) findViewById(R.id.btn_store);
		optionsBtn = (ImageButton) findViewById(R.id.btn_options);
		stateImg = (ImageView) findViewById(R.id.img_state);
		logoImg = (ImageView) findViewById(R.id.img_logo);
		shelfBtn = (ImageButton) findViewById(R.id.btn_shelf);
		listBtn = (ImageButton) findViewById(R.id.btn_booklist);

		listBtn.setVisibility(View.INVISIBLE);
		shelfBtn.setVisibility(View.INVISIBLE);
		stateImg.setVisibility(View.INVISIBLE);
		logoImg.setVisibility(View.INVISIBLE);

		storeBtn.setBackgroundResource(R.drawable.a_lshelf_btn);
		storeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(StoreActivity.this, ShelfActivity.class));
				// Finishing means the store is not kept under the shelf in the back stack.
				StoreActivity.this.finish();
			}
		});

		optionsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(StoreActivity.this,
						SettingActivity.class);
				final String user = (String) app.session.get("user");

				// A logged-in user gets the settings screen in unbind mode, and anyone else gets
				// it in bind mode.
				if (user != null && !"".equals(user)) {
					intent.setFlags(Contants.SETTING_FLAG_UNBIND);
				} else {
					intent.setFlags(Contants.SETTING_FLAG_BIND);
				}

				StoreActivity.this.startActivity(intent);

			}
		});

	}

	/**
	 * True when the local book table already holds a row for this sid; shouldOverrideUrlLoading
	 * uses it to stop a second purchase.
	 */
	private boolean exist(String sid) {

		return bookService.getBook(sid) != null;
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
		webView.clearCache(true);
		webView.clearHistory();
	}

	@Override
	protected void onResume() {
		super.onResume();
		stateImg.setImageDrawable(app.getSysStateDrawable());
		Log.e(TAG, "onResume");

		final String user = (String) app.session.get("user");

		// Session cookies are reset for an anonymous user and synced only when user_state is
		// "login".
		if (user == null || "".equals(user)) {
			app.initCookie();
		} else if (user != null && !"".equals(user)) {

			// 在onResume中同步cookie
			String state = (String) app.session.get("user_state");
			if ("login".equals(state))
				app.syncCookie();
		}

		// Runs after onCreate and on every return, so a page saved in lastUrl shows again after
		// the confirm or settings screen.
		webView.loadUrl(lastUrl);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first. Only with no history does it finish the activity,
		// and that case still falls through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();

		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key always opens settings in bind mode, unlike the options button, which
			// checks the login.
			Intent intent = new Intent(this, SettingActivity.class);
			intent.setFlags(Contants.SETTING_FLAG_BIND);
			this.startActivity(intent);
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Search is consumed and does nothing.
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/** WebViewClient主要帮助WebView处理各种通知、请求事件 shouldOverrideUrlLoading：对url解析再加载 */

	class StoreWebViewClient extends WebViewClient {

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// 重置useragent，附带webView的宽高
	        webView.getSettings().setUserAgentString("xhAndroid"+webView.getWidth()+","+webView.getHeight());

		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean override = false;
			Log.d(TAG, url);
			if (url != null && url.contains("createListBook.action")) {

				// 取"="之后的13位书籍编号
				int i = url.indexOf("=") + 1;
				String sid = url
						.substring(i, i + 13).trim();
				// A book already stored locally only produces a toast. Otherwise a logged-in user
				// goes to ConfirmActivity and anyone else to SettingActivity.
				if (exist(sid)) {
					Toast.makeText(StoreActivity.this, "您已购买过这本书!",
							Toast.LENGTH_LONG).show();

				} else {

					Intent intent = null;
					final String user = (String) app.session.get("user");
					if (user != null && !"".equals(user)) {
						intent = new Intent(StoreActivity.this,
								ConfirmActivity.class);
					} else {
						intent = new Intent(StoreActivity.this,
								SettingActivity.class);
					}
					startActivity(intent);
					// Stored so that onResume reloads this order link when the user comes back.
					lastUrl = url;
				}
				// Returning true stops the WebView from loading the order link itself, in both
				// branches.
				override = true;

			} else if (url != null && url.contains("successBuy.jsp")) {
				int i = url.indexOf("=") + 1;
				String sid = url
						.substring(i, i + 13).trim();
				// Passes the bought book's number to app.fetch with kind "book", then leaves the
				// store for the shelf.
				app.fetch(sid, "book");
				Intent intent = new Intent(StoreActivity.this,
						ShelfActivity.class);
				startActivity(intent);
				finish();
				override = super.shouldOverrideUrlLoading(view, url);

			} else if (url != null && url.contains("paperBuy.jsp")) {
				int i = url.indexOf("=") + 1;
				String sid = url
						.substring(i, i + 13).trim();
				// Same steps as the purchase-result link above, but with kind "paper".
				app.fetch(sid, "paper");
				Intent intent = new Intent(StoreActivity.this,
						ShelfActivity.class);
				startActivity(intent);
				finish();
				override = super.shouldOverrideUrlLoading(view, url);

			} else {
				// Any other link gets the default WebViewClient result, so the WebView loads it.
				override = super.shouldOverrideUrlLoading(view, url);
			}
			return override;
		}

		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {

			super.onFormResubmission(view, dontResend, resend);
		}

		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {

			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}

	}
}
