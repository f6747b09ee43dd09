/*
 * Downloads a URL to a local file through the thread-safe client with the shared cookie store. It
 * writes to path plus ".tmp" first and renames that file to path only after the whole body is
 * copied, so an interrupted copy leaves only the .tmp file behind.
 */
package com.pi.common.api;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpException;
import com.drarivex.android.util.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 下载文件到本地路径（先写临时文件，完成后改名）
 */
public class DownloadFile {

	public File downloadFile(String url, String path) throws Exception {
		DefaultHttpClient httpClient = HttpUtil.getThreadSafeHttpClient();
		if (GetcaiApplication.persistentCookieStore != null) {
			httpClient.setCookieStore(GetcaiApplication.persistentCookieStore);
		}
		File file = new File(path);
		File tmp = new File(path + ".tmp");
		try {
			HttpResponse response = httpClient.execute(new HttpGet(url));
			int code = response.getStatusLine().getStatusCode();
			// Any status other than 200, or a response with no body, fails here, before any
			// directory or file is created.
			if (code != HttpStatus.SC_OK || response.getEntity() == null) {
				throw new HttpException("code:" + code);
			}
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			InputStream in = response.getEntity().getContent();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			// If the rename fails, the temporary file is removed and the call throws, so a
			// returned File always exists under path.
			if (!tmp.renameTo(file)) {
				tmp.delete();
				throw new HttpException("cannot write " + path);
			}
			return file;
		} finally {
			// The connection manager is shut down on every exit, including thrown errors.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
