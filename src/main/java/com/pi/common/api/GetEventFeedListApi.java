/*
 * Fetches one page of 20 feed events and parses the JSON array with Feed.formatList.
 */
package com.pi.common.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.Feed;
import com.drarivex.android.util.StringUtil;
import com.pi.common.http.PiUrl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 与我有关的动态，最新在前；feedId 为 -1 取最新一页，否则取比它旧的一页
 */
public class GetEventFeedListApi extends HttpGetResponse<List<Feed>> {

	public GetEventFeedListApi(long feedId) {
		setUrl(PiUrl.API_EVENT_FEED_LIST + "?feed_id=" + feedId + "&page_size=20");
	}

	@Override
	public void setResult(String data) throws Exception {
		// An empty body gives an empty list, not null, so callers can iterate without a null
		// check.
		result = StringUtil.isEmpty(data) ? new ArrayList<Feed>() : Feed.formatList(new JSONArray(data));
	}
}
