/*
 * Follows one user by posting its id to the same follow url that FollowUserListRunnable uses for
 * several ids. It reports 1 on success and 3 on any exception.
 */
package com.pi.common.runnable;

import com.drarivex.android.util.LogUtil;
import com.pi.common.api.PostFormApi;
import com.pi.common.http.PiUrl;

/**
 * 关注用户。消息：0 开始，1 成功，3 失败。
 */
public class FollowUserRunnable extends BaseRunnable {

	private long userId;

	public FollowUserRunnable(long userId) {
		this.userId = userId;
	}

	@Override
	public void run() {
		obtainMessage(0);
		try {
			new PostFormApi(true, PiUrl.API_FOLLOW, "user_id", Long.toString(userId)).handleHttpPost();
			obtainMessage(1);
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
			obtainMessage(3);
		}
	}
}
