/*
 * Fetches suggested users through the shared list parser in SearchUserRunnable, caches the list in
 * GetcaiApplication.RandomUsers and also sends it to the handler. WeiboLoginRunnable calls run
 * directly with no handler set, only to fill that cache.
 */
package com.pi.common.runnable;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.util.LogUtil;
import com.pi.common.http.PiUrl;
import com.pi.common.model.PiUser;

import java.util.List;

/**
 * 取推荐关注的用户，放进 GetcaiApplication.RandomUsers。消息：1 结果（List&lt;PiUser&gt;），3 失败。
 */
public class GetRandomUserRunnable extends BaseRunnable {

	@Override
	public void run() {
		try {
			HttpGetResponse<List<PiUser>> api = SearchUserRunnable.userList(PiUrl.API_RANDOM_USER);
			api.handleHttpGet();
			GetcaiApplication.RandomUsers = api.getResult();
			obtainMessage(1, api.getResult());
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
			obtainMessage(3);
		}
	}
}
