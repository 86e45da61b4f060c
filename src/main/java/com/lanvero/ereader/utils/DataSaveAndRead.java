/*
 * Reads and writes single int values in a named preferences file, which is opened again on each
 * call.
 */
package com.lanvero.ereader.utils;

import android.content.Context;

/**
 * Int settings kept in a named SharedPreferences file (MODE_PRIVATE).
 */
public class DataSaveAndRead {

	private Context context;

	public DataSaveAndRead(Context context) {
		this.context = context;
	}

	public int readData(String prefsName, String key, int defValue) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(key, defValue);
	}

	public void saveData(String prefsName, String key, int value) {
		// commit writes synchronously, so the value is stored once the call returns.
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}
}
