/*
 * Fixes the app's folder layout of cache, image and log paths, resolved through FileUtil.getDir by
 * one instance built when the class loads. The image folder under external storage is created
 * directly, with a .nomedia marker, both in the constructor and on each getImagePath call when the
 * folder is missing. deleteCache removes two cache entries and three log files by name.
 */
package com.drarivex.android.util;

import android.os.Environment;
import com.pi.common.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class SavePathUtil {
	
	/**
	 * Built eagerly, so the folder setup in the constructor runs the first time the class is used.
	 */
	private static SavePathUtil instance = new SavePathUtil();
	
	private final String APP_PATH = "getcai";
	private  String CACHE_PATH = "/"+APP_PATH+"/cache/";
	private  String IMAGE_PATH = "/"+APP_PATH+"/image/";
	private		String LOG_PATH = "/"+APP_PATH+"/log/";

	private		String SAVE_ME_PATH;
	private		String SAVE_FRIEND_PATH;
	private SavePathUtil(){
		FileUtil.getDir(CACHE_PATH);

		// keep downloaded images out of the media scanner
		File nomediaFile= new File(Environment.getExternalStorageDirectory(), IMAGE_PATH);
		// The .nomedia file is created only together with a new folder, so an image folder that
		// already exists gets no new marker.
		if(!nomediaFile.exists())
		{
			nomediaFile.mkdirs();
			try {
				nomediaFile = new File(nomediaFile, ".nomedia");
				nomediaFile.createNewFile();
			} catch (IOException e) {
				LogUtil.recordException(this.toString(), e);
			}
		}

		FileUtil.getDir(IMAGE_PATH);
		FileUtil.getDir(LOG_PATH);
		
	}
	
	public static SavePathUtil getInstance(){
		return instance;
	}
	
	
	public String getImagePath(){
		// Recreates the folder and its .nomedia marker if the folder was removed after start-up.
		File nomediaFile= new File(Environment.getExternalStorageDirectory(), IMAGE_PATH);
		if(!nomediaFile.exists())
		{
			nomediaFile.mkdirs();
			try {
				nomediaFile = new File(nomediaFile, ".nomedia");
				nomediaFile.createNewFile();
			} catch (IOException e) {
				LogUtil.recordException(this.toString(), e);
			}
		}
		
		
		// The trailing slash lets callers append a file name directly, as ImageManageUtil does
		// with "<name>.jpg".
		return FileUtil.getDir(IMAGE_PATH).toString()+"/";
	}
	public String getLogPath(){
		return FileUtil.getDir(LOG_PATH).toString()+"/";
	}
	public String getCachePath(){
		return FileUtil.getDir(CACHE_PATH).toString()+"/";
	}
	/**
	 * Each target is checked before deletion, so missing files are skipped. The log files use the
	 * same names that LogUtil writes: feed.txt, lcoation.txt and exception.txt.
	 */
	public void deleteCache(){
		File cacheFile = null;
		
		cacheFile = new File(getCachePath(),"friend");
		if(cacheFile.exists()){
			cacheFile.delete();
		}
		
		cacheFile = new File(getCachePath(),"tag");
		if(cacheFile.exists()){
			cacheFile.delete();
		}
		
		cacheFile = new File(getLogPath(),"feed.txt");
		if(cacheFile.exists()){
			cacheFile.delete();
		}
		cacheFile = new File(getLogPath(),"lcoation.txt");
		if(cacheFile.exists()){
			cacheFile.delete();
		}
		
		cacheFile = new File(getLogPath(),"exception.txt");
		if(cacheFile.exists()){
			cacheFile.delete();
		}
	}
	
}
