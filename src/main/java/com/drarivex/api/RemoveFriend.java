/*
 * Removes a friend by posting a form to the remove-friend endpoint. The form carries the CSRF
 * token from the shared cookie store that LoginApi.getToken fills, plus the id of the friend to
 * remove.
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
import org.apache.http.protocol.HTTP;

public class RemoveFriend extends HttpPostResponse<String>{
	private int friendid;

	public RemoveFriend(int friendId) {
		super();
		this.friendid = friendId;
		setUrl(GetcaiSettings.GET_CAI_URL.API_REMOVE_FRIEND);
	}

	
	@Override
	public HttpEntity getHttpEntity(String param) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("csrfmiddlewaretoken", GetcaiApplication.persistentCookieStore.getToken()));
		params.add(new BasicNameValuePair("friend_id", Integer.toString(friendid)));
		return new UrlEncodedFormEntity(params, HTTP.UTF_8);
	}
	
}
