/*
 * Sends a POST whose body a subclass builds from the parameter stored by setParam, and passes a
 * 200 response body to setResult. Connectivity and login are checked first; any other status
 * becomes an HttpException carrying the code.
 */
package com.drarivex.android.http;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.util.ApplicationUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;

public abstract class HttpPostResponse<T> extends AbstractHttp {
	public HttpPost httpPost;
	private T t;

	
	public void setParam(T t) {
		this.t = t;
	}

	/**
	 * Default sends no entity; subclasses override it to encode the parameter.
	 */
	public HttpEntity getHttpEntity(T t) throws Exception {
		return null;
	}

	public HttpEntity getHttpEntity() throws Exception {
		return getHttpEntity(t);
	}

	public void handleHttpPost() throws Exception {
		halderHttpPost();
	}

	public void halderHttpPost() throws Exception {

		if (!ApplicationUtil.isConnect(GetcaiApplication.mContext)) {
			throw new HttpNoConnectException("");
		}

		if (!GetcaiApplication.isLoginSuccess()) {
			throw new HttpRefusedException("没有登录");
		}
		initHttpCilent();
		httpPost = new HttpPost(getUrl());
		HttpEntity postBody = getHttpEntity();
		httpPost.setEntity(postBody);
		HttpResponse httpresponse = httpClient.execute(httpPost);
		// Clearing the flag makes the next setUrl start a new login.
		if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) { // 登陆验证失败
			GetcaiApplication.setLoginSuccess(false);
		}
		// Only 200 counts as success; the body goes to setResult.
		if (httpresponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new HttpException(httpresponse.getStatusLine().getStatusCode());
		}
		// At this point the status is 200, so getEntityString just reads the body as UTF-8.
		setResult(getEntityString(httpresponse, httpresponse.getEntity()));
	}

}
