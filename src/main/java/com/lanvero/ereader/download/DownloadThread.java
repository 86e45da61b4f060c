/*
 * Runs one download task on its own thread. The constructor opens or reuses a temp file at the
 * save path plus .tmp, and run posts the task's JSON to the download service and appends the
 * response body from where that file ends. A JSON reply is an error report that is only logged,
 * except the upgrade code. For book tasks a finished file is renamed, passed through drm2Android,
 * and its progress and state are updated in BookService before app.downHandler is told.
 */
package com.lanvero.ereader.download;

import android.content.Context;
import android.util.Log;

import com.calladex.drm2Android;
import com.lanvero.ereader.EreaderApp;
import com.lanvero.ereader.db.service.BookService;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.FileUtils;
import com.lanvero.ereader.utils.HttpUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载线程类
 *电子图书下载 
 */
public class DownloadThread extends Thread {

	/**
	 * Stays null when the temp file cannot be opened, which run checks before anything else.
	 */
	private RandomAccessFile saveFile;  // 下载文件
	private int startPos = 0;           // 开始点
	/**
	 * Holds only the size of the last chunk read, not a running total.
	 */
	private int readPos = 0;             // 读取点
	private int endPos = 0;             // 结束点
	private int block = 4 * 1024;      // 每次存储大小
	private Downloader downloader;        // 下载任务
	private String TAG = "E-Reader";
	private BookService bookService = null;
	private EreaderApp app = null;

	// 构造函数
	public DownloadThread(Context context, Downloader downloader){
		this.downloader = downloader;
		try {
			saveFile = new RandomAccessFile(downloader.getSavePath() + ".tmp",
					"rw");
			// An existing temp file's length becomes the resume offset, so a partial earlier
			// download is continued rather than restarted.
			startPos = (int) saveFile.length();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The context must be the EreaderApp instance, or this cast throws ClassCastException.
		this.app = (EreaderApp) context;
		bookService = new BookService(app);
	}

	@Override
	public void run() {
		// The temp file did not open (no folder, no card): the book waits for the next sync.
		if (saveFile == null) {
			if ("book".equals(downloader.getData().optString("type"))) {
				app.downHandler.sendEmptyMessage(Contants.DOWN_REDUCE);
			}
			return;
		}
		JSONObject obj = downloader.getData();
		try {
			// These keys are added to the task's own JSON object, so they remain in it after the
			// request.
			obj.put("drmver", app.session.get("drmver"));
			obj.put("sysver", app.session.get("sysver"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 连接超时
		HttpParams httpParameters = new BasicHttpParams();
		// Both connect and read timeouts are 30 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30 * 1000);

		// 请求下载服务
		HttpPost request = new HttpPost(downloader.getDownPath());

		// 发送请求信息
		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		// 实现HttpResponse接口对象
		HttpResponse httpResponse = null;
		
		try {
			// 发送请求
			StringEntity strEntity = new StringEntity(obj.toString());
			strEntity.setContentEncoding("UTF-8");
			strEntity.setContentType("application/json");

			request.setEntity(strEntity);
			// 发送请求
			httpResponse = httpClient.execute(request);
			// 服务端响应状态
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// 服务端返回JSON表示出错，否则为文件流
                if("json".equals(HttpUtils.jsonOrstream(httpResponse))){
                	try {
						JSONObject jsonObj = new JSONObject(HttpUtils.formater(EntityUtils.toString(httpResponse.getEntity(),HTTP.UTF_8)));
						if("error".equals(jsonObj.getString("state")) && "000".equals(jsonObj.getString("info"))){
							Log.e(TAG,"store webserver error!");
				        }else if("error".equals(jsonObj.getString("state")) && "100".equals(jsonObj.getString("info"))){
				        	Log.e(TAG," send data not whole");
				        }else if("error".equals(jsonObj.getString("state")) && "001".equals(jsonObj.getString("info"))){
				        	Log.e(TAG," Account illegal");
				        }else if("error".equals(jsonObj.getString("state")) && "002".equals(jsonObj.getString("info"))){
				        	Log.e(TAG,"Device is not binding");
				        }else if("error".equals(jsonObj.getString("state")) && "003".equals(jsonObj.getString("info"))){
				        	Log.e(TAG,"Object not exist");
				        }else if("error".equals(jsonObj.getString("state")) && "200".equals(jsonObj.getString("info"))){
				        	Log.e(TAG,"Need to upgrade");
				        	app.handler.sendEmptyMessage(Contants.SYS_TASK_UPDATE);
				        }else{
				        	Log.e(TAG,"Json not support:"+jsonObj.toString());
				        }
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e(TAG, "Exception :"+e.getMessage());
					}
                }else{
                	
                	HttpUtils.getFileName(httpResponse);
    				HttpEntity entity = httpResponse.getEntity();
    				
    				// getContentLength returns -1 when the length is unknown, so only an explicit
    				// zero length takes the failure branch.
    				float length = entity.getContentLength();
    				if(0!=length){
    					// 读取数据
    					DataInputStream inStream = new DataInputStream(entity.getContent());
    					byte[] buffer = new byte[block];
    					int offset = 0;

    					// Both sides skip the bytes already on disk: a 4096-byte temp file skips
    					// the first 4096 response bytes and moves the file pointer to its end, so
    					// new data is appended.
    					inStream.skipBytes(startPos);
    					saveFile.skipBytes(startPos);
    					while ((offset = inStream.read(buffer, 0, block)) > 0) {
    						readPos = offset;

    						// 写入文件
    						saveFile.write(buffer, 0, readPos);
    					}

    					// 下载完毕，关闭所有链接
    					inStream.close();
    					saveFile.close();
    					// The rename comes only after the file is closed, so the final path
    					// appears once the whole body is written.
    					File file = new File(downloader.getSavePath() + ".tmp");
    					file.renameTo(new File(downloader.getSavePath()));
    					Log.d(TAG, "dowload "+downloader.getData().getString("type")+" success");
    					
    					if("book".equals(downloader.getData().getString("type"))){  // 更新下载进度
							bookService.modifyDownloadProgress(downloader.getData().getString("id"),100);
						}
    					// Progress is set to 100 before DRM is applied; the normal state and the
    					// DOWN_REDUCE message follow once drmSaveFile returns, whether it
    					// succeeded or only logged a failure.
    					if("book".equals(downloader.getData().getString("type"))){  // 加密并更新为下载完成状态
    						drmSaveFile(downloader.getData().getString("id"));
							bookService.modifyState(downloader.getData().getString("id"), Contants.EBOOK_STATE_NORMAL);
							app.downHandler.sendEmptyMessage(Contants.DOWN_REDUCE);
						}	
    				}else{
    					// An empty body still counts the book as done for progress and
    					// DOWN_REDUCE, but gives it the exception state, and the temp file is
    					// removed.
    					if("book".equals(downloader.getData().getString("type"))){
    						bookService.modifyDownloadProgress(downloader.getData().getString("id"),100);
							app.downHandler.sendEmptyMessage(Contants.DOWN_REDUCE);
							bookService.modifyState(downloader.getData().getString("id"), Contants.EBOOK_STATE_EXCEPTION);
    					}
    					FileUtils.deleteFile(downloader.getSavePath() + ".tmp"); 
    					Log.e(TAG, "Download failure: file:"+downloader.getData().getInt("id")+" type:"+downloader.getData().getString("type")+" length "+ 0);
    				}
                }
			}else{
				Log.e(TAG, "DownloadThread: Remote host no response");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.e(TAG, "ClientProtocolException :"+e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "IOException :"+e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "JSONException :"+e.getMessage());
		} finally{
			// Runs on every exit from the try: the connection manager is shut down and the temp
			// file closed; the second close after the success path has no effect.
			httpClient.getConnectionManager().shutdown();
			try {
				saveFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 下载的电子图书加密
	 * @param sid
	 */
	public synchronized void drmSaveFile(String sid){
		// The path is built from the book id under the ebook folder, not from the downloader's
		// save path, so a file is processed only when the two point to the same place.
		String spath = Contants.PATH+Contants.PATH_EBOOK+sid+".xhe";
		File file = new File(spath);
		if(file.exists()){
			drm2Android drm2andr = new drm2Android();
			// Init_saveAgent returns a status code; only 0 goes on to EDO_DRMSaveFile, which
			// writes its result over the same file, and the other listed codes are only logged.
			int a=drm2andr.Init_saveAgent("/data/data/com.lanvero.ereader/");
			
			switch (a) {
			case 0: // SUCCESS
				int fd = drm2andr.EDO_DRMSaveFile(file.getPath(), file.getPath());
				// Success means the save call returned the same 0 that Init_saveAgent returned.
				if(fd==a){
					Log.d(TAG,"drm EDO_DRMSaveFile success:"+sid);
				}else{
					Log.e(TAG, "drm EDO_DRMSaveFile fail:"+sid);
				}
				break;
			case -1:
				Log.d(TAG, "drm Init_saveAgent fail:OTHER_ERROR");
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
			}
			// Free_saveAgent runs after every status, including failures and codes with no case.
			drm2andr.Free_saveAgent();
		}else{
			Log.e(TAG, "book file not exists:"+sid);
		}
	}
	
	public void updataDownprogress(String sid, final float length){
		synchronized(app){
			// The percent is computed in float and cut to int: 512000 bytes of a 1024000-byte book
			// gives 50. Locking on app serializes this update with other code that locks app.
			int pro = (int) (100*length/bookService.getBook(sid).getSize());
			bookService.modifyDownloadProgress(sid, pro);
		}
	}
}
