/*
 * Fetches one page of the follow feed and turns each list item into a Finance record that carries
 * its author. The author is parsed from the same JSON object. Subclasses pass another URL whose
 * response has the same shape.
 */
package com.pi.common.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.Finance;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.StringUtil;
import com.pi.common.model.PiCommonInfo;
import com.pi.common.model.PiUser;
import com.pi.common.preference.AppSharedPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 关注的人的记录，最新在前，每页 20 条（page 从 1 开始，空表示没有更多）
 */
public class GetFollowFeedApi extends HttpGetResponse<List<PiCommonInfo>> {

	public GetFollowFeedApi(int page) {
		this(GetcaiSettings.GET_CAI_URL.API_FRIEND_FEED + page + "/");
	}

	/** Another feed of the same shape at url. */
	protected GetFollowFeedApi(String url) {
		setUrl(url);
	}

	@Override
	public void setResult(String data) throws Exception {
		result = new ArrayList<PiCommonInfo>();
		if (StringUtil.isEmpty(data)) {
			return;
		}
		JSONObject obj = new JSONObject(data);
		// When the server sends a timestamp, it is saved to preferences as a side effect of
		// parsing.
		if (!obj.isNull("timestamp")) {
			AppSharedPreference.getInstance().setFollowFeedTimestamp(obj.getLong("timestamp"));
		}
		if (!obj.isNull("list")) {
			JSONArray list = obj.getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				Finance finance = Finance.format(item);
				// Finance.format and PiUser.format both read the same item object, so each entry
				// holds its user fields beside its record fields.
				finance.setUser(PiUser.format(item));
				result.add(finance);
			}
		}
	}
}
