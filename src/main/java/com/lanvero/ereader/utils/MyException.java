/*
 * Records a failure by printing its stack trace and saving an ExceptionFlag and the given message
 * in the preferences file named by Contants.SP_NAME. It then opens ShelfActivity and finishes the
 * calling activity.
 */
package com.lanvero.ereader.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanvero.ereader.ShelfActivity;

public class MyException {
	/**
	 * 记录异常信息并返回书架界面
	 * @param activity
	 * @param e
	 * @param message
	 */
	public static void receiveException(Activity activity, Exception e, String message) {
			e.printStackTrace();
			SharedPreferences sharedPreferences = activity.getSharedPreferences(Contants.SP_NAME, 0);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("ExceptionFlag", true);
			editor.putString("Exceptionmessage", message);
			// commit writes synchronously, so both values are stored before the new activity is
			// started.
			editor.commit();
			activity.startActivity(new Intent(activity, ShelfActivity.class));
			activity.finish();
	}
}
