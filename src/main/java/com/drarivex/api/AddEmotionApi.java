/*
 * Posts an emotion type for one finance item as a form that also carries the CSRF token; the
 * finance id goes into the URL path and the type goes into the body.
 */
package com.drarivex.api;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpPostResponse;
import com.drarivex.android.util.GetcaiSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class AddEmotionApi extends HttpPostResponse<Integer> {

	private String url;
	private int emotionType;
	
	public 	AddEmotionApi(int financeId, int emotionType) {
		// For financeId 12 the URL is API_FINANCE_EMOTION followed by "12/".
		this.url = GetcaiSettings.GET_CAI_URL.API_FINANCE_EMOTION + Integer.toString(financeId) + "/";
		this.emotionType = emotionType;
		this.setUrl(this.url);
		this.setParam(emotionType);
	}
	
	@Override
	public HttpEntity getHttpEntity(Integer emotionType) throws Exception {
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("csrfmiddlewaretoken", GetcaiApplication.persistentCookieStore.getToken()));
		formparams.add(new BasicNameValuePair("emotion_type", Integer.toString(emotionType)));
		HttpEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
		return entity;
	}

}
