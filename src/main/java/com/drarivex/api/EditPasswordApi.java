/*
 * Sends a logged-in user's password change as a form POST to the accounts password URL. The
 * constructor stores both passwords and sets the URL. halderHttpPost checks the login flag, builds
 * the body with getHttpEntity, executes it and maps the status code to an exception. A 403 clears
 * the application's login flag, a 400 raises HttpAuthException, and any other non-200 status
 * raises HttpException carrying that code.
 */
package com.drarivex.api;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpAuthException;
import com.drarivex.android.http.HttpException;
import com.drarivex.android.http.HttpPostResponse;
import com.drarivex.android.http.HttpRefusedException;
import com.drarivex.android.util.GetcaiSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class EditPasswordApi extends HttpPostResponse<String> {

	private String oldPassword;
	private String newPassword;
	public EditPasswordApi(String oldPassword,String newPassword){
		this.oldPassword=oldPassword;
		this.newPassword=newPassword;
		setUrl(GetcaiSettings.GET_CAI_URL.API_ACCOUNTS_PASSWORD);
	}
	@Override
	public HttpEntity getHttpEntity(String value) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
		// The CSRF token is read from the shared persistent cookie store, so a token must already
		// be in that store when this body is built.
		params.add(new BasicNameValuePair("csrfmiddlewaretoken", GetcaiApplication.persistentCookieStore.getToken()));
		params.add(new BasicNameValuePair("new_password", this.newPassword));
		params.add(new BasicNameValuePair("old_password", this.oldPassword));
		HttpEntity reqEntity = new UrlEncodedFormEntity(params,HTTP.UTF_8); 
		return reqEntity;
	}
	@Override
	public void halderHttpPost() throws Exception {
		// Refuses before any network traffic when the application does not record a successful
		// login.
		if(!GetcaiApplication.isLoginSuccess()){ 
			throw new HttpRefusedException("没有登录");
		}
		initHttpCilent();
		httpPost = new HttpPost(getUrl());  
		httpPost.setEntity(getHttpEntity(""));
		HttpResponse httpRsp = 	httpClient.execute(httpPost);
		int statusCode=httpRsp.getStatusLine().getStatusCode();
		// A 403 only clears the login flag and then falls to the non-200 branch below, so the
		// caller still gets an HttpException with 403.
		if(statusCode == 403 ){
			GetcaiApplication.setLoginSuccess(false);
		}
		if (statusCode == 400){
			throw new HttpAuthException("",400);
		}

		else if(statusCode != HttpStatus.SC_OK ){

			throw new HttpException(httpRsp.getStatusLine().getStatusCode());

		}

	}

}
