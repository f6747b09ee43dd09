/*
 * Sends tagged messages to Logcat, or appends text records to feed, location and exception files
 * under dir. Every file record goes through recordLog, which creates the folder when needed and
 * either appends to or replaces the target file, catching any write failure.
 */
package com.drarivex.android.util;

import android.location.Location;
import android.util.Log;

import com.drarivex.android.http.HttpNoConnectException;
import com.pi.common.util.CachePathUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Appends plain-text records to files in the log folder of the app's cache folder. The folder path is resolved once, when
 * the class loads.
 */
public class LogUtil {
	public static String dir = new File(CachePathUtil.getInstance().getMainPath(), "log").getPath();
	public static String exction;
	public static void d(String tag, String msg){
		Log.d(tag, msg);
	}
	public static void i(String tag, String msg){
		Log.i(tag, msg);
	}
	public static void recordService(String tag, String content){
		StringBuffer sber = new StringBuffer();
		// A trailing newline keeps each service record on its own line, e.g. "Tag:service-text".
		sber.append(tag).append(":service-").append(content).append("\n");
		recordLog(dir, "feed.txt", sber.toString(), true);
	}
	public static void recordLocationLog(String tag, Location location) {
		StringBuffer sber = new StringBuffer();
		// Produces lines such as "tag:provider-gps,lat-1.5-,lon2.5", one per fix.
		sber.append(tag).append(":provider-").append(location.getProvider()).append(",lat-").append(location.getLatitude()).append("-,lon").append(location.getLongitude()).append("\n");
		recordLog(dir, "lcoation.txt", sber.toString(), true);
	}
	public static void recordException(String tag, String info) {
		recordLog(dir, "exception.txt", 
				"time:"+DateTimeUtil.getDateTiemForFileName() + "," +
				"tag:" + tag + "," +
				"message:" + info,
				true);

	}
	
	/**
	 * Exceptions of type HttpNoConnectException return at once and leave no record. Other
	 * exceptions are printed to standard error and appended with their message and stack frames.
	 */
	public static void recordException(String tag, Exception e) {
		// missing connections are not logged
		if(e instanceof HttpNoConnectException){
			return;
		}
		e.printStackTrace();
		String stackTrace = "";
		// Builds one frame per line, in the order getStackTrace returns them.
		for(int i=0;i<e.getStackTrace().length;i++){
			stackTrace += e.getStackTrace()[i].toString()+"\n";
		}
		recordLog(dir, "exception.txt", 
				"time:"+DateTimeUtil.getDateTiemForFileName() + "," +
				"tag:" + tag + "," +
				"message:" + e.getMessage() + "," +
				"stackTrace:"+stackTrace,
				true);
		
	}

	/**
	 * 写入日志
	 * @param savePathStr
	 * @param saveFileName
	 * @param data
	 */
	public static void recordLog(String savePathStr,String saveFileName,String data	,boolean saveType) {

		FileOutputStream fos = null;
		try {
			File savePath = new File(savePathStr);
			if(!savePath.exists() ){
				savePath.mkdirs();
			}
			File saveFile = new File(savePathStr, saveFileName);
			// With saveType false, an existing file is deleted and recreated, so the record
			// replaces its contents. With saveType true, the record is appended, and the file is
			// created first if it is absent.
			if( !saveType && saveFile.exists() ){
				saveFile.delete();
				saveFile.createNewFile();
				fos = new FileOutputStream(saveFile, saveType);
			} else if(saveType && saveFile.exists() ){
				fos = new FileOutputStream(saveFile, saveType);
			} else if(saveType && !saveFile.exists() ){
				saveFile.createNewFile();
				fos = new FileOutputStream(saveFile, saveType);
			}

			fos.write(data.getBytes());
			fos.close();
		} catch(Exception e) {
			return;
		} finally {
			// The finally block also closes the stream when write throws. After a successful
			// close, a second close on a FileOutputStream has no effect.
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
