/*
 * Searches users page by page: the page number goes into the path, and a non-empty name is
 * URL-encoded into a query suffix. userList builds the GET whose body is parsed as a JSON array of
 * PiUser, and GetRandomUserRunnable reuses it with its own url.
 */
package com.pi.common.runnable;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.model.PiUser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 按名字或邮箱搜索用户，每页 20 个。消息：0 开始，1 结果（List&lt;PiUser&gt;，空表示没有更多），3 失败。
 */
public class SearchUserRunnable extends BaseRunnable {

	private int page;
	private String name;

	public SearchUserRunnable(int page, String name) {
		this.page = page;
		this.name = name;
	}

	@Override
	public void run() {
		obtainMessage(0);
		try {
			String url = GetcaiSettings.GET_CAI_URL.APT_FRIEND_SEARCH + page + "/";
			if (!StringUtil.isEmpty(name)) {
				// Encoded as UTF-8 so that spaces and non-ASCII names survive in the url; an empty
				// name adds nothing.
				url += GetcaiSettings.GET_CAI_URL.GET_REF_NAME + URLEncoder.encode(name, "UTF-8");
			}
			HttpGetResponse<List<PiUser>> api = userList(url);
			api.handleHttpGet();
			obtainMessage(1, api.getResult());
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
			obtainMessage(3);
		}
	}

	/** A GET of url whose answer is a JSON array of users. */
	static HttpGetResponse<List<PiUser>> userList(final String url) {
		return new HttpGetResponse<List<PiUser>>() {
			{
				setUrl(url);
			}

			@Override
			public void setResult(String data) throws Exception {
				// An empty body gives an empty list, never null.
				result = new ArrayList<PiUser>();
				if (!StringUtil.isEmpty(data)) {
					JSONArray array = new JSONArray(data);
					for (int i = 0; i < array.length(); i++) {
						result.add(PiUser.format(array.getJSONObject(i)));
					}
				}
			}
		};
	}
}
