/*
 * Fetches a user's details from the server and sends the user with code 1; any exception is logged
 * and sends code 3.
 */
package com.drarivex.android.runnable;

import com.pi.common.api.GetUserDetailApi;
import com.pi.common.model.PiUser;
import com.pi.common.runnable.BaseRunnable;
import com.drarivex.android.util.LogUtil;

/**
 * 获取用户信息
 *
 */
public class GetUserDetailRunnable extends BaseRunnable {
	private long mUserId;	

	public GetUserDetailRunnable(long userId) {
		mUserId = userId;
	}

	@Override
	public void run() {
		try {
			obtainMessage(0);
		GetUserDetailApi friendDetailApi = new GetUserDetailApi(mUserId);	
			friendDetailApi.handleHttpGet();
			PiUser user=friendDetailApi.getResult();
			// The returned user is stamped with the requested id before it is sent.
			user.setUserId(mUserId);
			obtainMessage(1,user);
		} catch (final Exception e) {
			LogUtil.recordException(this.toString(), e);
			obtainMessage(3);
		}
	}

}
