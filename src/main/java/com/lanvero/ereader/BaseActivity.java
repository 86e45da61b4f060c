/*
 * Common base for the app's activities. onCreate hides the title bar and caches the application
 * object, its log tag and one Toast, and onStart shows an upgrade dialog whenever the
 * application's isUpdate flag is set. Subclasses must call super.onCreate before using app, TAG or
 * toast, since all three are assigned there.
 */
package com.lanvero.ereader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Activity的基类。
 * 
 */
public class BaseActivity extends Activity {

	public EreaderApp app;
	/**
	 * TAG:Log的TAG
	 */
	public String TAG;
	public Toast toast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The cast assumes EreaderApp is the application class declared for this app; otherwise it
		// throws ClassCastException.
		app = (EreaderApp) getApplication();
		TAG = app.TAG;
		toast = new Toast(this);
	}
	
	/**
	 * Reuses the single toast made in onCreate, replacing its view with an icon-plus-text row from
	 * initToastLayout and setting its duration.
	 */
	public void toastShow(String str, int time){
		toast.setView(initToastLayout(str));
		toast.setDuration(time);
	}
	
	public View initToastLayout(String str){
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.icon);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.addView(imageView, lp1);
		TextView tv = new TextView(this);
		tv.setText(str);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.addView(tv, lp2);
		return ll;
	}
	
	public void moveFile(File file){
		// Moves the file into the app's private files directory with ".spk" appended, so
		// "notes.txt" ends up as "notes.txt.spk" there.
		File file2 = new File(getFilesDir(), file.getName()+".spk");
		file.renameTo(file2);
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		updateInfo();
	}

	/**
	 * 系统更新处理
	 */
	public void updateInfo() {
		// Confirm only dismisses the dialog, leaving isUpdate true so it appears again on every
		// later onStart; Cancel clears the flag, so no activity shows it until the flag is set
		// again.
		if (app.isUpdate) {
			Log.e(TAG, "Your software need to upgrade!");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.upgrade_title));
			builder.setMessage(getString(R.string.upgrade_message))
					.setCancelable(false)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							})
					.setNegativeButton(R.string.cancle,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									app.isUpdate = false;
									dialog.cancel();
								}
							});

			builder.create().show();
		}
	}

}
