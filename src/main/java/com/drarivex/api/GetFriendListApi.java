/*
 * Downloads the friend list as a JSON array and converts each element into a User through
 * User.formatUserList.
 */
package com.drarivex.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.User;
import com.drarivex.android.util.GetcaiSettings;

import java.util.List;

import org.json.JSONArray;

public class GetFriendListApi extends HttpGetResponse<List<User>>{

	public GetFriendListApi() {
		setUrl(GetcaiSettings.GET_CAI_URL.GET_FRIEND_LIST);
	}
	
	@Override
	public void handleHttpGet() throws Exception {
		String  str = getContent();
		// The body must be a JSON array; an empty or non-array body makes the JSONArray
		// constructor throw JSONException.
		JSONArray jArray = new JSONArray(str);
		result = User.formatUserList(jArray);
	}

}
