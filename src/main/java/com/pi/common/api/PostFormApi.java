/*
 * Builds a urlencoded UTF-8 form with the CSRF token from the cookie store first, then the
 * caller's fields in order. It sends that form either through the inherited handleHttpPost flow or
 * through post(), which returns the raw status code. Either way the response text ends up in
 * getBody, via setResult or post. needLogin decides whether this call waits for a re-login and
 * whether a 403 clears the login flag.
 */
package com.pi.common.api;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpNoConnectException;
import com.drarivex.android.http.HttpPostResponse;
import com.drarivex.android.util.ApplicationUtil;
import com.drarivex.android.util.StringUtil;
import com.drarivex.api.LoginApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 表单 POST：csrfmiddlewaretoken 加上给定字段。handleHttpPost() 要求已登录；
 * post() 返回状态码，响应内容见 getBody()。
 */
public class PostFormApi extends HttpPostResponse<String> {

	private final boolean needLogin;
	private final List<NameValuePair> params = new ArrayList<NameValuePair>();
	private String body = "";

	/** keyValues: 字段名与值交替；值为 null 的字段不发送 */
	public PostFormApi(boolean needLogin, String url, String... keyValues) {
		this.needLogin = needLogin;
		// A trailing key with no value is dropped, e.g. ("a","1","b") sends only a=1.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			add(keyValues[i], keyValues[i + 1]);
		}
		setUrl(url);
	}

	public PostFormApi add(String key, String value) {
		if (value != null) {
			params.add(new BasicNameValuePair(key, value));
		}
		return this;
	}

	@Override
	public void waitLogin(boolean isWait) {
		// Open calls (register, login, reset mail) must not start a login of their own.
		if (needLogin) {
			super.waitLogin(isWait);
		}
	}

	@Override
	public HttpEntity getHttpEntity() throws Exception {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// The token is read at send time, not at construction, so a token fetched after the object
		// was built is still used.
		form.add(new BasicNameValuePair("csrfmiddlewaretoken", GetcaiApplication.persistentCookieStore.getToken()));
		form.addAll(params);
		return new UrlEncodedFormEntity(form, "UTF-8");
	}

	@Override
	public void setResult(String data) throws Exception {
		body = data;
	}

	public String getBody() {
		return body;
	}

	/** 发送并返回状态码（不因状态码抛异常）；网络错误抛 IOException */
	public int post() throws Exception {
		if (!ApplicationUtil.isConnect(GetcaiApplication.mContext)) {
			throw new HttpNoConnectException("");
		}
		// Without a token, one is fetched first; the call aborts only if the cookie store is still
		// missing after that.
		if (GetcaiApplication.persistentCookieStore == null
				|| StringUtil.isEmpty(GetcaiApplication.persistentCookieStore.getToken())) {
			LoginApi.getToken();
			if (GetcaiApplication.persistentCookieStore == null) {
				throw new IOException("no csrf token");
			}
		}
		initHttpCilent();
		try {
			httpPost = new HttpPost(getUrl());
			httpPost.setEntity(getHttpEntity());
			HttpResponse response = httpClient.execute(httpPost);
			int code = response.getStatusLine().getStatusCode();
			// A 403 on a call that needs login marks the login as failed; open calls leave the
			// flag alone.
			if (code == HttpStatus.SC_FORBIDDEN && needLogin) {
				GetcaiApplication.setLoginSuccess(false);
			}
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			return code;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
