/*
 * Posts a friend id, and optionally a disagree value, with the CSRF token to the fixed
 * friend-agree URL.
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

public class AgreeFriendApi extends HttpPostResponse<String> {

	private int friendid;
	/**
	 * The constructor always replaces this initial 0 with its argument.
	 */
	private int disagree =0;
	
	public AgreeFriendApi(int friendid, int disagree) {
		this.friendid = friendid;
		this.disagree = disagree;
		
		this.setUrl(GetcaiSettings.GET_CAI_URL.API_FRIEND_AGREE);
	}
	
	@Override
	public HttpEntity getHttpEntity(String param) throws Exception {
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("csrfmiddlewaretoken", GetcaiApplication.persistentCookieStore.getToken()));
		formparams.add(new BasicNameValuePair("friend_id", Integer.toString(this.friendid)));
		// A value of 0 leaves disagree out of the form, so disagree=1 gives three fields and
		// disagree=0 gives only the token and friend_id.
		if (this.disagree!=0) {
			formparams.add(new BasicNameValuePair("disagree", Integer.toString(this.disagree)));
		}
		HttpEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
		return entity;
	}

}
