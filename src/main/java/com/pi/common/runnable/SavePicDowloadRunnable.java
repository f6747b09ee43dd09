/*
 * Downloads a picture into a getcai folder under the public Pictures directory. It then asks the
 * media scanner to index the file so it appears in the gallery, and sends the saved path to the
 * handler with message 1.
 */
package com.pi.common.runnable;

import android.media.MediaScannerConnection;
import android.os.Environment;

import com.drarivex.android.util.LogUtil;
import com.pi.common.PiApplication;
import com.pi.common.api.DownloadFile;

import java.io.File;

/**
 * 把大图保存到相册目录（Pictures/getcai/名字.jpg）。消息：1 成功，3 失败。
 */
public class SavePicDowloadRunnable extends BaseRunnable {

	private String url;

	public SavePicDowloadRunnable(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		try {
			// the picture name is the last path segment of the url
			String path = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
			// A url ending in /a/b123/ gives the name b123 and the file b123.jpg; a url with no
			// slash at all uses the whole string.
			String name = path.substring(path.lastIndexOf('/') + 1);
			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "getcai");
			File file = new DownloadFile().downloadFile(url, new File(dir, name + ".jpg").getAbsolutePath());
			MediaScannerConnection.scanFile(PiApplication.mContext, new String[] { file.getAbsolutePath() }, null, null);
			obtainMessage(1, file.getAbsolutePath());
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
			obtainMessage(3);
		}
	}
}
