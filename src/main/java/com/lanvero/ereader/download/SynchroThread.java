/*
 * Runs one device sync request on its own thread. It builds a JSON body from the account, device,
 * last sync time, type and two session values, posts it, and turns the server's state/info reply
 * into log lines and handler messages. The context passed in must be the EreaderApp application
 * object, because the constructor casts it. On success, the book array and a reset counter are
 * stored on the app and the server time is saved to preferences before SYS_TASK_SYNCOBJECT is
 * sent, so whoever handles that message can read them. Failures are only logged and nothing is
 * returned.
 */
package com.lanvero.ereader.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanvero.ereader.EreaderApp;
import com.lanvero.ereader.db.service.BookService;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.HttpUtils;

import java.io.IOException;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchroThread extends Thread{
	/**
	 * Used both as the log tag and as the name of the preferences file where sync_time is stored.
	 */
	private String TAG = "E-Reader";
	
	private Context context;
	private String email;
	private String deviceId;
	private String synTime ;
	private String type;
	private BookService bookService = null;
	private EreaderApp app = null;
	
	public SynchroThread(Context  context, 
			String email, String deviceId, String synTime, String type) {
		super();
		this.email = email;
		this.deviceId = deviceId;
		this.synTime = synTime;
		this.type = type;	
		this.context = context;
		bookService = new BookService(context);
		// The cast throws ClassCastException if the context passed in is an activity or any other
		// context that is not the EreaderApp application object.
		app = (EreaderApp)context;
	}
	
	public void run() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("email", email);
			obj.put("deviceId", deviceId);
			// A null or empty last sync time is sent as an all-zero timestamp, so a first sync
			// with synTime "" sends "0000-00-00 00:00:00".
			obj.put("synTime", synTime==null||"".equals(synTime)?
					"0000-00-00 00:00:00":synTime);
			obj.put("type", type);
			obj.put("drmver", app.session.get("drmver"));
			obj.put("sysver", app.session.get("sysver"));
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG,"Exception :"+e.getMessage());
		}
		
		HttpParams httpParams = new BasicHttpParams();
		// Both the connect timeout and the socket read timeout are 30 seconds, given in
		// milliseconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
		HttpPost request = new HttpPost("https://sync.example/deviceSynchro.action");
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		
		try {
			StringEntity s = new StringEntity(obj.toString());
			s.setContentEncoding("UTF-8");
			s.setContentType("application/json");
			request.setEntity(s);
		    HttpResponse response = httpClient.execute(request);
		    // Only status 200 is parsed, and any other status is just logged.
		    if (response.getStatusLine().getStatusCode() == 200) {
		    	JSONObject jsonObj = null;
		    	try {
		    		// The body is decoded as UTF-8 and passed through HttpUtils.formater before
		    		// parsing. A reply without a state string makes getString throw, which the
		    		// JSONException catch below logs.
		    		String result = HttpUtils.formater(EntityUtils.toString(response.getEntity(),"UTF-8"));
		    		jsonObj = new JSONObject(result);
		    		// Because && short-circuits, info is read as a string only when state is
		    		// "error", so on success it can hold the array read below. Only codes 002, 003
		    		// and 200 notify the handler; 000, 100 and 001 are only logged.
		    		if ("error".equals(jsonObj.getString("state"))
		    				&& "000".equals(jsonObj.getString("info"))) {
		    			Log.e(TAG, "store webserver error!");
		    		}else if ("error".equals(jsonObj.getString("state"))
		    				&& "100".equals(jsonObj.getString("info"))) {
		    			Log.e(TAG, "send data not whole");
		    		} else if ("error".equals(jsonObj.getString("state"))
		    				&& "001".equals(jsonObj.getString("info"))) {
		    			Log.d(TAG, "Account illegal");
		    		} else if ("error".equals(jsonObj.getString("state"))
		    				&& "002".equals(jsonObj.getString("info"))) {
		    			Log.d(TAG, "Device is not binding");
		    			app.handler.sendEmptyMessage(Contants.SYS_TASK_UNBIND);
		    		} else if ("error".equals(jsonObj.getString("state"))
		    				&& "003".equals(jsonObj.getString("info"))) {
		    			Log.d(TAG, "Device Need not synchronous");
		    			app.handler.sendEmptyMessage(Contants.SYS_TASK_DOWN);
		    		} else if ("error".equals(jsonObj.getString("state"))
		    				&& "200".equals(jsonObj.getString("info"))) {
		    			Log.e(TAG, "Need to upgrade");
		    			app.handler.sendEmptyMessage(Contants.SYS_TASK_UPDATE);
		    		}else if ("success".equals(jsonObj.getString("state"))){
		    			Log.d(TAG, "sync devices start");
		    			String time = jsonObj.getString("time");//当前网站系统时间
		    			Log.d(TAG, "sync time:"+time);
		    			JSONArray jsonArray = jsonObj.getJSONArray("info");
		    			// The list and counter are set before the handler message at the end of
		    			// this branch, so the receiver sees the new list.
		    			app.syncBooks=jsonArray;
		    			app.syncNum = 0; // counts this list's objects only
		    			SharedPreferences prefs = context.getSharedPreferences(this.TAG, 0);
		    			SharedPreferences.Editor editor = prefs.edit();
		    			editor.putString("sync_time", time);
		    			// commit writes synchronously on this worker thread, so sync_time is
		    			// stored before the handler is notified.
		    			editor.commit();
		    			Log.d(TAG, "sync devices end");
		    			app.handler.sendEmptyMessage(Contants.SYS_TASK_SYNCOBJECT);
		    		}else{
		    			Log.e(TAG, "Json not support:"+jsonObj.toString());
		    		}	    		
		    	} catch (JSONException e) {
		    		e.printStackTrace();
					Log.e(TAG,"Exception :"+e.getMessage());
		    	}
				
		    } else {
		    	Log.d(TAG, "Remote host no response");
		    }	
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.e(TAG,"Exception :"+e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG,"Exception :"+e.getMessage());
		} finally {
			// Runs on every path, including exceptions and non-200 replies, so the connection
			// manager is always shut down.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
