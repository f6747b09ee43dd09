/*
 * Looks up a numeric user id from an email address. Unlike the other requests, it runs its own
 * blocking HttpClient call. getUserid checks the connection and then calls handleHttpGet, which
 * executes the GET, turns a 404 into "-1" through getReponseValue, and parses the text into the
 * userid field that getUserid returns.
 */
package com.drarivex.api;

import android.util.Log;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.http.HttpNoConnectException;
import com.drarivex.android.util.ApplicationUtil;
import com.drarivex.android.util.GetcaiSettings;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GetUseridAPI extends HttpGetResponse {
	
	/**
	 * Stays -1 until a lookup succeeds; an unknown user also yields -1.
	 */
	private int userid = -1;

	public GetUseridAPI(String email) {
		// The email is placed into the path as given, followed by a slash.
		String url = new StringBuilder().append(
				GetcaiSettings.GET_CAI_URL.GET_USERID_URL).append(email).append("/").toString();
		setWait(false);
		Log.e(toString(), url);
		setUrl(url);
	}
	public int getUserid() throws Exception {
		// Without a connection it throws HttpNoConnectException and makes no request.
		if(ApplicationUtil.isConnect(GetcaiApplication.mContext)){
			handleHttpGet();
			return userid;
		}else{
			throw new HttpNoConnectException("");
		}
	}
	@Override
	public void handleHttpGet() throws Exception {
		DefaultHttpClient httpCilent = new DefaultHttpClient();
		try {
			HttpParams params = httpCilent.getParams();
			// The connect timeout is 9 seconds and the read timeout is 10 seconds.
			HttpConnectionParams.setConnectionTimeout(params, 9000);
			HttpConnectionParams.setSoTimeout(params, 10000);

			HttpGet httpGet = new HttpGet(getUrl());
			httpGet.setHeader("Accept", "application/json");
			HttpResponse response = httpCilent.execute(httpGet);
			String str = getReponseValue(response);
			// trim strips any trailing newline or space before parsing; text that is not a number
			// throws NumberFormatException.
			userid = Integer.valueOf(str.trim());
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs in finally, so the client's connections are released whether parsing succeeds
			// or throws.
			httpCilent.getConnectionManager().shutdown();
		}
	}
	@Override
	public String getReponseValue(HttpResponse r) throws Exception {
		String result;
		// an unknown user answers 404
		if (r.getStatusLine().getStatusCode() == 404)
			result = "-1";
		else {
			// Every status other than 404 goes through getEntityString.
			HttpEntity entity = r.getEntity();
			result = getEntityString(r, entity);
		}
		return result;
	}
}
