/*
 * Sends a friend request for one user id by POST to the fixed add-friend URL, with the CSRF token
 * in the form.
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

public class AddFriendApi extends HttpPostResponse<String> {

	/**
	 * This initializer runs before the constructor body, so setUrl in the constructor already sees
	 * the settings value.
	 */
	private String url=GetcaiSettings.GET_CAI_URL.API_ADD_FRIEND;
	private int friendId;
	
	public AddFriendApi(int friendId) {
		this.friendId = friendId;
		this.setUrl(this.url);
	}
	
	@Override
	public HttpEntity getHttpEntity(String param) throws Exception {
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		// find_friend_approach and friend_type are always sent as "0"; only friend_id changes from
		// one instance to the next.
		formparams.add(new BasicNameValuePair("find_friend_approach", "0"));
		formparams.add(new BasicNameValuePair("friend_type", "0"));
		formparams.add(new BasicNameValuePair("csrfmiddlewaretoken", GetcaiApplication.persistentCookieStore.getToken()));
		formparams.add(new BasicNameValuePair("friend_id", Integer.toString(this.friendId)));
		HttpEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
		return entity;
	}

}
