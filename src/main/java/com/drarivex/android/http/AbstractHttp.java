package com.drarivex.android.http;

import android.content.Context;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.pi.common.preference.PersistentCookieStore;
import com.drarivex.android.util.HttpUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class AbstractHttp {

	protected boolean isWait=true;
	
	private String url;// 请求网址

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
		// Triggers the login wait with the current isWait, so setWait must be called before setUrl
		// to take effect.
		waitLogin(isWait);
	}

	public DefaultHttpClient httpClient;// DefaultHttpClient对象


	public void waitLogin(boolean isWait) {
		if (GetcaiApplication.persistentCookieStore == null) {
			GetcaiApplication.persistentCookieStore = new PersistentCookieStore(GetcaiApplication.mContext);
		}
		if (!GetcaiApplication.isLoginSuccess()) {
			// Login is started only when none is running, so concurrent callers share one attempt.
			if(!GetcaiApplication.isLoginRuning)  GetcaiApplication.callLogin();
			// 等待登录结果，最多10秒
			if(isWait) {
				synchronized (GetcaiApplication.lock) {
					try {
						// Waits at most 10000 ms for a notify on the lock, then continues whether
						// or not login succeeded; an interrupt also just ends the wait. A login
						// that already ended (its notify is gone) is not waited for.
						if (GetcaiApplication.isLoginRuning) GetcaiApplication.lock.wait(10000);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
	
	public String getEntityString(HttpResponse httpresponse, HttpEntity httpentity) throws Exception {
		StringBuffer sBuff = new StringBuffer();
		int mCode = httpresponse.getStatusLine().getStatusCode();
		switch (httpresponse.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK:{
			sBuff = getStringFromEntity(httpentity);
			return sBuff.toString();
		}
		case HttpStatus.SC_BAD_REQUEST: {
			sBuff = getStringFromEntity(httpentity);
			return sBuff.toString();
		}
		case HttpStatus.SC_FORBIDDEN: {
			sBuff = getStringFromEntity(httpentity);
			// A 403 logs the session out and drops the cookie store; the next waitLogin creates a
			// new one.
			GetcaiApplication.setLoginSuccess(false);
			PersistentCookieStore oldStore = GetcaiApplication.persistentCookieStore;
			if (oldStore != null) oldStore.clear();
			GetcaiApplication.persistentCookieStore=null;
			throw new HttpAuthException(GetcaiApplication.mContext.getString(R.string.login_status_invalid_username_or_password) + "\n"+ sBuff.toString());
		}
			default:
			sBuff = getStringFromEntity(httpentity);
			// The body is still read here, but only the status code goes into the message.
			throw new HttpException("code:"+Integer.toString(mCode));
		}
	}
	
	public void initHttpCilent() {
		httpClient=HttpUtil.getThreadSafeHttpClient();
		// The cookie store that waitLogin creates when setUrl runs, made again if a 403 on
		// another thread dropped it since.
		httpClient.setCookieStore(PersistentCookieStore.getInstance());
	}

	private StringBuffer getStringFromEntity(HttpEntity httpentity) throws Exception{
		String line = null;
		StringBuffer sBuff = new StringBuffer();
		BufferedReader reader;
		if (httpentity != null) {
			// The body is decoded as UTF-8 and lines are joined without separators; a null entity
			// gives an empty buffer.
			reader = new BufferedReader(new InputStreamReader(httpentity.getContent(),"utf-8"), 8192);
			while ((line = reader.readLine()) != null) {
				sBuff.append(line);
			}
			reader.close();
		}
		return sBuff;
	}
	
	public void setWait(boolean isWait){
		this.isWait=isWait;
	}

	protected Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	/** 解析响应内容，需要读取响应的接口重写 */
	public void setResult(String data) throws Exception {
	}
}
