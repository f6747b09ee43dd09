/*
 * Downloads a URL by GET and streams the body straight into the file named saveFileName, reporting
 * progress to an optional BitmapDownloaderTask. handleHttpGet signals the start and calls
 * getContent. getReponseValue, given the response, checks the status, copies the bytes and reports
 * each step. No Bitmap is decoded here, so result is never set and the return value is null.
 */
package com.drarivex.api;

import android.graphics.Bitmap;
import android.util.Log;

import com.drarivex.android.assist.Synchronous;
import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.util.ImageDownloader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;

/**
 * 
 * 按照byte文件下载
 */
public class DowloadImage extends HttpGetResponse<Bitmap> {
	private ImageDownloader.BitmapDownloaderTask bitmapDownloaderTask;
	private Synchronous synchronous;
	private String saveFileName;
	public DowloadImage(String saveFileName,String url,ImageDownloader.BitmapDownloaderTask bitmapDownloaderTask) {
		this.sendProgress(0, 0, 0);
		this.setUrl(url);
		this.saveFileName=saveFileName;
		this.bitmapDownloaderTask=bitmapDownloaderTask;
	}
	
	/**
	 * Without a task, each sendProgress call does nothing and the download runs silently.
	 */
	public DowloadImage(String saveFileName,String url) {
		this.setUrl(url);
		this.saveFileName=saveFileName;
	}

	/**
	 * 开始下载
	 */
	@Override
	public void handleHttpGet() throws Exception {
		this.sendProgress(1, 0,
				0);
	
		this.getContent();
	}
	/**
	 * 在此处下载图片
	 */
	@Override
	public String getReponseValue(HttpResponse response) throws Exception {
		HttpEntity lHttpEntity = response.getEntity();
		BufferedOutputStream output = null;
		try {
			int lStatus = response.getStatusLine().getStatusCode();
			// Any status other than 200, such as 404, is logged and thrown as an HttpException
			// before the output file is opened.
			if (lStatus != 200) {
				Log.w(this.toString(), "从" + this.getUrl() + "中下载图片时出错!,错误码:"
						+ lStatus);
				HttpException lHttpException = new HttpException();
				throw lHttpException;
			}
			HttpEntity entity = response.getEntity();
			// HttpEntity reports a negative length when the size is unknown, so total can be -1 in
			// the progress messages.
			long totalSize = entity.getContentLength();
			//向UI发送消息
			this.sendProgress(1, totalSize,
					0);
			if (entity != null) {
				File file = new File(saveFileName);
				InputStream inputStream = null;
				BufferedInputStream bufferedInputStream = null;
				inputStream = entity.getContent();
				bufferedInputStream = new BufferedInputStream(inputStream, 8192);
				output = new BufferedOutputStream(new FileOutputStream(
						saveFileName), 8192);
				int byteRead = 0;
				int alreadyDowload = 0;
				// 判断是否下载完成
				while ((byteRead = bufferedInputStream.read()) != -1) {
					output.write(byteRead);
					alreadyDowload++;
					//向UI发送消息
					this.sendProgress(2,
							totalSize, alreadyDowload);
				}
				//向UI发送消息
				this.sendProgress(
						3, totalSize,
						totalSize);
			}
		} catch (Exception e) {
			Log.w(this.toString(), "Error while"
					+ "retrieving bitmap from " + this.getUrl(), e);
			throw e;
		}finally{
			// The output is flushed and closed whether the copy ends normally or throws.
			if (output != null) {
				output.flush();
				output.close();
			}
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
