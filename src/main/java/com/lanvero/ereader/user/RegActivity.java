/*
 * Runs the account registration screen. It checks the entered email and passwords, posts them with
 * device details from app.session as JSON to the store server on a worker thread, and turns the
 * outcome into message codes for the handler below, which updates the screen on the UI thread. The
 * session's "agreement" entry is shared state: onCreate and onResume read it to tick the radio
 * button, while the agreement button, onDestroy and any value other than "yes" reset it to "no". A
 * successful reply is a binary body, not JSON; it is saved as user.spk, passed to the DRM agent,
 * and the email is stored as the bound user.
 */
package com.lanvero.ereader.user;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.RadioButton;
import android.widget.TextView;

import com.calladex.drm2Android;
import com.lanvero.ereader.BaseActivity;
import com.lanvero.ereader.R;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.FileUtils;
import com.lanvero.ereader.utils.HttpUtils;
import com.lanvero.ereader.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

/***
 *<pre>
 * <b>Description：</b>
 * 用户注册信息
 *
 ***/
public class RegActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton btn_back;
    private EditText et_email, et_pwd, et_repwd;
    private Button btn_submit, btn_agreeon;

    private RadioButton rbtn_agreeon;
    private TextView tv_message;
    /**
     * Request body built by submit on the UI thread and read by the worker thread it starts; that
     * thread is started after every put, so it sees the finished object.
     */
    private JSONObject obj;
    /**
     * Created when message 11 arrives and dismissed on message 22.
     */
    private ProgressDialog proDialog = null;
    public static Cookie cookie = null;
    /**
     * Chooses the screen the back button opens; Bundle.getInt yields 0 when the "back_flag" extra
     * is absent.
     */
    private int back_flag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.register);
        Intent intent = getIntent();
        if (intent != null) {
            back_flag = intent.getExtras().getInt("back_flag");
        }
        findViews();
        setListeners();

        // Only the exact string "yes" counts as accepted; null or any other value is overwritten,
        // so after this step the entry holds either "yes" or "no".
        if ("yes".equals(app.session.get("agreement"))) {
            rbtn_agreeon.setChecked(true);
            btn_agreeon.setVisibility(View.GONE);
        } else {
            app.session.put("agreement", "no");
            rbtn_agreeon.setChecked(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Repeated here because onResume runs again each time this screen comes back to the front,
        // so a change to the entry made while another screen was showing is reflected without
        // recreating the activity.
        if ("yes".equals(app.session.get("agreement"))) {
            rbtn_agreeon.setChecked(true);
            btn_agreeon.setVisibility(View.GONE);
        } else {
            app.session.put("agreement", "no");
            rbtn_agreeon.setChecked(false);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Acceptance lasts only as long as this activity; a new registration screen starts
        // unaccepted unless the entry is set to "yes" again.
        app.session.put("agreement", "no");
    }

    /**
     * One listener serves all three buttons; onClick tells them apart by view id.
     */
    private void setListeners() {
        btn_agreeon.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
        btn_back.setOnClickListener(this);
    }

    private void findViews() {
        tv_message = (TextView) findViewById(R.id.tv_message);
        et_email = (EditText) findViewById(R.id.et_email);
        et_repwd = (EditText) findViewById(R.id.et_repwd);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_agreeon = (Button) findViewById(R.id.btn_agreeon);

        rbtn_agreeon = (RadioButton) findViewById(R.id.rbtn_agreeon);
        // The radio button only mirrors the session entry, so the user cannot tick it directly;
        // acceptance goes through the agreement button.
        rbtn_agreeon.setClickable(false);

        btn_submit.setClickable(false);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_agreeon:

                // Clears acceptance before opening the agreement screen, so coming back without
                // the entry having been set to "yes" leaves the radio unticked in onResume.
                app.session.put("agreement", "no");
                startActivity(new Intent(this, AgreeOnActivity.class));

                break;

            case R.id.btn_submit:
                String email = et_email.getText().toString();
                String password = et_pwd.getText().toString();
                String repassword = et_repwd.getText().toString();
                // Checks run in this order, and the first failing one shows its message and breaks
                // out of the switch, so only one error shows at a time; a valid email with
                // mismatched passwords passes two checks and shows format_password2.
                if (!StringUtils.checkEmail(email)) {
                    tv_message.setText(R.string.format_email);
                    Log.d(TAG, "Email format error!");
                    break;
                }
                if (!StringUtils.checkPassword(password)) {
                    tv_message.setText(R.string.format_password);
                    Log.d(TAG, "Password format error!");
                    break;
                }
                if (!password.equals(repassword)) {
                    tv_message.setText(R.string.format_password2);
                    Log.d(TAG, "Two password is not consistent!");
                    break;
                }

                if (!rbtn_agreeon.isChecked()) {
                    tv_message.setText(R.string.register_error_notagreement);
                    Log.d(TAG, "not agreement on");
                    break;
                }
                // Message 11 opens the progress dialog before the worker thread starts; that
                // thread sends 22 from its finally block to close it.
                handler.sendEmptyMessage(11);
                // Only the uppercased result of StringUtils.md5 goes into the request; the plain
                // password is not put in the body.
                submit(email, StringUtils.md5(password).toUpperCase());
                break;

            case R.id.btn_back:
                // Opens the screen named by back_flag and finishes this one, so this activity does
                // not stay on the back stack.
                if (back_flag == Contants.BACK_FLAG_CONFIRM) {
                    startActivity(new Intent(this, ConfirmActivity.class));
                } else {
                    startActivity(new Intent(this, SettingActivity.class));
                }
                this.finish();
                break;

            default:
                break;
        }
    }

    /**
     * Builds the JSON body from the email, the hashed password and four device values from
     * app.session, then runs the blocking request on a new thread so it stays off the UI thread;
     * results reach the screen only through handler messages.
     */
    private void submit(final String email, final String password) {

        obj = new JSONObject();

        // A JSONException here is only printed; the thread below still starts and sends whatever
        // was put before the failure.
        try {
            obj.put("email", email);
            obj.put("password", password);
            obj.put("deviceType", app.session.get("deviceType"));
            obj.put("deviceId", app.session.get("deviceId"));
            obj.put("drmver", app.session.get("drmver"));
            obj.put("sysver", app.session.get("sysver"));
            System.out.println("DeviceID__user:" + obj.getString("deviceId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new Thread() {
            public void run() {
                // Both the connect timeout and the socket read timeout are 30000 ms; a connect
                // that runs past its limit surfaces as ConnectTimeoutException below.
                HttpParams httpParams = new BasicHttpParams();
                //设置连接超时和 Socket 超时
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);

                HttpPost request = new HttpPost("https://www.shop.example/deviceLogin.action");

                DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

                try {
                    StringEntity s = new StringEntity(obj.toString());
                    s.setContentEncoding("UTF-8");
                    s.setContentType("application/json");
                    request.setEntity(s);
                    HttpResponse response = httpClient.execute(request);

                    // Any status other than 200 is reported as REQUEST_FAIL without reading the
                    // body.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // HttpUtils.jsonOrstream decides which kind of reply this is: a JSON reply
                        // carries a failure state, while anything else is taken as the
                        // registration payload.
                        if (HttpUtils.jsonOrstream(response).equals("json")) {
                            try {
                                // The body is read as UTF-8 and passed through HttpUtils.formater
                                // before parsing; a missing "state" or "info" key makes getString
                                // throw, which is reported as DATA_ERROR.
                                JSONObject jsonObj = new JSONObject(HttpUtils.formater(EntityUtils.toString(response.getEntity(), "UTF-8")));
                                // Error codes map as follows: "000" server error, "001" email
                                // already used and "002" device already bound are shown on screen,
                                // "100" is only logged, and "200" asks the application handler to
                                // run its update task.
                                if ("error".equals(jsonObj.getString("state")) && "000".equals(jsonObj.getString("info"))) {
                                    handler.sendEmptyMessage(Contants.SERVER_ERROR);
                                    Log.e(TAG, "store webserver error!");
                                } else if ("error".equals(jsonObj.getString("state")) && "100".equals(jsonObj.getString("info"))) {
                                    Log.e(TAG, " send data not whole");
                                } else if ("error".equals(jsonObj.getString("state")) && "001".equals(jsonObj.getString("info"))) {
                                    handler.sendEmptyMessage(Contants.REG_ERROR_EMAIL);
                                    Log.d(TAG, "Email address has been used");
                                } else if ("error".equals(jsonObj.getString("state")) && "002".equals(jsonObj.getString("info"))) {
                                    handler.sendEmptyMessage(Contants.REG_ERROR_DEVICEID);
                                    Log.d(TAG, " Deviceid has been bound");
                                } else if ("error".equals(jsonObj.getString("state")) && "200".equals(jsonObj.getString("info"))) {
                                    Log.e(TAG, "Need to upgrade");
                                    app.handler.sendEmptyMessage(Contants.SYS_TASK_UPDATE);
                                } else {
                                    Log.e(TAG, "Json not support:" + jsonObj.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(Contants.DATA_ERROR);
                                Log.e(TAG, "JSONException:" + e.getMessage());
                            }
                        } else {
                            // The download goes to a temporary name first, so user.spk is replaced
                            // only after the whole body has been written.
                            RandomAccessFile saveFile = new RandomAccessFile(Contants.PATH + Contants.PATH_TEMP + "user.spk.tmp", "rw");
                            InputStream input = null;
                            byte[] b = new byte[4096];

                            int readPos = 0;
                            try {
                                saveFile.setLength(0); // a longer file left by an earlier try is overwritten whole
                                input = response.getEntity().getContent();
                                // read returns -1 at end of stream, which ends the loop; each pass
                                // writes just the bytes read, so a 10000-byte body is written as
                                // 4096, 4096 and 1808 bytes.
                                while ((readPos = input.read(b, 0, b.length)) > 0) {
                                    saveFile.write(b, 0, readPos);
                                }
                            } finally {
                                // Both streams are closed even when reading fails; the IOException
                                // still propagates to the outer catch and is reported as
                                // REQUEST_FAIL.
                                if (input != null) {
                                    input.close();
                                }
                                saveFile.close();
                            }

                            // Removes the previous user.spk before the temporary file is renamed
                            // onto that name.
                            FileUtils.delete(Contants.PATH + Contants.PATH_TEMP + "user.spk");
                            File file = new File(Contants.PATH + Contants.PATH_TEMP + "user.spk.tmp");
                            file.renameTo(new File(Contants.PATH + Contants.PATH_TEMP + "user.spk"));

                            //adding to drm
                            drm2Android drm = new drm2Android();
                            String path = "/data/data/com.lanvero.ereader/";
                            // Init_saveAgent returns a status code; only 0 goes on to
                            // EDO_DRMSaveFile, which gets the same path as source and target, and
                            // every other code is only logged.
                            switch (drm.Init_saveAgent(path)) {
                                case 0:
                                    if (drm.EDO_DRMSaveFile(Contants.PATH + Contants.PATH_TEMP + "user.spk", Contants.PATH + Contants.PATH_TEMP + "user.spk") == 0) {
                                        Log.d(TAG, "drm EDO_DRMSaveFile success");
                                    } else {
                                        Log.e(TAG, "drm EDO_DRMSaveFile fail");
                                    }
                                    break;
                                case 1:
                                    Log.d(TAG, "drm Init_saveAgent fail:OPENFILE_FAILED");
                                    break;
                                case 2:
                                    Log.d(TAG, "drm Init_saveAgent fail:FAULT_DRMFILE_VERSION");
                                    break;
                                case 3:
                                    Log.d(TAG, "drm Init_saveAgent fail:AUTHENTICATION_FAILED");
                                    break;
                                case 4:
                                    Log.d(TAG, "drm Init_saveAgent fail:FILE_INVALID");
                                    break;
                                case -1:
                                    Log.d(TAG, "drm Init_saveAgent fail:OTHER_ERROR");
                                    break;
                                default:
                            }
                            // Freed after the switch, whatever Init_saveAgent returned.
                            drm.Free_saveAgent();

                            Log.d(TAG, "RegActivity:Success");
                            // Success is posted once the file is in place; the DRM return codes
                            // above reach only the log.
                            handler.sendEmptyMessage(Contants.REG_SUCCESS);
                            //adding bind to preference
                            SharedPreferences prefences = getSharedPreferences("E-Reader", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefences.edit();
                            // The email is stored under bind_user in the private "E-Reader"
                            // preferences and in the session; commit writes synchronously, here on
                            // the worker thread rather than the UI thread.
                            editor.putString("bind_user", email);
                            editor.commit();
                            app.session.put("user", email);

                            // With the account stored, it is backed up and the application handler
                            // is asked to sync devices.
                            app.backupAccount();
                            app.handler.sendEmptyMessage(Contants.SYS_TASK_SYNCDEVICES);
                        }
                    } else {
                        handler.sendEmptyMessage(Contants.REQUEST_FAIL);
                        Log.e(TAG, "Remote host no response");
                    }
                } catch (ClientProtocolException e) {
                    // ClientProtocolException and ConnectTimeoutException are subclasses of
                    // IOException, so they must be caught before it; only a connect timeout gets
                    // REQUEST_TIMEOUT, and the other I/O failures share REQUEST_FAIL.
                    handler.sendEmptyMessage(Contants.REQUEST_FAIL);
                    e.printStackTrace();
                    Log.e(TAG, "ClientProtocolException:" + e.getMessage());
                } catch (ConnectTimeoutException e) {
                    handler.sendEmptyMessage(Contants.REQUEST_TIMEOUT);
                    e.printStackTrace();
                    Log.e(TAG, "ConnectTimeoutException:" + e.getMessage());
                } catch (IOException e) {
                    handler.sendEmptyMessage(Contants.REQUEST_FAIL);
                    e.printStackTrace();
                    Log.e(TAG, "IOException:" + e.getMessage());
                } finally {
                    // Runs on every path, including JSON errors and exceptions: it releases the
                    // client's connections and then posts 22 so the dialog closes; REG_SUCCESS is
                    // posted before this, so the success text arrives first.
                    httpClient.getConnectionManager().shutdown();
                    handler.sendEmptyMessage(22);
                }
            }
        }.start();
    }

    // UI updates posted by the registration thread
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler was created with the activity on the UI thread, so this method runs
            // there and may touch views; the worker posts only empty messages, so msg.what is the
            // whole payload.
            switch (msg.what) {
                case Contants.REG_SUCCESS:
                    tv_message.setText(R.string.register_success);

                    // After success every input is disabled, so the form cannot be sent again for
                    // the now-bound email.
                    et_email.setEnabled(false);
                    et_pwd.setEnabled(false);
                    et_repwd.setEnabled(false);
                    btn_agreeon.setEnabled(false);
                    rbtn_agreeon.setEnabled(false);
                    btn_submit.setEnabled(false);

                    break;

                case Contants.REG_ERROR_EMAIL:
                    tv_message.setText(R.string.register_error_email);
                    break;
                case Contants.REG_ERROR_DEVICEID:
                    tv_message.setText(R.string.register_error_binding);
                    break;
                case Contants.SERVER_ERROR:
                    tv_message.setText(R.string.server_error);
                    break;
                case Contants.REQUEST_FAIL:
                    tv_message.setText(R.string.request_failure);
                    break;
                case Contants.REQUEST_TIMEOUT:
                    tv_message.setText(R.string.request_timeout);
                    break;
                case Contants.DATA_ERROR:
                    tv_message.setText(R.string.data_error);
                    break;
                case 11:
                    // Indeterminate dialog with no title and a fixed message, kept until message
                    // 22 arrives.
                    proDialog = ProgressDialog.show(RegActivity.this, null, "\u6b63\u5728\u6ce8\u518c\u8bf7\u7a0d\u5019......", true);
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key only finishes this activity, unlike btn_back, which also opens the screen chosen
        // by back_flag.
        if (keyCode == KeyEvent.KEYCODE_BACK) {   //表示按返回键 时的操作
            this.finish();                    //后退
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {    //菜单键

            // Menu and search presses are swallowed, so this screen offers neither.
            return true;                    //已处理

        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {       //搜索键

            return true;                     //已处理

        }
        // After finish, a back press still reaches the superclass, as do keys not matched above.
        return super.onKeyDown(keyCode, event);    //其他非设定键系统自然回应
    }
}
