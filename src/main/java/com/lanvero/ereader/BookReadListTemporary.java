/*
 * Lists the epub, txt and pdf files found on external storage and opens the one tapped. onCreate
 * checks that storage is mounted, walks /sdcard recursively into two index-aligned lists of names
 * and paths, and shows the names. A tap looks up the path at the same position and hands it to
 * BookViewActivity as a file Uri.
 */
package com.lanvero.ereader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvero.ereader.pdf.activity.PdfMainAct;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookReadListTemporary extends Activity implements AdapterView.OnItemClickListener{
	
	private ListView listview;
	private static final String PATH = "/sdcard";// 路径
	private boolean sdcardExit;
	/**
	 * Filled in step with filepathPath, so index i of each list refers to the same file and
	 * matches list row i.
	 */
	private List<String> filepathName = new ArrayList<String>();
	private List<String> filepathPath = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏android系统的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏设置，隐藏窗口所有装饰
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.read_book_temporary);
		listview = (ListView) this.findViewById(R.id.bookread_List);
		this.sdcardExit = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		if (sdcardExit) {
			getFiles(PATH);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, filepathName);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(this);

		} else {
			Toast.makeText(BookReadListTemporary.this, "No sdcard in phone", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * 递归遍历目录下的文件，收集epub、txt、pdf文件
	 * 
	 * @param path：要遍历的路径
	 */
	private void getFiles(String path) {
		File file = new File(path);
		// The skip test compares absolute paths, so it only excludes .android_secure and DCIM
		// directly under /sdcard, not folders of the same name deeper down.
		if (file.isDirectory()
				&& !(PATH + "/.android_secure").equals(file.getAbsolutePath())
				&& !(PATH + "/DCIM").equals(file.getAbsolutePath())) {
			File[] files = file.listFiles();// 获取目录下所有文件
			// listFiles returns null for a directory that cannot be read, which is then skipped.
			if (files != null) {
				for (File f : files) {
					getFiles(f.getAbsolutePath());// 递归遍历
				}
			}
		} else {
			String filePath = file.getAbsolutePath();// 文件绝对路径
			String fileName = file.getName();// 文件名带后缀
			// With no dot, lastIndexOf gives -1 and the whole name is taken, so a file named just
			// "txt" counts. The match is case-sensitive, so "Book.PDF" is left out.
			String type = fileName.substring(fileName.lastIndexOf(".") + 1);// 文件类型
			if (type.equals("epub") || type.equals("txt") || type.equals("pdf")) {
				filepathName.add(fileName);
				filepathPath.add(filePath);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position comes from the adapter built on filepathName, so it indexes filepathPath
		// directly.
		File file = new File(filepathPath.get(position));// 根据路径获取文件
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.fromFile(file));
		// 跳转Activity
		skipAct(intent, BookViewActivity.class);
		// BookViewActivity opens each type in its own reader.
		startActivity(intent);
		Log.e("path==>>",filepathPath.get(position));
	}
	/**
	 * 跳转页面
	 * @param intent
	 * @param activity
	 */
	private void skipAct(Intent intent, Class activity) {
		intent.setClass(this, activity);
	}
}
