/*
 * Fetches a user list for a timestamp placed in the URL. A zero timestamp or a response without
 * "list" leaves an empty list in result; otherwise result holds the parsed users. A non-null
 * "timestamp" in the response is saved through the preference helper.
 */
package com.drarivex.api;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.User;
import com.drarivex.android.util.GetcaiSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFriendCntList extends HttpGetResponse<List<User>> {

	private long timestamp;
	public GetFriendCntList(long timeStmap){
		this.timestamp = timeStmap;
		String url = GetcaiSettings.GET_CAI_URL.API_FRIEND_CNT_LIST + Long.toString(timeStmap)+"/";
		setUrl(url);
	}
	
	@Override
	public void handleHttpGet() throws Exception {
	
		// no timestamp yet: skip the request and return an empty list
		if(timestamp == 0){
			result = new ArrayList<User>();
		}
		else{
		
			String rspStr = this.getContent();
			JSONObject jsonObj = new JSONObject(rspStr);
			// The new timestamp is saved before the list is parsed, so it is stored even if
			// User.formatUserList then throws.
			if(!jsonObj.isNull("timestamp")){
				long timeStamp = jsonObj.getLong("timestamp");
				GetcaiApplication.spUtil.setFriendCnListTimestamp(timeStamp);
			}
			if(!jsonObj.isNull("list")){
				JSONArray jsonArr = jsonObj.getJSONArray("list");
				result = User.formatUserList(jsonArr);
			}
			else{
				result = new ArrayList<User>();
			}
		}
	}

}
