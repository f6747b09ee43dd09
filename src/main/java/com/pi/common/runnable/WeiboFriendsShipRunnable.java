/*
 * Posts a friendships/create request to the Weibo API, with the app key as source and the app_name
 * string as screen_name, using the current Weibo access token. Message 1 means the call returned
 * without throwing, and 3 means it threw.
 */
package com.pi.common.runnable;

import android.weibo.net.Weibo;
import android.weibo.net.WeiboParameters;

import com.drarivex.android.R;
import com.drarivex.android.util.LogUtil;
import com.pi.common.PiApplication;

/**
 * 在微博上关注应用的官方账号
 */
public class WeiboFriendsShipRunnable extends BaseRunnable {

	@Override
	public void run() {
		try {
			Weibo weibo = Weibo.getInstance();
			WeiboParameters params = new WeiboParameters();
			params.add("source", Weibo.getAppKey());
			params.add("screen_name", PiApplication.mContext.getString(R.string.app_name));
			weibo.request(PiApplication.mContext, Weibo.SERVER + "friendships/create.json", params, "POST",
					weibo.getAccessToken());
			obtainMessage(1);
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
			obtainMessage(3);
		}
	}
}
