/*
 * Fetches a bitmap synchronously on the background path through `ImageDownloader`, passing the
 * target file name and the URL. The bitmap is kept for `getBitmap`, and `SyncImageLoaderTask`
 * reads it in its completion callback.
 */
package com.drarivex.android.task;

import android.graphics.Bitmap;

import com.drarivex.android.util.ImageDownloader;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.LogUtil;

public class GetImageTask extends GenericTask{
	/**
	 * Stays null until a run succeeds; a failed run leaves whatever value it held before.
	 */
	private Bitmap bit;
	private String fullFileName;
	private String url;
	
	public GetImageTask(String saveFileName, String url){
		this.fullFileName = saveFileName;
		this.url = url;
	}
	
	public Bitmap getBitmap(){
		return bit;
	}
	
	@Override
	public TaskResult _doInBackground(TaskParams... params) {
		TaskResult result;
		try{
			ImageDownloader imageDownloader = new ImageDownloader();
			// Both size arguments are the screen width.
			this.bit = imageDownloader.getSynchroBitmap(this.fullFileName, this.url, ImageManageUtil.getScreenWidth(), ImageManageUtil.getScreenWidth());
			
			result = TaskResult.OK;
		}catch (Exception e){
			LogUtil.recordException(toString(), e);
			result = TaskResult.FAILED;
		}
		
		return result;
	}

}
