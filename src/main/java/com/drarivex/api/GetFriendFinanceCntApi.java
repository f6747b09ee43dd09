/*
 * Fetches one integer count for a single user from the friend finance count endpoint and keeps it
 * as the request result.
 */
package com.drarivex.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.StringUtil;

public class GetFriendFinanceCntApi extends HttpGetResponse<Integer>{

	@Override
	public void handleHttpGet() throws Exception {
		String str = getContent();
		// An empty body leaves result as it was; any other body must be plain integer text, or
		// Integer.valueOf throws NumberFormatException.
		if(!StringUtil.IsEmpty(str)){
			result = Integer.valueOf(str);
		}
	}
	public GetFriendFinanceCntApi(int userId, long timestamp) {
		// The path is the base URL, then the user id and the timestamp, each followed by a slash;
		// for example, user 42 and timestamp 1700 give ".../42/1700/".
		String url = new StringBuilder().append(
				GetcaiSettings.GET_CAI_URL.API_FRIEND_FINANCE_CNT)
				.append(Integer.toString(userId)).append("/").append(Long.toString(timestamp)).append("/").toString();
		setUrl(url);
	}
}
