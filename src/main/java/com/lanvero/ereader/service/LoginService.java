/*
 * Logs the device in to the store server in the background: each start command spawns a
 * LoginThread that posts the session's user, device id and version values as JSON, then reads the
 * state and info codes in the reply. A successful login records the user in app.session, keeps the
 * last returned cookie in the static cookie field and in app.cookie, and asks app.handler to sync
 * devices; an upgrade code asks it to update instead. Repeated starts run separate threads that
 * write the same session and cookie.
 */
package com.lanvero.ereader.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lanvero.ereader.EreaderApp;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.HttpUtils;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginService extends Service {
	private String TAG;
	private EreaderApp app;

	/**
	 * Shared across instances and written from the worker thread; it holds the last cookie of the
	 * most recent successful login and stays null until then.
	 */
	public static Cookie cookie = null;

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
		LoginThread loginThread = new LoginThread((String) app.session
				.get("user"), "", (String) app.session.get("deviceId"));
		loginThread.start();
	}

	@Override
	public void onDestroy() {

	}

	class LoginThread extends Thread {
		private String email;
		private String password;
		private String deviceId;

		LoginThread(String email, String password, String deviceId) {
			this.email = email;
			this.password = password;
			this.deviceId = deviceId;
		}

		public void run() {
			JSONObject obj = new JSONObject();
			try {
				obj.put("email", email);
				obj.put("password", password);
				obj.put("deviceId", deviceId);
				obj.put("drmver", app.session.get("drmver"));
				obj.put("sysver", app.session.get("sysver"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpParams httpParameters = new BasicHttpParams();
			// Both connecting and waiting for data give up after 30 seconds, and the resulting
			// exception ends in the outer catch.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			HttpPost httpPost = new HttpPost("https://www.ebookstore.example/deviceLand.action");
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters); // this thread's own
			try {
				StringEntity s = new StringEntity(obj.toString());
				s.setContentEncoding("UTF-8");
				s.setContentType("application/json");
				httpPost.setEntity(s);
				HttpResponse response = httpClient.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// The body is parsed only when HttpUtils.jsonOrstream classes the reply as
					// "json"; any other result ends the attempt with nothing logged.
					String resultType = HttpUtils.jsonOrstream(response);
					if ("json".equals(resultType)) {
						try {
							String result = HttpUtils.formater(EntityUtils
									.toString(response.getEntity(), "UTF-8"));
							JSONObject jsonObj = new JSONObject(result);
							// Replies are matched on state and info together, so each pair routes
							// to one branch: for example, success with 003 is a login, while error
							// with 001 means bad credentials.
							if ("error".equals(jsonObj.getString("state"))
									&& "000"
											.equals(jsonObj.getString("info"))) {
								Log.e(TAG, "store webserver error!");
							} else if ("error".equals(jsonObj
									.getString("state"))
									&& "100".equals(jsonObj.getString("info"))) {
								Log.e(TAG, " send data not whole");
							} else if ("error".equals(jsonObj
									.getString("state"))
									&& "001".equals(jsonObj.getString("info"))) {
								Log.d(TAG,
										"LoginService:Email or password error");
							} else if ("success".equals(jsonObj
									.getString("state"))
									&& "002"
											.equals(jsonObj.getString("info"))) {
								Log.d(TAG,
										"LoginService:Deviceid has not been binding");
							} else if ("error".equals(jsonObj
									.getString("state"))
									&& "200".equals(jsonObj.getString("info"))) {
								Log.e(TAG, "Need to upgrade");
								// The update request goes to app.handler, and the session is left
								// unchanged.
								app.handler.sendEmptyMessage(Contants.SYS_TASK_UPDATE);
							} else if ("success".equals(jsonObj
									.getString("state"))
									&& "003"
											.equals(jsonObj.getString("info"))) {
								app.session.put("user", email);
								app.session.put("user_state", "login");
								Log.d(TAG, "LoginService:Success");
								// prepare cookie
								List<Cookie> cookies = httpClient
										.getCookieStore().getCookies();
								// Each pass overwrites cookie, so only the last cookie in the
								// store is kept; an empty store leaves both fields as they were.
								if (!cookies.isEmpty()) {
									for (int i = 0; i < cookies.size(); i++) {
										cookie = cookies.get(i);
									}
									app.cookie = cookie;
								}

								if (response.getEntity() != null) {
									response.getEntity().consumeContent();
								}
								// The device sync is requested only after a successful login.
								app.handler.sendEmptyMessage(Contants.SYS_TASK_SYNCDEVICES);
							} else {
								Log.e(TAG, "Json not support:" + jsonObj.toString());
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e(TAG, "Exception:" + e.getMessage());
						}
					}
				} else {
					Log.e(TAG, "Remote host no response");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Exception :" + e.getMessage());
			} finally {
				// Runs on every path, exceptions included, and releases this client's connections.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
}
