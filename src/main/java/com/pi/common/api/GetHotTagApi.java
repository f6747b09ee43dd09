/*
 * Fetches the hot tag list as a JSON array parsed by Tag.formatList; an empty body gives an empty
 * list instead of null.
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
 * 热门标签
 */
public class GetHotTagApi extends HttpGetResponse<List<Tag>> {

	public GetHotTagApi() {
		setUrl(PiUrl.API_HOT_TAG);
	}

	@Override
	public void setResult(String data) throws Exception {
		result = StringUtil.isEmpty(data) ? new ArrayList<Tag>() : Tag.formatList(new JSONArray(data));
	}
}
