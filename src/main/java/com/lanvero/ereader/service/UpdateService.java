/*
 * On each start the service first shows a system-level upgrade alert when the application's
 * isUpdate flag is set, then reads its own version code and name and hands them to a background
 * thread. That thread posts them as JSON to the store server. A JSON reply is matched against
 * state and info codes and only logged. Any other reply is streamed to a file in the temporary
 * folder, which goes to the package installer only when upateDialog returns true.
 */
package com.lanvero.ereader.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import com.lanvero.ereader.EreaderApp;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service {
	private String TAG;
	private EreaderApp app;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service runs only through start requests.
		return null;
	}

	@Override
	// called once when the service is first created
	public void onCreate() {
		// The cast needs the manifest's application class to be EreaderApp, or onCreate throws
		// ClassCastException.
		app = (EreaderApp) getApplication();
		TAG= "E-Reader";
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The alert runs on the main thread before the check starts, so it reflects the flag's
		// current value, not this check's result.
		updateInfo();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Every onStart call starts a new thread, so repeated starts run checks side by side.
			new UpdateThread(info.versionCode, info.versionName).start();
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void updateInfo() {
		if (app.isUpdate) {
			Log.e(TAG, "Your software need to upgrade!");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Warning");
			builder.setMessage("Your software need to upgrade!")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Both buttons only close the dialog; neither starts a
									// download or install.
									dialog.cancel();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			// A service has no window of its own: the notice goes above the screens.
			alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			alert.show();
		}
	}
	
	public boolean upateDialog() {
		return false;
	}
	
	public void updateApk(String filepath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);   
		intent.setDataAndType(Uri.fromFile(new File(filepath)),    
                     "application/vnd.android.package-archive");   
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // started from a service
		startActivity(intent);  
	}

	/**
	 * Being an inner class, the thread reaches the service's TAG, upateDialog and updateApk.
	 */
	class UpdateThread extends Thread {
		private int versionCode;
		private String versionName;

		UpdateThread(int versionCode, String versionName) {
			this.versionCode = versionCode;
			this.versionName = versionName;
		}

		public void run() {

			// With versionCode 12 and versionName "1.2" the body is
			// {"versionCode":12,"versionName":"1.2"}; if a put fails, the request still goes out
			// with fewer fields.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("versionCode", versionCode);
				jsonObject.put("versionName", versionName);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			HttpParams httpParams = new BasicHttpParams();
			// 设置连接超时
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			// 设置请求超时
			HttpConnectionParams.setSoTimeout(httpParams, 30000);
			HttpPost request = new HttpPost("http://www.ebookstore.example/deviceUpdate.action");
			// 获取HttpClient对象
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			try {
				StringEntity s = new StringEntity(jsonObject.toString());
				s.setContentEncoding("UTF-8");
				s.setContentType("application/json");// 发送json数据需要设置contentType
				request.setEntity(s);
				HttpResponse httpResponse = httpClient.execute(request);

				if (httpResponse.getStatusLine().getStatusCode() == 200) {

					if ("json".equals(HttpUtils.jsonOrstream(httpResponse))) { // a status, else the APK

						// get string from webserver
						try {
							// getString throws JSONException when state or info is missing; the
							// catch below logs it.
							JSONObject json = new JSONObject(HttpUtils
									.formater(EntityUtils.toString(httpResponse
											.getEntity(), "UTF-8")));
							if ("error".equals(json.getString("state"))
									&& "000".equals(json
											.getString("info"))) {
								Log.e(TAG, "store webserver error!");
							} else if ("error".equals(json
									.getString("state"))
									&& "100".equals(json
											.getString("info"))) {
								Log.e(TAG, " send data not whole");
							} else if ("error".equals(json
									.getString("state"))
									&& "001".equals(json
											.getString("info"))) {
								Log.d(TAG, "not update");
							} else {
								// Any other reply, including a state other than "error", is logged
								// as unsupported.
								Log
										.e(TAG, "Json not support:"
												+ json.toString());
							}
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage());
						}

					}else {

						//download a file from webserver
						int count = 0;
						byte[] b = new byte[4096];
	
						String filename = HttpUtils
								.getFileName(httpResponse);
						if (filename != null) {
							// getName keeps only the last path part, so a server name like
							// "../x/app.apk" becomes "app.apk" and stays in the temporary folder.
							filename = new File(filename).getName();
						}
						if(filename == null || "".equals(filename)
								|| ".".equals(filename) || "..".equals(filename)) {
							filename = "E_Reader_update.apk"; 
						}
						
						// The target path is plain concatenation of the two constants and the
						// name, with no separator added.
						RandomAccessFile saveFile = new RandomAccessFile(Contants.PATH+Contants.PATH_TEMP+filename, "rw");
						InputStream is = null;
						try {
							saveFile.setLength(0); // an older file of this name is overwritten whole
							is = httpResponse.getEntity().getContent();
							// read returns -1 at end of stream, and the loop also stops on a
							// zero-byte read.
							while ((count = is.read(b, 0, 4096)) > 0) {
								saveFile.write(b, 0, count);
							}
						} finally {
							// Both streams are closed even when reading or writing throws, and the
							// exception then reaches the outer IOException handler.
							if (is != null) {
								is.close();
							}
							saveFile.close();
						}
						if (upateDialog()) {
							updateApk(Contants.PATH+Contants.PATH_TEMP+filename);
						}
					}

				} else {
					Log.d(TAG, "Remote host no response");
				}
			} catch (ClientProtocolException e) {
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			} finally {
				// Shutting down the connection manager here releases connections on every path,
				// including errors.
				httpClient.getConnectionManager().shutdown();
			}
		}

	}
}
