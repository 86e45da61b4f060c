/*
 * Holds one download task: the service path to request, the local path to save to, and the JSON
 * body sent with the request, which DownloadThread reads and adds keys to.
 */
package com.lanvero.ereader.download;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载任务类
 *下载详细信息
 */
public class Downloader {
	private String downPath; // 下载的服务地址
	private String savePath; // 保存的文件地址
	private JSONObject data; // 下载请求参数

	/**
	 * 电子图书下载
	 * @param email
	 * @param deviceId
	 * @param type
	 * @param id
	 * @param downPath
	 * @param savePath
	 */
	public Downloader(String email, String deviceId, String type, String id, String downPath, String savePath){
		super();
		this.downPath = downPath;
		this.savePath = savePath;
		// This constructor fixes downDot at "0"; the other fields come from the arguments.
		data = new JSONObject();
		try{
			data.put("email", email);
			data.put("deviceId", deviceId);
			data.put("type", type);
			data.put("id", id);
			data.put("downDot", "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 电子图书下载
	 * @param data
	 * @param downPath
	 * @param savePath
	 */
	public Downloader(JSONObject data, String downPath, String savePath){
		super();
		
		// The given object is kept as is, not copied, so later changes on either side, such as the
		// keys DownloadThread adds, are shared.
		this.data = data;
		this.downPath = downPath;
		this.savePath = savePath;
	}
	
	public JSONObject getData() {
		return data;
	}
	
	public void setData(JSONObject data) {
		this.data = data;
	}

	public String getDownPath() {
		return downPath;
	}
	public void setDownPath(String downPath) {
		this.downPath = downPath;
	}
	public String getSavePath() {
		return savePath;
	}
	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}
}
