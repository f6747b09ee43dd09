/*
 * Requests a feed count for a timestamp and stores it in result as an Integer.
 */
package com.drarivex.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.StringUtil;

public class GetFeedCntApi extends HttpGetResponse<Integer> {

	private long timestamp;
	public GetFeedCntApi(long timestamp,Boolean isWait){
		this.timestamp = timestamp;
		String url = GetcaiSettings.GET_CAI_URL.API_FEED_CNT + Long.toString( timestamp) + "/";
		setUrl(url);
	}
	
	@Override
	public void handleHttpGet() throws Exception {
		String strCnt=getContent();
		// An empty body counts as 0, while any other non-numeric text makes Integer.valueOf throw
		// NumberFormatException.
		if(StringUtil.IsEmpty(strCnt)){
			result = 0;
		}
		else{
			result = Integer.valueOf(strCnt);
		}
	}

}
