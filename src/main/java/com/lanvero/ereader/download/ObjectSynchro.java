/*
 * Synchronizes one object's metadata with the store on its own thread: run posts the account,
 * device, last sync time and object id as JSON, then reads the reply's state and info. On success
 * it builds a Book from the reply, inserts it or updates the stored copy through BookService,
 * records the reply's time as its sync time, and for a newly stored book with a cover queues a
 * DownloadThread for the image in app.downloadPool. Each parsed reply ends with message 1 to
 * app.syncHandler unless something other than a JSONException is thrown; a non-200 status or a
 * transport failure sends nothing.
 */
package com.lanvero.ereader.download;

import android.content.Context;
import android.util.Log;

import com.lanvero.ereader.EreaderApp;
import com.lanvero.ereader.db.service.BookService;
import com.lanvero.ereader.model.Book;
import com.lanvero.ereader.utils.Contants;
import com.lanvero.ereader.utils.HttpUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
 * 对象同步
 *
 */
public class ObjectSynchro extends Thread {

	private String email;
	private String deviceId;
	private String synTime;
	private String type;
	private String id;
	private Context context;
	private String TAG = "E-Reader";
	private BookService bookService = null;
	private EreaderApp app = null;
	
	
	
	public ObjectSynchro(Context context,String email, String deviceId,
			String synTime, String type, String id) {
		super();
		this.email = email;
		this.deviceId = deviceId;
		this.synTime = synTime;
		this.type = type;
		this.id = id;
		this.context = context;
		this.app = (EreaderApp) context;
		bookService = new BookService(context);
	}
	
	@Override
	public void run() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("email", this.email);
			obj.put("deviceId", this.deviceId);
			// A null or empty sync time is replaced by the fixed text shown.
			obj.put("synTime", (this.synTime==null||"".equals(this.synTime))?"0000-00-00 00:00:00":this.synTime);
			obj.put("type", this.type);
			obj.put("id", this.id);
			obj.put("drmver", app.session.get("drmver"));
			obj.put("sysver", app.session.get("sysver"));
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "Exception :"+e.getMessage());
		}
		
		// 连接超时
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30 * 1000);

		// 请求同步服务
		HttpPost request = new HttpPost("http://store.example/deviceObjectSynchro.action");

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
				try {
					String responseStr = HttpUtils.formater(EntityUtils.toString(httpResponse.getEntity(),HTTP.UTF_8));
					JSONObject jsonObj = new JSONObject(responseStr);
					// Error codes are only logged, except 200, which also asks app.handler to run
					// SYS_TASK_UPDATE.
					if("error".equals(jsonObj.getString("state")) && "000".equals(jsonObj.getString("info"))){
						Log.e(TAG,"store webserver error!");
			        } else if("error".equals(jsonObj.getString("state")) && "100".equals(jsonObj.getString("info"))){
			        	Log.e(TAG,"send data not whole");
			        } else if("error".equals(jsonObj.getString("state")) && "001".equals(jsonObj.getString("info"))){
			        	Log.d(TAG,"Account illegal");
			        } else if("error".equals(jsonObj.getString("state")) && "002".equals(jsonObj.getString("info"))){
			        	Log.d(TAG,"Device is not binding");
			        } else if("error".equals(jsonObj.getString("state")) && "003".equals(jsonObj.getString("info"))){
			        	Log.d(TAG,"ebook not found");
			        } else if("error".equals(jsonObj.getString("state")) && "004".equals(jsonObj.getString("info"))){
			        	Log.d(TAG,"book Need not synchronous");
			        } else if("error".equals(jsonObj.getString("state")) && "200".equals(jsonObj.getString("info"))){
			        	Log.e(TAG,"Need to upgrade");
			        	app.handler.sendEmptyMessage(Contants.SYS_TASK_UPDATE);
			        } else if("success".equals(jsonObj.getString("state"))){
			        	Log.d(TAG,"start sync a book");
			        	// A success reply must carry time and an info object with every field read
			        	// below; any missing one throws JSONException, which still sends the sync
			        	// message.
			        	String time = jsonObj.getString("time");
			        	
			        	JSONObject bookInfo = jsonObj.getJSONObject("info");
			        	Book book = new Book();
			        	book.setSid(bookInfo.getString("id"));
			        	book.setType(bookInfo.getString("type"));
			        	book.setName(bookInfo.getString("name"));
			        	book.setAuthor(bookInfo.getString("author"));
			        	book.setPublish(bookInfo.getString("publish"));
			        	book.setSysnopsis(bookInfo.getString("sysnopsis"));
			        	book.setList(bookInfo.getString("list"));
			        	book.setSort(bookInfo.getString("sort"));
			        	book.setPublishDate(bookInfo.getString("times"));
			        	book.setSize(bookInfo.getInt("size"));
			        	book.setUpdateTime(time);
			        	book.setLocalPath(bookInfo.getString("file"));
			        	// The image field is stored as the cover path and is also read as a flag:
			        	// only "yes" queues a cover download.
			        	book.setBookImgPath(bookInfo.getString("image"));
			        	
			        	// The book is inserted when no row has its id and updated otherwise; a
			        	// cover download is queued only after an insert.
			        	if(bookService.getBook(book.getSid())==null){
			        		bookService.saveBookInfo(book);
			        		if("yes".equals(book.getBookImgPath())){ // 下载电子图书封面
			        			String imgFolder = Contants.PATH+Contants.PATH_EBOOK_IMG;
			        			String imgPath = imgFolder+book.getSid()+".jpg";
			        			// The cover path is built from the id in the reply, so it is
			        			// checked to stay inside the image folder before any download is
			        			// queued.
			        			if(isInsideFolder(imgFolder, imgPath)){
			        				Downloader downloadTask = new Downloader(email, deviceId, "image", book.getSid(), "http://store.example/deviceDownObject.action", imgPath);					
			        				// The image task runs through the same DownloadThread; with
			        				// type image it skips the book progress, DRM and state steps.
			        				app.downloadPool.execute(new DownloadThread(context,downloadTask));
			        			}else{
			        				Log.e(TAG,"Invalid book id for image:"+book.getSid());
			        			}
			        		}
			        	}else{
			        		bookService.update(book);
			        	}
			        	//更新同步时间
			        	bookService.modifyUpdatetime(time, bookInfo.getString("id"));
			        	Log.d(TAG,"end sync a book");
			        } else{
			        	Log.e(TAG,"Json not support:"+jsonObj.toString());
			        }
					// Sent after any parsed reply, matching the catch below, so the sync handler
					// hears back whether the reply was an error or a success.
					app.syncHandler.sendEmptyMessage(1);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, "Exception :"+e.getMessage());
					app.syncHandler.sendEmptyMessage(1);
				}
			} else{
				Log.d(TAG, "Remote host no response");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception :"+e.getMessage());
		}finally{
			httpClient.getConnectionManager().shutdown();;
		}
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links, and requires the folder plus
	 * a separator as prefix: for folder /a/img, /a/img/1.jpg passes while /a/img2/1.jpg and
	 * /a/img/../x.jpg fail. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
