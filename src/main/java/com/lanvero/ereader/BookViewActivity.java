/*
 * Sends a book to the reader activity that matches its format, then finishes itself. When started
 * with a file Uri it picks the reader by the path's ending. Otherwise it takes the Book stored in
 * the app session, picks by its docType and builds the path from the ebook directory and the
 * book's name. Encrypted xhe books first ask the native DRM agent for their real type, are
 * decrypted into Contants.BOOK_TEMP, and that temp file is opened instead. The field bookFile
 * doubles as the success signal between decrypt and the xhe branch.
 */
package com.lanvero.ereader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.calladex.drm2Android;
import com.lanvero.ereader.epub.view.EpubView;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.paper.PaperActivity;
import com.lanvero.ereader.pdf.activity.PdfMainAct;
import com.lanvero.ereader.txt.view.TxtView;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BookViewActivity extends BaseActivity {

	/**
	 * openFlag:判断是通过哪儿个按钮打开该书的
	 */
	private int openflag;


	/**
	 * 电子书文件
	 */
	private File bookFile;

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏android系统的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		Uri data = getIntent().getData();
		// Defaults to 0 when no "openFlag" extra is sent; it is passed on to the reader as "open".
		openflag = getIntent().getIntExtra("openFlag", 0);

		if (data != null) {
			this.readBook(data);
		} else {
			// The session must already hold a Book under "book", or readBook(Book) fails on a null
			// book.
			Book book = (Book) app.session.get("book");

			this.readBook(book);

		}
	}

	private void readBook(Book book) {
		String ext = book.getDocType();
		Intent intent;
		// When docType is null no branch runs, so no reader starts and the activity stays open.
		if (ext != null) {
			if ("pdf".equals(ext)) {
				// For example, name "Walden" with docType "pdf" gives Contants.PATH +
				// Contants.PATH_EBOOK + "Walden.pdf". The pdf reader gets the name under
				// "bookname", while the epub and txt readers get it under "BookName".
				bookFile = new File(Contants.PATH + Contants.PATH_EBOOK
						+ book.getName() + ".pdf");
				intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(bookFile));
				intent.setClass(this, PdfMainAct.class);
				intent.putExtra("bookname", book.getName());
				intent.putExtra("open", openflag);
				startActivity(intent);
				finish();
			} else if ("epub".equals(ext)) {
				bookFile = new File(Contants.PATH + Contants.PATH_EBOOK
						+ book.getName() + ".epub");
				intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(bookFile));
				intent.setClass(this, EpubView.class);
				intent.putExtra("BookName", book.getName());
				intent.putExtra("BookId", book.getId());
				intent.putExtra("open", openflag);
				startActivity(intent);
				finish();
			} else if ("txt".equals(ext)) {
				bookFile = new File(Contants.PATH + Contants.PATH_EBOOK
						+ book.getName() + ".txt");
				intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(bookFile));
				intent.setClass(this, TxtView.class);
				intent.putExtra("BookName", book.getName());
				intent.putExtra("BookId", book.getId());
				intent.putExtra("open", openflag);
				startActivity(intent);
				finish();
			} else if ("zip".equals(ext)) {
				// zip格式交给PaperActivity打开
				bookFile = new File(Contants.PATH + Contants.PATH_EBOOK
						+ book.getName() + ".zip");
				intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(bookFile));
				intent.setClass(this, PaperActivity.class);
				startActivity(intent);
				finish();
			} else if ("xhe".equals(ext)) {
				Log.e(TAG, "open xhe doc");
				// Encrypted files are stored under the book's sid rather than its name.
				String filePath = Contants.PATH + Contants.PATH_EBOOK
						+ book.getSid() + ".xhe";
				File file = new File(filePath);
				if (file.exists()) {
					bookFile = new File(Contants.BOOK_TEMP);
					// The intent already points at the temp file that decrypt will write. bookFile
					// is then cleared so that only a successful open inside decrypt sets it again.
					intent = new Intent(Intent.ACTION_VIEW,
							Uri.fromFile(bookFile));
					bookFile = null;
					// 获取加密文件的实际类型
					drm2Android drm = new drm2Android();
					// This agent is initialised only to ask for the file type and is freed right
					// after; decrypt initialises its own.
					drm.Init_agent((String) app.session.get("deviceId"),
							new String(drm.DRM_GetClientAgentVersion()),
							filePath, "/data/data/com.lanvero.ereader/");
					
					int code = drm.EDO_DRMGetFileType(file.getPath());
					drm.Free_agent();
					// -1 means the type could not be read, 0 is txt, 1 is pdf and 2 is epub; any
					// other code is reported as unsupported.
					switch (code) {
					case -1:
						Toast.makeText(this, "Book file deleted or damage!", Toast.LENGTH_SHORT).show();
						Log.e(this.TAG, book.getSid()+":getter file type fail!");
						finish();
						break;
					case 0:
						// decrypt file into temp file
						decrypt(file.getPath());
						if (bookFile == null) break; // the DRM agent refused it, or the temp file failed
						intent.setClass(this, TxtView.class);
						intent.putExtra("BookName", book.getName());
						intent.putExtra("BookId", book.getId());
						intent.putExtra("open", openflag);
						startActivity(intent);
						Log.e(TAG, "open txt :" + book.getSid());
						finish();
						break;
					case 1:
						Log.e(TAG, "open pdf :" + book.getSid());
						decrypt(file.getPath());
						if (bookFile == null) break; // the DRM agent refused it, or the temp file failed
						intent.setClass(this, PdfMainAct.class);
						intent.putExtra("bookname", book.getName());
						intent.putExtra("open", openflag);
						startActivity(intent);
						finish();
						break;
					case 2:
						// decrypt file into temp file
						decrypt(file.getPath());
						if (bookFile == null) break; // the DRM agent refused it, or the temp file failed
						intent.setClass(this, EpubView.class);
						intent.putExtra("BookName", book.getName());
						intent.putExtra("BookId", book.getId());
						intent.putExtra("open", openflag);
						startActivity(intent);
						Log.e(TAG, "open epub :" + book.getSid());
						finish();
						break;
					default:
						Log.e(TAG, "Temporarily don't support the types of files! TYPE_CODE:"+code);
						Toast.makeText(this, "Temporarily don't support the types of files!",Toast.LENGTH_SHORT).show();
						finish();
						break;
					}
				} else {
					Log.d(TAG, "not find book id:" + book.getSid());
					Toast.makeText(this, getString(R.string.open_book_notfound), Toast.LENGTH_SHORT).show();
					finish();
				}

			} else {
				Log.e(TAG, "Without the support of file formats! DOCTYPE:"+ext);
				Toast.makeText(this, "Without the support of file formats !",Toast.LENGTH_SHORT).show();
				finish();
				
			}
		}
	}

	private void readBook(Uri uri) {
		app.session.remove("book"); // a book opened by its file is not the shelf's book
		bookFile = new File(uri.getPath());
		// endsWith checks only the final letters, so "/sdcard/mypdf" with no dot also matches. A
		// path with any other ending starts nothing, and the activity stays open.
		if (uri.getPath().endsWith("pdf")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(bookFile));
			intent.setClass(this, PdfMainAct.class);
			startActivity(intent);
			finish();
		} else if (uri.getPath().toString().endsWith("epub")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(bookFile));
			intent.setClass(this, EpubView.class);
			startActivity(intent);
			finish();
		} else if (uri.getPath().toString().endsWith("txt")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(bookFile));
			intent.setClass(this, TxtView.class);
			startActivity(intent);
			finish();
		}
		bookFile = null;
	}

	private void decrypt(String path) {
		// Reads in 1024-byte blocks, and len rounds the encrypted file's size up to whole blocks.
		// For example, 2500 bytes is 2 whole blocks with 452 bytes left over, so 3 reads.
		int bleng = 1024;
		byte[] buf;
		drm2Android drm = new drm2Android();
		// Removes any earlier temp file before a new one is written.
		FileUtils.deleteFile(Contants.BOOK_TEMP);
		int s1 = drm.Init_agent((String) app.session.get("deviceId"),
				new String(drm.DRM_GetClientAgentVersion()), path,
				"/data/data/com.lanvero.ereader/");
		// The init result is only logged; the open call below decides whether decryption goes on.
		Log.d(TAG, "drm.Init_agent:" + ((s1 == 0) ? "success" : "failure"));
		int s = drm.EDO_DRMfopen(path, "rb+");
		if (s == 0) {
			// Setting bookFile here tells readBook(Book) to continue, and the catch blocks below
			// clear it again.
			bookFile = new File(path);
			int len = (int) (bookFile.length() / bleng);
			if (bookFile.length() % bleng != 0)
				len++;
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(Contants.BOOK_TEMP);
				for (int i = 0; i < len; i++) {
					// Each call returns decrypted bytes from the agent's current position, so
					// blocks must be read in order.
					buf = drm.EDO_DRMfread(bleng, 1);
					// Each write takes the whole array the agent returned, so the temp file's size
					// follows what EDO_DRMfread returns, not bleng.
					out.write(buf);
				}
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				bookFile = null; // no temp file to open
				finish();
			} catch (IOException e) {
				e.printStackTrace();
				bookFile = null; // the temp file is partly written
				finish();
			} finally {
				// Closing the temp file and the DRM file and freeing the agent run whether or not
				// writing the temp file fails.
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				drm.EDO_DRMfclose();
				drm.Free_agent();
			}
		} else {
			Log.d(TAG, "drm.EDO_DRMfopen:" + s);
			// This path leaves bookFile null, so the caller's switch stops without starting a
			// reader.
			drm.EDO_DRMfclose();
			drm.Free_agent();
			Toast.makeText(this, "Drm Exception!drm.EDO_DRMfopen"+s,Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	protected void onDestroy() {
		// Asks the VM for a garbage collection before the normal teardown; the VM may ignore the
		// request.
		System.gc();
		super.onDestroy();
	}



}
