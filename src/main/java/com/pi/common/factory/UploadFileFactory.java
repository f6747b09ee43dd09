/*
 * Posts one local file to a given url as a multipart form that carries a token field and the file
 * part.
 */
package com.pi.common.factory;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpException;
import com.drarivex.android.http.HttpPostResponse;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * 上传一个文件（multipart：csrfmiddlewaretoken 和 file，文件名即为服务器上的名字）
 */
public class UploadFileFactory extends HttpPostResponse<String> {

	private File file;

	public UploadFileFactory(String url, File file) {
		this.file = file;
		setUrl(url);
	}

	@Override
	public HttpEntity getHttpEntity() throws Exception {
		// BROWSER_COMPATIBLE mode with UTF-8 as the charset.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
		entity.addPart("csrfmiddlewaretoken", new StringBody(GetcaiApplication.persistentCookieStore.getToken()));
		entity.addPart("file", new FileBody(file));
		return entity;
	}

	/** 返回 1 表示上传成功，服务器拒绝时返回 0，网络错误抛异常 */
	public int upload() throws Exception {
		// Only an HttpException is turned into 0 here; any other exception from the post reaches
		// the caller.
		try {
			halderHttpPost();
			return 1;
		} catch (HttpException e) {
			return 0;
		}
	}
}
