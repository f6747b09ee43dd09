/*
 * Requests a friend feed count for a timestamp and stores it in result as an Integer.
 */
package com.drarivex.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.util.GetcaiSettings;

public class GetFriendFeedCntApi extends HttpGetResponse<Integer> {

	private long timestamp;
	public GetFriendFeedCntApi(long timestamp){
		this.timestamp = timestamp;
		String url = GetcaiSettings.GET_CAI_URL.API__FRIEND_FEED_CNT+ Long.toString(timestamp) + "/";
		setUrl(url);
	}
	
	@Override
	public void handleHttpGet() throws Exception {
		// no timestamp yet: skip the request and report zero
		if(timestamp == 0){
			result = 0;
		}
		else{

			String strCnt= this.getContent();
			// Unlike GetFeedCntApi, an empty body is not mapped to 0 here, so Integer.valueOf
			// throws NumberFormatException on it.
			result = Integer.valueOf(strCnt);
		}
	}

}
