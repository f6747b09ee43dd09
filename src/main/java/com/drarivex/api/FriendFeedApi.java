/*
 * Loads one page of the friend feed and parses the response as a JSON object. A non-null
 * "timestamp" is saved through the application's preference helper. A non-null "list" replaces
 * friendList with UserFinance items. Pages below 1 are requested as page 1.
 */
package com.drarivex.api;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.UserFinance;
import com.drarivex.android.util.GetcaiSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class FriendFeedApi extends HttpGetResponse {

	/**
	 * The list starts empty, so getFriendList returns an empty list, not null, before handling or
	 * when the response has no "list".
	 */
	private List<UserFinance> friendList = new ArrayList<UserFinance>();
	public FriendFeedApi(int page){
		// For example, page 0 or -3 becomes page 1, so the URL ends in "1/".
		if(page<1){
			page=1;
		}
		String url = GetcaiSettings.GET_CAI_URL.API_FRIEND_FEED + Integer.toString(page)+"/";
		setUrl(url);
	}

	public List<UserFinance> getFriendList(){
		return friendList;
	}
	@Override
	public void handleHttpGet() throws Exception {

		String result = this.getContent();
		JSONObject jsonobj = new JSONObject(result);
		if(!jsonobj.isNull("timestamp")){
			long timeStamp = jsonobj.getLong("timestamp");
			GetcaiApplication.spUtil.setFriendFeedTimestamp(timeStamp);
		}
		if(!jsonobj.isNull("list")){
			JSONArray jsonArr = jsonobj.getJSONArray("list");

			friendList = UserFinance.getListFromJson(jsonArr);
		}
	}

	@Override
	public String getReponseValue(HttpResponse httpRsp) throws Exception {
		HttpEntity entity = httpRsp.getEntity(); 
		return getEntityString(httpRsp, entity);
	}

}
