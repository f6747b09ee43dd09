/*
 * Pages through one friend's finance records. The friend id, page and timestamp go in the path,
 * and the page size goes in a query parameter. handleHttpGet expects a JSON array and stores a
 * list of Finance items in the inherited result.
 */
package com.drarivex.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.Finance;
import com.drarivex.android.util.GetcaiSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendFinanceApi extends HttpGetResponse<List<Finance>> {

	
	public FriendFinanceApi(long friendId,int page,int pageSize,long timeStamp){
		if(page< 1 ){
			page = 1;
		}
		// For example, friendId 12, page 2, pageSize 20 and timeStamp 0 give API_FRIEND_FINANCE +
		// "12/2/0/?page_size=20".
		String url = GetcaiSettings.GET_CAI_URL.API_FRIEND_FINANCE + Long.toString(friendId) +"/"
				+ Integer.toString(page) + "/" + Long.toString(timeStamp) +"/?page_size="+Integer.toString(pageSize);
		setUrl(url);
	}

	@Override
	public void handleHttpGet() throws Exception {
		String rspStr = this.getContent();
		JSONArray jsonArr = new JSONArray(rspStr);
		result = formatList(jsonArr);
	}
	
	/**
	 * The list keeps array order, and an empty array gives an empty list. An exception from
	 * getJSONObject or Finance.format stops the loop and propagates.
	 */
	private List<Finance> formatList(JSONArray jsonArr) throws Exception{
		List<Finance> localList = new ArrayList<Finance>();
		for(int i=0;i<jsonArr.length();i++){
			JSONObject jsonObj = jsonArr.getJSONObject(i);
			Finance finance = Finance.format(jsonObj);
			localList.add(finance);
		}
		return localList;
	}

}
