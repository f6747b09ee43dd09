/*
 * Sends an avatar upload as a multipart POST: the constructor fixes the avatar-upload URL and
 * keeps the file path and name, and getHttpEntity builds the CSRF token, name and file parts into
 * the request body.
 */
package com.drarivex.api;

import android.content.Context;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpPostResponse;
import com.drarivex.android.util.GetcaiSettings;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class UploadAvatarApi extends HttpPostResponse<String>{

	private Context context;
	private String fileName;
	private String fileTimeSpam;
	public UploadAvatarApi(Context context,String fileName,String fileTimeSpam) {
		super();
		this.context=context;
		this.fileName=fileName;
		this.fileTimeSpam=fileTimeSpam;
		setUrl(GetcaiSettings.GET_CAI_URL.AVATAR_UPLOAD);
	}

	@Override
	public HttpEntity getHttpEntity(String msg) throws Exception {
		// Browser-compatible mode writes each part with only its content-disposition header, as a
		// web form upload would.
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		StringBody sb = new StringBody(GetcaiApplication.persistentCookieStore.getToken()); 
		// The token is read from the shared cookie store each time the body is built, so it
		// reflects the store's current value.
		reqEntity.addPart("csrfmiddlewaretoken",new StringBody(GetcaiApplication.persistentCookieStore.getToken()));
		reqEntity.addPart("name", new StringBody(fileTimeSpam));
		// fileName is used as a filesystem path, not only a label.
		File file = new File(fileName);
		FileBody bin = new FileBody(file);
		reqEntity.addPart("file", bin);
	
		
		return reqEntity;
	}

}
