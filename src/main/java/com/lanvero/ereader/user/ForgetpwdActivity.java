/*
 * Takes an email address, checks its format, and posts it to the password-recovery endpoint on a
 * worker thread. The server's answer is shown in tv_message through handler messages. The same
 * 11/22 pair shows the progress dialog before the request and dismisses it in the thread's finally
 * block. The back_flag passed by the launching screen decides whether the on-screen back button
 * reopens ConfirmActivity or SettingActivity.
 */
package com.lanvero.ereader.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvero.ereader.BaseActivity;
import com.lanvero.ereader.R;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.HttpUtils;
import com.lanvero.ereader.utils.StringUtils;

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
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetpwdActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton btn_back;
	private Button btn_send;
	private EditText et_email;
	private TextView tv_message;
	private JSONObject obj;
	private ProgressDialog proDialog = null;
	/**
	 * Stays 0 unless the launching intent supplies "back_flag"; only BACK_FLAG_CONFIRM sends the
	 * back button to ConfirmActivity.
	 */
	private int back_flag = 0;
	/**
	 * Created with the activity, so its messages run on that thread and can update views that the
	 * worker thread cannot touch.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Contants.REQUEST_FAIL: //请求失败
				tv_message.setText(R.string.request_failure);
				break;
			case Contants.SERVER_ERROR: //服务器错误
				tv_message.setText(R.string.server_error);
				break;
			case Contants.DATA_ERROR: //数据不完整
				tv_message.setText(R.string.data_error);
				break;
			case Contants.GETPWD_ERROR: //邮箱未注册
				tv_message.setText(R.string.getbackpwd_failure);
				break;
			case Contants.GETPWD_SUCCESS: //下发邮箱成功
				tv_message.setText(R.string.getbackpwd_success);
				break;
			// Shows an indeterminate dialog while the request runs; send() always follows with 22
			// from its finally block.
			case 11:
				proDialog = ProgressDialog.show(ForgetpwdActivity.this, null,"正在注册请稍候......",true);
				break;
			case 22:
				proDialog.dismiss();
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgetpwd);
		Intent intent = getIntent();
		if(intent != null)
			back_flag = intent.getExtras().getInt("back_flag");
		Log.i(TAG, "back flag:"+back_flag);
		findViews();
		setListeners();
	}

	private void setListeners() {
		btn_send.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}

	private void findViews() {
		tv_message = (TextView)findViewById(R.id.tv_message);
		et_email = (EditText)findViewById(R.id.et_email);
		btn_send = (Button)findViewById(R.id.btn_send);
		btn_back = (ImageButton)findViewById(R.id.btn_back);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back: 
			Intent intent;
			// Any other value, 0 included, opens SettingActivity. The hardware back key only
			// finishes and opens neither screen.
			if(back_flag == Contants.BACK_FLAG_CONFIRM){
				intent = new Intent(this,ConfirmActivity.class);
				startActivity(intent);
			}else{
				intent = new Intent(this,SettingActivity.class);
				startActivity(intent);
			}
			finish();
			break;
		case R.id.btn_send:
			String email = et_email.getText().toString();
			// An invalid address shows a message and stops before the dialog or any request.
			if(!StringUtils.checkEmail(email)){
				tv_message.setText(R.string.format_email);
				break;
			}
			handler.sendEmptyMessage(11);
			send(email);
			break;
		default:
			break;
		}
	}

	private void send(final String email) {
		// Rebuilt for each send and then read by the worker thread to form the request body.
		obj = new JSONObject();
	    try {
			obj.put("email", email);
	   } catch (JSONException e) {
			e.printStackTrace();
	        Log.e(TAG,"Exception :"+e.getMessage());
		}
	    
	    new Thread() {//在子线程中连接服务器
			public void run() {
				HttpParams httpParams = new BasicHttpParams();
        	    // Both timeouts are 30 seconds. A connect timeout is an IOException, so here it
        	    // shows the general request-failure message.
        	    HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);
                HttpPost request = new HttpPost("https://www.bookshop.example/deviceGetbackPWD.action");
                HttpClient httpClient = new DefaultHttpClient(httpParams);
                try {
                	StringEntity s = new StringEntity(obj.toString());
                	s.setContentEncoding("UTF-8");
                	s.setContentType("application/json");//发送json数据需要设置contentType
                	request.setEntity(s);
                	HttpResponse response = httpClient.execute(request);
                	if(response.getStatusLine().getStatusCode() == 200){
                		try {
                			// The response type is not checked here; a body that is not JSON
                			// throws JSONException and is reported as DATA_ERROR.
                			JSONObject jsonObj = new JSONObject(HttpUtils.formater(EntityUtils.toString(response.getEntity(), "UTF-8")));
                			// Branch order matters: 000 and 100 are tested before the generic
                			// "error" branch, which would otherwise catch them. For example, state
                			// "error" with info "001" falls to GETPWD_ERROR, and any "success"
                			// counts as sent, whatever its info.
                			if("error".equals(jsonObj.getString("state")) && "000".equals(jsonObj.getString("info"))){
                				handler.sendEmptyMessage(Contants.SERVER_ERROR);
                				Log.e(TAG, "store webserver error!");
                			}else if("error".equals(jsonObj.getString("state")) && "100".equals(jsonObj.getString("info"))){
                				handler.sendEmptyMessage(Contants.DATA_ERROR);
                				Log.e(TAG, " send data not whole");
                			}else if("error".equals(jsonObj.getString("state"))){
                				handler.sendEmptyMessage(Contants.GETPWD_ERROR);
                				Log.d(TAG, "email unregistered");
                			}else if("success".equals(jsonObj.getString("state"))){
                				handler.sendEmptyMessage(Contants.GETPWD_SUCCESS);
                				Log.d(TAG, " send email");
                			}else {
								Log.e(TAG, "Json not support:"+jsonObj.toString());
							}
                		} catch (JSONException e) {
                			handler.sendEmptyMessage(Contants.DATA_ERROR);
                			e.printStackTrace();
            				Log.e(TAG,"Exception :"+e.getMessage());
            			}
                	}else {
                		handler.sendEmptyMessage(Contants.REQUEST_FAIL);
                		Log.e(TAG, "Remote host no response");
                	}
                }catch(ClientProtocolException e){
                	handler.sendEmptyMessage(Contants.REQUEST_FAIL);
                	e.printStackTrace();
                	Log.e(TAG,"Exception :"+e.getMessage());
                }catch(IOException e){
                	handler.sendEmptyMessage(Contants.REQUEST_FAIL);
                	e.printStackTrace();
                	Log.e(TAG,"Exception :"+e.getMessage());
                }finally{
                	// Runs on every path, so the dialog is dismissed even after an error.
                	httpClient.getConnectionManager().shutdown();
                	handler.sendEmptyMessage(22);
                }
			}
	    }.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes and still passes to super; menu and search are consumed without effect.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
