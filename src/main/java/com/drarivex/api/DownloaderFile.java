/*
 * Downloads an image by GET, decodes it into a Bitmap kept in result, and writes it out as a JPEG
 * file named saveFileName, reporting progress to an optional BitmapDownloaderTask. handleHttpGet
 * signals the start and calls getContent. getReponseValue, given the response, checks the status,
 * buffers the whole body in memory, decodes it and saves it. The file is written from the decoded
 * Bitmap, so its bytes are a new JPEG encoding rather than a copy of the downloaded data.
 */
package com.drarivex.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.drarivex.android.assist.Synchronous;
import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.util.ImageDownloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;

public class DownloaderFile extends HttpGetResponse<Bitmap> {
	private ImageDownloader.BitmapDownloaderTask bitmapDownloaderTask;
    private Synchronous synchronous;
    private String saveFileName;
	public DownloaderFile(String saveFileName,String url,ImageDownloader.BitmapDownloaderTask bitmapDownloaderTask) {
		this.sendProgress(0, 0, 0);
		this.setUrl(url);
		this.saveFileName=saveFileName;
		this.bitmapDownloaderTask=bitmapDownloaderTask;
	}
	
	public DownloaderFile(String saveFileName,String url) {
		this.setUrl(url);
		this.saveFileName=saveFileName;
	}

	

	@Override
	public void handleHttpGet() throws Exception {
		this.sendProgress(1, 0,
				0);
	
		this.getContent();
	}
	@Override
	public String getReponseValue(HttpResponse response) throws Exception {
		HttpEntity lHttpEntity = response.getEntity();
		InputStream inputStream = null;
		try {
			int lStatus = response.getStatusLine().getStatusCode();
			// A status other than 200 is logged and thrown as an HttpException before any file is
			// touched.
			if (lStatus != 200) {
				Log.w(this.toString(), "从" + this.getUrl() + "中下载图片时出错!,错误码:"
						+ lStatus);
				HttpException lHttpException = new HttpException();
				throw lHttpException;
			}
			HttpEntity entity = response.getEntity();
			long totalSize = entity.getContentLength();
			//向UI发送消息
			this.sendProgress(1, totalSize,
					0);
			if (entity != null) {
				File file = new File(saveFileName);
				inputStream = entity.getContent();
				
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
			    // The body is read in chunks of up to 128 bytes, so a 300-byte body can send
			    // status 2 with counts 128, 256 and 300.
			    byte[] buffer = new byte[128];
			    int ch = 0;
				// 判断是否下载完成
			    while ((ch=inputStream.read(buffer)) != -1) {
			    	bao.write(buffer, 0, ch);
			    	//向UI发送消息
					this.sendProgress(2,
							totalSize, bao.size());
			    }
			    //bitmap数据
			    byte[] data = bao.toByteArray();
			    Bitmap bitmap=BitmapFactory.decodeByteArray(data, 0, data.length);
			    // A body that is no image fails before the file is opened, so the file is not emptied.
			    if (bitmap == null)
			    	throw new HttpException("not an image: " + this.getUrl());
			    FileOutputStream ops = new FileOutputStream(file);
			    // Quality 100 is the highest JPEG setting.
			    if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ops)){
				    ops.flush();
				    ops.close();
			    }
			    // result is set only after the file has been written, so any failure above leaves
			    // it unset.
			    this.result=bitmap;
			    //通知UI下载完成
			    this.sendProgress(3, totalSize,
						totalSize);
			}
		} catch (Exception e) {
			Log.w(this.toString(), "Error while"
					+ "retrieving bitmap from " + this.getUrl(), e);
			throw e;
		}
		return null;
	}
	
	
	
	
	/**
	 * 向UI发送下载进度
	 * 
	 * @param status
	 */
	private void sendProgress(int status, long total, long currendTotal) {
		if (bitmapDownloaderTask != null) {
			synchronous = new Synchronous(status, total, currendTotal);
			bitmapDownloaderTask.doPublishProgress(synchronous);
		}
	}
}
