/*
 * Loads a page of the feed for a page number and timestamp. The response object's "timestamp" is
 * saved through the application's preference helper, and its "list" becomes the Feed list in
 * result.
 */
package com.drarivex.api;

import android.util.Log;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.Feed;
import com.drarivex.android.util.GetcaiSettings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFeedListApi extends HttpGetResponse<List<Feed>> {

	public GetFeedListApi(int page,long timespan){
		
		String url = GetcaiSettings.GET_CAI_URL.API_FEED_LIST +
				Integer.toString( page) + "/"+
				Long.toString(timespan)+"/";
		Log.e(toString(), "GetFeedListApi:lock");
		setWait(true);
		Log.e(toString(), "url:"+url);
		setUrl(url);
	}

	@Override
	public void handleHttpGet() throws Exception {
		String rspStr = this.getContent();
		Log.e(toString(), "result:"+rspStr);
		JSONObject jsonObj = new JSONObject(rspStr); 
		// The saved feed timestamp is updated even when "list" is missing from the same response.
		if(!jsonObj.isNull("timestamp")){
			long timespan = jsonObj.getLong("timestamp");
			GetcaiApplication.spUtil.setFeedTimestamp(timespan);
			Log.e(toString(), "FeedType.TIME_STMAP:"+Long.toString(jsonObj.getLong("timestamp")));
		}
		// If "list" is null or absent, result is not assigned and keeps whatever value it had.
		if(!jsonObj.isNull("list")){
			JSONArray jsonArr = jsonObj.getJSONArray("list");
			result = Feed.formatList(jsonArr);
		}
	}

	
	
}
