package com.pi.common.runnable;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.http.PiUrl;
import com.pi.common.model.PiUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 取推荐关注的用户，放进 GetcaiApplication.RandomUsers。消息：1 结果（List&lt;PiUser&gt;），3 失败。
 */
public class GetRandomUserRunnable extends BaseRunnable {

	@Override
	public void run() {
		try {
			HttpGetResponse<List<PiUser>> api = new HttpGetResponse<List<PiUser>>() {
				{
					setUrl(PiUrl.API_RANDOM_USER);
				}

				@Override
				public void setResult(String data) throws Exception {
					result = new ArrayList<PiUser>();
					if (!StringUtil.isEmpty(data)) {
						JSONArray array = new JSONArray(data);
						for (int i = 0; i < array.length(); i++) {
							result.add(PiUser.format(array.getJSONObject(i)));
						}
					}
				}
			};
			api.handleHttpGet();
			GetcaiApplication.RandomUsers = api.getResult();
			obtainMessage(1, api.getResult());
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
			obtainMessage(3);
		}
	}
}
