/*
 * Changes the account email by POST with a form that holds the CSRF token and the new address. It
 * overrides halderHttpPost with its own version, which checks the login state first and maps error
 * statuses to exceptions. The body of a successful response is not read, so result stays unset.
 */
package com.drarivex.api;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpException;
import com.drarivex.android.http.HttpPostResponse;
import com.drarivex.android.http.HttpRefusedException;
import com.drarivex.android.util.GetcaiSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class EditEmailApi extends HttpPostResponse<String> {

	private String email;
	
	public EditEmailApi(String email) {
		this.setUrl(GetcaiSettings.GET_CAI_URL.API_ACCOUNTS_EMAIL);
		this.email = email;
	}
	
	@Override
	public void halderHttpPost() throws Exception {
		
		// If the user is not logged in, it fails at once with HttpRefusedException, before any
		// network call.
		if (!GetcaiApplication.isLoginSuccess()) {
			throw new HttpRefusedException("没有登录");
		}
		this.initHttpCilent();
		this.httpPost= new HttpPost(this.getUrl());
		this.httpPost.setEntity(this.getHttpEntity(""));
		
		HttpResponse response = httpClient.execute(this.httpPost);
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode!=200) {
			// A 403 also clears the login flag before reaching HttpException(403); a 400 becomes
			// an HttpRefusedException with an empty message instead.
			if (statusCode==403) {
				GetcaiApplication.setLoginSuccess(false);
			}
			if (statusCode == 400) {
				throw new HttpRefusedException("");
			}
			throw new HttpException(statusCode);
		}
	}
	
	@Override
	public HttpEntity getHttpEntity(String param) throws Exception {
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("csrfmiddlewaretoken", GetcaiApplication.persistentCookieStore.getToken()));
		formparams.add(new BasicNameValuePair("email", this.email));
		HttpEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
		return entity;
	}

}
