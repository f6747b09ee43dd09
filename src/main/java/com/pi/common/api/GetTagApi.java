/*
 * Fetches my tags as an incremental sync, sending the highest tag id already held; e.g. maxTagId
 * 12 requests ?max_id=12.
 */
package com.pi.common.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.util.StringUtil;
import com.pi.common.http.PiUrl;
import com.pi.common.model.Tag;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 我的标签中 id 大于 maxTagId 的部分
 */
public class GetTagApi extends HttpGetResponse<List<Tag>> {

	public GetTagApi(int maxTagId) {
		setUrl(PiUrl.API_TAG + "?max_id=" + maxTagId);
	}

	@Override
	public void setResult(String data) throws Exception {
		// An empty body gives an empty list, not null.
		result = StringUtil.isEmpty(data) ? new ArrayList<Tag>() : Tag.formatList(new JSONArray(data));
	}
}
