/*
 * Shows the agreement text read from a raw resource and records the user's answer in the shared
 * app session under "agreement" before closing. The agree button stores "yes" and the on-screen
 * back button stores "no". The hardware back key closes the screen without writing either value,
 * and the menu and search keys are swallowed.
 */
package com.lanvero.ereader.user;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvero.ereader.BaseActivity;
import com.lanvero.ereader.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AgreeOnActivity extends BaseActivity implements View.OnClickListener{

	private Button btn_agreeon;
	private ImageButton btn_back;
	private TextView tv_agreement;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mustread);
		findViews();
		setListeners();
	}

	private void setListeners() {
		btn_agreeon.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}

	private void findViews() {
		btn_agreeon = (Button)findViewById(R.id.btn_agreeon);
		btn_back = (ImageButton)findViewById(R.id.btn_back);
		tv_agreement = (TextView)findViewById(R.id.tv_agreement);
		// The whole resource is read before it is displayed; if reading fails, readStream returns
		// null.
		tv_agreement.setText(readStream(getResources().openRawResource(R.raw.agreement)));
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// The on-screen back button records an explicit refusal, unlike the hardware back key,
			// which leaves any earlier answer in the session untouched.
			app.session.put("agreement", "no");
			finish();
			break;
		case R.id.btn_agreeon:
			app.session.put("agreement", "yes");
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The activity finishes, but the key still falls through to super.onKeyDown, so its result
		// is what is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
   /**
    * Copies the stream one byte at a time until read() returns -1, then decodes the bytes with the
    * platform default charset. It returns null on an IOException. The finally block closes the
    * stream on every path and ignores any error from close.
    */
   private String readStream(InputStream is) {
       try {
           ByteArrayOutputStream bo = new ByteArrayOutputStream();
           int i = is.read();
           while(i != -1) {
                   bo.write(i);
                   i = is.read();
           }
           return bo.toString();
       } catch (IOException e) {
           return null;
       } finally {
           try {
               is.close();
           } catch (IOException e) {
           }
       }
   }
	
}
