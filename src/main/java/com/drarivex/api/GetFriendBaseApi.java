/*
 * Loads a friend list, either by user id or from the base URL with an optional hash reference
 * appended. The response object's "hash" is saved through the preference helper, and its "list"
 * becomes the User list in result.
 */
package com.drarivex.api;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.User;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.StringUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFriendBaseApi extends HttpGetResponse<List<User>> {

	public GetFriendBaseApi(int userId){
		String url = GetcaiSettings.GET_CAI_URL.API_FRIEND_BASE + Integer.toString(userId)+"/";
		setUrl(url);
	}
	
	public GetFriendBaseApi(String hash){
		String url = GetcaiSettings.GET_CAI_URL.API_FRIEND_BASE;
		if(!StringUtil.IsEmpty(hash)){
			// An empty hash requests the bare API_FRIEND_BASE URL.
			url+= GetcaiSettings.GET_CAI_URL.HASH_REF + hash;
		}
		setUrl(url);
	}
	
	@Override
	public void handleHttpGet() throws Exception {
		String strRsp = this.getContent();
		// An empty body sets result to null, not to an empty list.
		if(StringUtil.IsEmpty(strRsp)){
			result = null;
		}
		else{
			JSONObject jsonObj = new JSONObject(strRsp);
			if(!jsonObj.isNull("hash")){
			    GetcaiApplication.spUtil.setFriendHash(jsonObj.getString("hash"));
			}
			JSONArray jsonArr = null;
			// With no "list", result is not assigned and keeps its earlier value.
			if(!jsonObj.isNull("list")){
				jsonArr = jsonObj.getJSONArray("list");
				result = User.formatUserList(jsonArr);
			}
		}
		
		
		
	}

	
	
}
