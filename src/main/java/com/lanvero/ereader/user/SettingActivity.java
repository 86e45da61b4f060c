/*
 * Binds this device to an account or unbinds it, in a mode read from the starting Intent's flags.
 * A click on the bind button checks the account and password and shows a progress dialog through
 * the handler. submit then posts a JSON body on a worker thread to the bind or unbind URL. The
 * worker reports only through message codes to the handler, which runs on the UI thread and shows
 * the matching text. It always ends with the code that dismisses the dialog. On success it also
 * updates the app's session, the saved bind_user and the app's own task handler.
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

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 终端绑定/解绑。模式取自Intent的flags（调用方以setFlags传入）：
 * 3 解绑（已有用户），其余为绑定。
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton btn_reg, btn_pwd, btn_back;
	private Button btn_bind;
	private EditText et_account, et_password;
	private TextView tv_title, tv_message;
	private ProgressDialog proDialog = null;
	private JSONObject obj;
	private int mode;
	/**
	 * Created while the activity is constructed on the main thread, so it runs there, and the
	 * worker thread's codes are turned into view changes safely for the UI. Code 11 opens the
	 * progress dialog and 22 closes it; both come through this same queue, so 11 is handled before
	 * 22.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Contants.REQUEST_FAIL:
				tv_message.setText(R.string.request_failure);
				break;
			case Contants.REQUEST_TIMEOUT:
				tv_message.setText(R.string.request_timeout);
				break;
			case Contants.DATA_ERROR:
				tv_message.setText(R.string.data_error);
				break;
			case Contants.SERVER_ERROR:
				tv_message.setText(R.string.server_error);
				break;
			case Contants.BIND_SUCCESS:
				tv_message.setText(R.string.bind_success);
				break;
			case Contants.BIND_ERROR_PASSWORD:
				tv_message.setText(R.string.bind_error_password);
				break;
			case Contants.BIND_ERROR_LIMIT:
				tv_message.setText(R.string.bind_error_limit);
				break;
			case Contants.BIND_ERROR_BINDING:
				tv_message.setText(R.string.bind_error_binding);
				break;
			case Contants.UNBIND_SUCCESS:
				tv_message.setText(R.string.unbind_success);
				break;
			case Contants.UNBIND_ERROR_PASSWORD:
				tv_message.setText(R.string.unbind_error_password);
				break;
			case Contants.UNBIND_ERROR_BINDING:
				tv_message.setText(R.string.unbind_error_binding);
				break;
			case Contants.UNBIND_ERROR_NOBIND:
				tv_message.setText(R.string.unbind_error_nobind);
				break;
			case 11:
				proDialog = ProgressDialog.show(SettingActivity.this, null, "正在提交请稍候......", true);
				break;
			case 22:
				proDialog.dismiss();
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
		setContentView(R.layout.setting);
		// The low two bits of the flags are compared with SETTING_FLAG_UNBIND; any other value
		// gives bind mode. mode is set before findViews, which reads it.
		mode = (getIntent().getFlags() & 3) == Contants.SETTING_FLAG_UNBIND
				? Contants.SETTING_FLAG_UNBIND : Contants.SETTING_FLAG_BIND;
		findViews();
		btn_bind.setOnClickListener(this);
		btn_reg.setOnClickListener(this);
		btn_pwd.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}

	private void findViews() {
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_message = (TextView)findViewById(R.id.tv_message);
		et_account = (EditText)findViewById(R.id.et_account);
		et_password = (EditText)findViewById(R.id.et_pwd);
		btn_bind = (Button)findViewById(R.id.btn_bind);
		btn_reg = (ImageButton)findViewById(R.id.btn_reg);
		btn_pwd = (ImageButton)findViewById(R.id.btn_pwd);
		btn_back = (ImageButton)findViewById(R.id.btn_back);
		if(mode == Contants.SETTING_FLAG_UNBIND){
			tv_title.setText(R.string.unbind_device);
			btn_bind.setText(R.string.unbind);
			// In unbind mode, a user already in the session fills the account field and locks it,
			// so only that account can be unbound.
			if(app.session.get("user") != null){
				et_account.setText((String)app.session.get("user"));
				et_account.setEnabled(false);
			}
		}else{
			tv_title.setText(R.string.bind_device);
			btn_bind.setText(R.string.bind);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_reg:
			intent = new Intent(this, RegActivity.class);
			intent.putExtra("back_flag", Contants.BACK_FLAG_SETTING);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_pwd:
			intent = new Intent(this, ForgetpwdActivity.class);
			intent.putExtra("back_flag", Contants.BACK_FLAG_SETTING);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_bind:
			String account = et_account.getText().toString();
			String password = et_password.getText().toString();
			// A failed check shows its message and sends nothing; the password is sent as
			// StringUtils.md5 of it, upper-cased.
			if(!StringUtils.checkLoginUsername(account)){
				tv_message.setText(R.string.format_account);
				break;
			}
			if(!StringUtils.checkPassword(password)){
				tv_message.setText(R.string.format_password);
				break;
			}
			// Sent before submit starts the worker, so the dialog opens before the worker's final
			// 22 can close it.
			handler.sendEmptyMessage(11);
			submit(account, StringUtils.md5(password).toUpperCase());
			break;
		default:
			break;
		}
	}

	private void submit(final String email, final String password) {
		// Built on the UI thread before the worker starts, from the typed fields and the session's
		// deviceId, drmver and sysver.
		obj = new JSONObject();
		try {
			obj.put("email", email);
			obj.put("password", password);
			obj.put("deviceId", app.session.get("deviceId"));
			obj.put("drmver", app.session.get("drmver"));
			obj.put("sysver", app.session.get("sysver"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread(){
			public void run() {
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, Contants.CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, Contants.SO_TIMEOUT);
				// The mode picks both the URL and how the info codes below are read.
				boolean bind = mode != Contants.SETTING_FLAG_UNBIND;
				HttpPost request = new HttpPost(bind ? Contants.URL_BIND : Contants.URL_UNBIND);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
				try {
					StringEntity s = new StringEntity(obj.toString());
					s.setContentEncoding("UTF-8");
					s.setContentType("application/json");
					request.setEntity(s);
					HttpResponse response = httpClient.execute(request);
					// Any status but 200 shows the request failure text, and the finally block
					// still closes the dialog.
					if (response.getStatusLine().getStatusCode() != 200) {
						handler.sendEmptyMessage(Contants.REQUEST_FAIL);
						return;
					}
					// formater strips a leading byte order mark and blanks, so the body parses; a
					// missing state or info throws JSONException and shows the data error text.
					JSONObject jsonObj = new JSONObject(HttpUtils.formater(EntityUtils.toString(response.getEntity(), "UTF-8")));
					String state = jsonObj.getString("state");
					String info = jsonObj.getString("info");
					if ("success".equals(state)) {
						if (bind) {
							// A successful bind saves the account as bind_user in the "E-Reader"
							// preferences and as the session user before the app's backup and
							// device sync run.
							SharedPreferences sp = getSharedPreferences("E-Reader", MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("bind_user", email);
							editor.commit();
							app.session.put("user", email);
							app.backupAccount();
							app.handler.sendEmptyMessage(Contants.SYS_TASK_SYNCDEVICES);
							handler.sendEmptyMessage(Contants.BIND_SUCCESS);
						} else {
							// The unbind task is sent before clearAccount clears the account.
							app.handler.sendEmptyMessage(Contants.SYS_TASK_UNBIND);
							app.clearAccount();
							handler.sendEmptyMessage(Contants.UNBIND_SUCCESS);
						}
					} else if ("000".equals(info)) {
						handler.sendEmptyMessage(Contants.SERVER_ERROR);
					} else if ("200".equals(info)) {
						app.handler.sendEmptyMessage(Contants.SYS_TASK_UPDATE);
					} else if ("001".equals(info)) {
						// The same info code means a different failure in each mode; for example
						// "002" is a limit error when binding and a binding error when unbinding.
						handler.sendEmptyMessage(bind ? Contants.BIND_ERROR_PASSWORD : Contants.UNBIND_ERROR_PASSWORD);
					} else if ("002".equals(info)) {
						handler.sendEmptyMessage(bind ? Contants.BIND_ERROR_LIMIT : Contants.UNBIND_ERROR_BINDING);
					} else if ("003".equals(info)) {
						handler.sendEmptyMessage(bind ? Contants.BIND_ERROR_BINDING : Contants.UNBIND_ERROR_NOBIND);
					} else {
						Log.e(TAG, "Json not support:" + jsonObj.toString());
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(Contants.DATA_ERROR);
					Log.e(TAG, "JSONException :" + e.getMessage());
				} catch (ClientProtocolException e) {
					handler.sendEmptyMessage(Contants.REQUEST_FAIL);
					Log.e(TAG, "ClientProtocolException :" + e.getMessage());
				} catch (ConnectTimeoutException e) {
					handler.sendEmptyMessage(Contants.REQUEST_TIMEOUT);
					Log.e(TAG, "ConnectTimeoutException :" + e.getMessage());
				} catch (IOException e) {
					handler.sendEmptyMessage(Contants.REQUEST_FAIL);
					Log.e(TAG, "IOException :" + e.getMessage());
				} finally {
					// Runs on every path, including the early return on a bad status, so the
					// connection is released and the dialog is dismissed.
					httpClient.getConnectionManager().shutdown();
					handler.sendEmptyMessage(22);
				}
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
