/*
 * Loads one page of friend news, sent as a bare JSON array of UserFinance entries. Pages below 1
 * are clamped to 1.
 */
package com.drarivex.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.UserFinance;
import com.drarivex.android.util.GetcaiSettings;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONArray;

public class FriendNewsApi extends HttpGetResponse {

	/**
	 * This stays null until handleHttpGet succeeds, so getFriendNews returns null before that.
	 */
	private List<UserFinance> friendList;
	public  FriendNewsApi(int page){
		if(page<1){
			page=1;
		}
		String url = GetcaiSettings.GET_CAI_URL.API_REIEND_NEWS + Integer.toString(page)+"/";
		setUrl(url);
	}
	
	public List<UserFinance> getFriendNews(){
		
		return friendList;
	}
	@Override
	public void handleHttpGet() throws Exception {
		
		String rspstr = this.getContent();
		// The body must be a top-level JSON array, or the JSONArray constructor throws.
		JSONArray jsonArr = new JSONArray(rspstr);
		friendList = UserFinance.getListFromJson(jsonArr);
	}
	@Override
	public String getReponseValue(HttpResponse httpRsp) throws Exception {
		HttpEntity entity = httpRsp.getEntity(); 
		return getEntityString(httpRsp, entity);
	}

}
