/*
 * Fetches one friend's profile by user id and turns the JSON object in the response into a User.
 * getUserInfo calls handleHttpGet itself, which parses the string from getContent, and then
 * returns the parsed user.
 */
package com.drarivex.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.User;
import com.drarivex.android.util.GetcaiSettings;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class FriendDetailApi extends HttpGetResponse {

	private User user;
	
	
	
	public FriendDetailApi(int userId){
		String url = GetcaiSettings.GET_CAI_URL.API_FRIEND_DETAIL + Integer.toString(userId)+"/";
		setUrl(url);

	}
	

	/**
	 * If parsing throws, the exception propagates and user keeps its earlier value, which is null
	 * on first use.
	 */
	public User getUserInfo() throws Exception{
		handleHttpGet();
		return user;
	}
	@Override
	public void handleHttpGet() throws Exception {
		String result=this.getContent();
		JSONObject jsonObj = new JSONObject(result);
		user = User.Format(jsonObj);

	}
	@Override
	public String getReponseValue(HttpResponse httpRsp) throws Exception {
		HttpEntity entity = httpRsp.getEntity(); 
		return getEntityString(httpRsp, entity);
	}

}
