/*
 * Asks the server for per-friend counts since a timestamp for a copy of the given friend list,
 * then replaces that copy with the returned users. The caller's own list is never changed.
 */
package com.drarivex.android.task;

import com.drarivex.android.model.User;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.GetFriendFinanceCntListApi;

import java.util.ArrayList;
import java.util.List;

/**
 * 页 面 名：GetFriendCntListTask.java<br>
 * 页面功能：异步获取财友财记未读信息数<br>
 */
public class GetFriendCntListTask extends GenericTask {
	
	public GetFriendCntListTask(long time, List<User> friends) {
		timestamp = time;
		friendList.addAll(friends);
	}
	
	public List<User> getFriendList() {
		return friendList;
	}
	
	private long timestamp;
	
	/**
	 * The field initializer runs before the constructor body even though it is declared below it,
	 * so addAll has a list to fill.
	 */
	public List<User> friendList = new ArrayList<User>();

	@Override
	public TaskResult _doInBackground(TaskParams... params) {
		try {
			GetFriendFinanceCntListApi getFriendCntList = new GetFriendFinanceCntListApi(friendList, timestamp);
			// Unchecked cast; on failure the copied input list is kept.
			friendList = (List<User>) getFriendCntList.getResult();
			
			return TaskResult.OK;
		} catch (Exception e) {
			LogUtil.recordException(this.toString(), e);
			return TaskResult.FAILED;
		}
	}
}
