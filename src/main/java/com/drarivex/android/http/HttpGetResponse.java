/*
 * Fetches a subclass's URL by GET and passes the body to setResult, which subclasses override to
 * fill result. getResult reuses result once a body has been read; otherwise it checks login (only
 * while waiting is on) and connectivity, then sends the request.
 */
package com.drarivex.android.http;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.util.ApplicationUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public abstract class HttpGetResponse<T> extends AbstractHttp{

	protected T result;

	private boolean loaded;

	public void handleHttpGet() throws Exception {
		setResult(getContent());
	}

	public T  getResult() throws Exception{
		// Callers that ran handleHttpGet themselves read the result without a second request.
		if(loaded){
			return result;
		}
		// With waiting off, the request goes out even before login has succeeded.
		if(isWait){
			if(!GetcaiApplication.isLoginSuccess()){
				throw new HttpNoLoginException("");
			}
	
		}
		if(!ApplicationUtil.isConnect(GetcaiApplication.mContext)){
			throw new HttpNoConnectException("");
		}
		handleHttpGet();
		return result;
	}

	public String getContent() throws Exception {
		String value = "";
		initHttpCilent();
		try {
			HttpGet httpget = new HttpGet(getUrl());
			httpget.setHeader("Accept", "application/json");
			HttpResponse httpresponse = httpClient.execute(httpget);
			value = getReponseValue(httpresponse);
			// Set after the body is read but before setResult parses it.
			loaded = true;
		} catch (Exception e) {
			throw e;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return value;
	}

	public String getReponseValue(HttpResponse httpresponse) throws Exception {
		HttpEntity httpentity = httpresponse.getEntity();
		String value = getEntityString(httpresponse,httpentity);
		return value;
	}

}
