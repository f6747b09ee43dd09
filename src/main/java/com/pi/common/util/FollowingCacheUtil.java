package com.pi.common.util;

import android.os.Handler;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.model.User;
import com.drarivex.android.util.CacheUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.GetFriendBaseApi;
import com.pi.common.model.PiUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of users I follow, kept in the cache file "friend".
 */
public class FollowingCacheUtil {

	private static final String CACHE_FILE = "friend";

	/**
	 * Returns the cached list at once (empty when isCache is false or nothing is cached), then
	 * fetches the list in the background: handler gets what 0 when the fetch starts, what 1 with the
	 * new list in obj (the cached one when the server reports no change), or what 3 on failure.
	 */
	public static List<PiUser> getFriendList(final Handler handler, boolean isCache) {
		final File file = new File(CachePathUtil.getInstance().getMainPath(), CACHE_FILE);
		final List<PiUser> cached = isCache && file.exists() ? CacheUtil.deserializeFriendObject(file) : new ArrayList<PiUser>();
		ThreadPoolUtil.getInstance().runTask(new Runnable() {
			public void run() {
				handler.sendEmptyMessage(0);
				try {
					// The stored hash asks the server to answer "unchanged" when the cache is current.
					GetFriendBaseApi api = new GetFriendBaseApi(file.exists() ? GetcaiApplication.spUtil.getFriendHash() : "");
					List<User> users = api.getResult();
					List<PiUser> list;
					if (users == null) {
						list = cached.isEmpty() && file.exists() ? CacheUtil.deserializeFriendObject(file) : cached;
					} else {
						list = PiUser.sortUserListForSecretary(new ArrayList<PiUser>(users), 9);
						FileUtil.serializeObject(file, list);
					}
					handler.obtainMessage(1, list).sendToTarget();
				} catch (Exception e) {
					LogUtil.recordException("FollowingCacheUtil", e);
					handler.sendEmptyMessage(3);
				}
			}
		});
		return cached;
	}
}
