/*
 * Polls how many feed events are newer than a given id, and also reads whether all of them come
 * from follows and which id the server has as newest.
 */
package com.pi.common.api;

import android.content.Context;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.util.StringUtil;
import com.pi.common.http.PiUrl;

import org.json.JSONObject;

/**
 * 比 maxFeedId 新的动态条数（不含赞）
 */
public class GetEventFeedCntApi extends HttpGetResponse<Integer> {

	private boolean allFollow = true;
	private long maxFeedId;

	public GetEventFeedCntApi(Context context, long maxFeedId) {
		setContext(context);
		setUrl(PiUrl.API_EVENT_FEED_CNT + "?feed_id=" + maxFeedId);
	}

	@Override
	public void setResult(String data) throws Exception {
		// Defaults apply for an empty body or missing keys: count 0, all_follow true, max_feed_id
		// 0.
		result = 0;
		if (!StringUtil.isEmpty(data)) {
			JSONObject obj = new JSONObject(data);
			result = obj.optInt("count", 0);
			allFollow = obj.optBoolean("all_follow", true);
			maxFeedId = obj.optLong("max_feed_id", 0);
		}
	}

	/** 新动态是否全是关注 */
	public boolean isAllFollow() {
		return allFollow;
	}

	/** 服务器上我最新一条动态的 id */
	public long getMaxFeedId() {
		return maxFeedId;
	}
}
