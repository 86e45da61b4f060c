/*
 * Takes an account and password, checks their format, and posts a JSON login request on a worker
 * thread. The result comes back to the screen as handler messages. onClick sends 11 to show a
 * progress dialog before login() starts the thread. The thread maps the server's state/info pair
 * to a Contants code, and its finally block always sends 22 to dismiss the dialog. On success the
 * user is stored in the session and in SharedPreferences, the last cookie is kept in the static
 * cookie and app.cookie, and the screen closes.
 */
package com.lanvero.ereader.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Static, so it outlives this activity. It holds the last cookie from the most recent
	 * successful login that returned any cookies.
	 */
	public static Cookie cookie = null;
	private ImageButton btn_reg,btn_pwd;
	private Button btn_cancle;
	private Button btn_confirm;
	private EditText et_account,et_password;
	/**
	 * Rebuilt on the UI thread by each login() call and then read by the worker thread when it
	 * builds the request body.
	 */
	private JSONObject obj;
	private TextView tv_title,tv_message;
	private ProgressDialog proDialog = null;
	private Message msg;
	/**
	 * Created with the activity, so messages run on the thread that created it. This lets results
	 * from the worker thread update views and dialogs.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Contants.REQUEST_FAIL://请求返回失败
				tv_message.setText(R.string.request_failure);
				break;
			case Contants.REQUEST_TIMEOUT://链接远端服务器超时
				tv_message.setText(R.string.request_timeout);
				break;
			case Contants.DATA_ERROR://Json解析错误！
				tv_message.setText(R.string.data_error);
				break;
			case Contants.SERVER_ERROR://Web服务器错误
				tv_message.setText(R.string.server_error);
				break;
			case Contants.LOGIN_ERROR_PASSWORD: //密码错误！
				tv_message.setText(R.string.login_error_password);
				break;
			// A device that is not bound sends the user to SettingActivity, and this screen is
			// closed.
			case Contants.LOGIN_ERROR_NOTBIND: //跳转到设置页面
				Intent intent = new Intent(ConfirmActivity.this,SettingActivity.class);
				startActivity(intent);
				finish();
				break;
			// 11 shows an indeterminate progress dialog and 22 dismisses it; onClick always sends
			// 11 before login() can lead to 22.
			case 11:
				proDialog = ProgressDialog.show(ConfirmActivity.this, null,"正在提交请稍候......",true);
				break;
			case 22:
				proDialog.dismiss();
				break;
			case Contants.LOGIN_SUCCESS://停止当前Activity
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.confirm_buy);
		findViews();
		setListeners();
	}

	protected void findViews() {
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_message = (TextView)findViewById(R.id.tv_message);
		et_account = (EditText)findViewById(R.id.et_account);
		et_password = (EditText)findViewById(R.id.et_pwd);
		btn_reg = (ImageButton)findViewById(R.id.btn_reg);
		btn_pwd = (ImageButton)findViewById(R.id.btn_pwd);
		btn_cancle = (Button)findViewById(R.id.btn_cancle_buy);
		btn_confirm = (Button)findViewById(R.id.btn_confirm_buy);
		// A non-empty session user fixes the account field to that user; onResume repeats this
		// check for a user set while the screen was in the background.
		if(app.session.get("user") != null && !"".equals(app.session.get("user"))){
			et_account.setText((String)app.session.get("user"));
			et_account.setEnabled(false);
		}
	}

	private void setListeners() {
		btn_reg.setOnClickListener(this);
		btn_pwd.setOnClickListener(this);
		btn_cancle.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Both links pass BACK_FLAG_CONFIRM so the next screen can return here; because this
		// activity finishes, going back creates a new instance.
		case R.id.btn_reg:
			intent = new Intent(this,RegActivity.class);
			intent.putExtra("back_flag", Contants.BACK_FLAG_CONFIRM);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_pwd:
			intent = new Intent(this,ForgetpwdActivity.class);
			intent.putExtra("back_flag", Contants.BACK_FLAG_CONFIRM);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_confirm_buy:
			String account = et_account.getText().toString();
			String password = et_password.getText().toString();
			// A format failure shows a message and stops before any request is made.
			if(!StringUtils.checkLoginUsername(account)){
				tv_message.setText(R.string.format_account);
				Log.d(TAG, "account format error!");
				break;
			}
			if(!StringUtils.checkPassword(password)){
				tv_message.setText(R.string.format_password);
				Log.d(TAG, "Password format error!");
				break;
			}
			handler.sendEmptyMessage(11);
			// The password goes out as the result of StringUtils.md5, upper-cased, and never as
			// plain text.
			login(account,StringUtils.md5(password).toUpperCase());
			break;
		case R.id.btn_cancle_buy:
			finish();
			break;
		default:
			break;
		}
	}
	
	private void login(final String email,final String password) {
		obj = new JSONObject();
	    try {
			obj.put("email", email);
			obj.put("password", password);
			// Session values are added as they are; a null value leaves that key out, since
			// JSONObject.put with null removes the name.
			obj.put("deviceId", app.session.get("deviceId"));
			obj.put("drmver", app.session.get("drmver"));
			obj.put("sysver", app.session.get("sysver"));
	    } catch (JSONException e) {
			e.printStackTrace();
	        Log.e(TAG,"Exception :"+e.getMessage());
		}
	    new Thread(){//在子线程中连接服务器
			public void run() {
				HttpParams httpParams = new BasicHttpParams();
	        	// Connect and read timeouts are 30 seconds each. ConnectTimeoutException is caught
	        	// before IOException because it is a subclass of it.
	        	HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
	            HttpConnectionParams.setSoTimeout(httpParams, 30000);
				HttpPost request = new HttpPost("https://www.bookshop.example/deviceLand.action");
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
				try {
					StringEntity s = new StringEntity(obj.toString());
					s.setContentEncoding("UTF-8");
					s.setContentType("application/json");// 发送json数据需要设置contentType
					request.setEntity(s);
					HttpResponse response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == 200) {
						// Only JSON responses are parsed. Any other response type is logged, and
						// the user sees only the dialog closing.
						if("json".equals(HttpUtils.jsonOrstream(response))){
							try {
								String result = HttpUtils.formater(EntityUtils.toString(response.getEntity(),"UTF-8"));
								JSONObject jsonObj = new JSONObject(result);
								// The pairs are: error/000 means server error, error/001 means
								// wrong password, success/002 means device not bound, error/200
								// asks the app handler for an update, and success/003 means logged
								// in. error/100 and any other pair are only logged. A missing
								// state or info field throws JSONException, which is reported as
								// DATA_ERROR.
								if("error".equals(jsonObj.getString("state")) && "000".equals(jsonObj.getString("info"))){
									handler.sendEmptyMessage(Contants.SERVER_ERROR);
									Log.e(TAG, "store webserver error!");
								}else if("error".equals(jsonObj.getString("state")) && "100".equals(jsonObj.getString("info"))){
									Log.e(TAG, " send data not whole");
								}else if("error".equals(jsonObj.getString("state")) && "001".equals(jsonObj.getString("info"))){
									handler.sendEmptyMessage(Contants.LOGIN_ERROR_PASSWORD);
									Log.d(TAG, "LoginService: Password error");
								}else if("success".equals(jsonObj.getString("state")) && "002".equals(jsonObj.getString("info"))){
									handler.sendEmptyMessage(Contants.LOGIN_ERROR_NOTBIND);
									Log.d(TAG, "LoginService:Deviceid has not been binding");
								}else if("error".equals(jsonObj.getString("state")) && "200".equals(jsonObj.getString("info"))){
									Log.e(TAG, "Need to upgrade");
									app.handler.sendEmptyMessage(Contants.SYS_TASK_UPDATE);
								}else if("success".equals(jsonObj.getString("state")) && "003".equals(jsonObj.getString("info"))){
									app.session.put("user", email); //保存用户登录状态
									app.session.put("user_state", "login");
									//保存登录的用户信息到本地
									SharedPreferences sp = getSharedPreferences("E-Reader", MODE_PRIVATE);
									SharedPreferences.Editor editor = sp.edit();
									editor.putString("bind_user", email);
									editor.commit();
									// The loop leaves cookie holding the last cookie in the store.
									// With an empty store neither field changes, so an earlier
									// cookie stays in place.
									List<Cookie> cookies = httpClient.getCookieStore().getCookies();
									if (!cookies.isEmpty()) {
										for (int i = 0; i < cookies.size(); i++) {
											cookie = cookies.get(i);
										}
										app.cookie = cookie;
									}
									Log.d(TAG, "Login:Success");
									handler.sendEmptyMessage(Contants.LOGIN_SUCCESS);
								}else {
									Log.e(TAG, "Json parse error:"+jsonObj.toString());
								}
							} catch (JSONException e) {
								handler.sendEmptyMessage(Contants.DATA_ERROR);
								e.printStackTrace();
						        Log.e(TAG,"JSONException :"+e.getMessage());
							}
						}else{
							Log.e(TAG, "response formater not support");
						}
					}else {
						handler.sendEmptyMessage(Contants.REQUEST_FAIL);
						Log.e(TAG, "Remote host no response");
					}
				}catch(ClientProtocolException e){
					handler.sendEmptyMessage(Contants.REQUEST_FAIL);
					e.printStackTrace();
			        Log.e(TAG,"ClientProtocolException :"+e.getMessage());
				}catch(ConnectTimeoutException e){
					handler.sendEmptyMessage(Contants.REQUEST_TIMEOUT);
					e.printStackTrace();
					Log.e(TAG,"ConnectTimeoutException:"+e.getMessage());
				}catch(IOException e){
					handler.sendEmptyMessage(Contants.REQUEST_FAIL);
					e.printStackTrace();
			        Log.e(TAG,"IOException :"+e.getMessage());
				}finally{
					// Runs on every path, including exceptions, so each request that showed the
					// dialog also dismisses it.
					httpClient.getConnectionManager().shutdown();
					handler.sendEmptyMessage(22);
				}
			};
		}.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the account lock when the screen comes back to the foreground.
		if(app.session.get("user") != null && !"".equals(app.session.get("user"))){
			et_account.setText((String)app.session.get("user"));
			et_account.setEnabled(false);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes and still passes to super. Menu also closes this screen and consumes the
		// key. Search is consumed without effect.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}else if (keyCode == KeyEvent.KEYCODE_MENU) {
			finish();
			return true;
		}else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
