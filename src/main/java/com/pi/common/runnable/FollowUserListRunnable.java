/*
 * Follows several users with a single post. Their ids are joined into one comma-separated user_id
 * field and sent together with the approach code.
 */
package com.pi.common.runnable;

import com.drarivex.android.util.LogUtil;
import com.pi.common.api.PostFormApi;
import com.pi.common.http.PiUrl;
import com.pi.common.model.PiUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次关注多个用户，approach 为关注途径。消息：1 成功，3 失败。
 */
public class FollowUserListRunnable extends BaseRunnable {

	private List<PiUser> users;
	private int approach;

	public FollowUserListRunnable(List<PiUser> users, int approach) {
		// Copied, so later changes to the caller's list do not change what run sends.
		this.users = new ArrayList<PiUser>(users);
		this.approach = approach;
	}

	@Override
	public void run() {
		StringBuilder ids = new StringBuilder();
		for (PiUser user : users) {
			// Commas go only between ids: users 5, 7 and 9 give "5,7,9", and an empty list sends
			// an empty string.
			if (ids.length() > 0)
				ids.append(',');
			ids.append(user.getUserId());
		}
		try {
			new PostFormApi(true, PiUrl.API_FOLLOW, "user_id", ids.toString(), "approach", Integer.toString(approach))
					.handleHttpPost();
			obtainMessage(1);
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
			obtainMessage(3);
		}
	}
}
