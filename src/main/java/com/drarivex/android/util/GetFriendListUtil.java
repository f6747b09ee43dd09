/*
 * Returns the friend list stored in the cache directory's "friend" file when isCache is true, or
 * an empty list otherwise, and separately refreshes the list through a GetFriendListTask that
 * reports to the given listener. If the previous task is still running, no new task is started:
 * the calling thread instead waits on this object for up to 10 seconds. Fresh data arrives only
 * through the listener, never through the return value.
 */
package com.drarivex.android.util;

import android.os.AsyncTask;

import com.drarivex.android.model.User;
import com.drarivex.android.task.GetFriendListTask;
import com.drarivex.android.task.TaskListener;
import com.pi.common.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GetFriendListUtil {
	private GetFriendListTask getfriendListTask;

	public List<User> getFriendList(TaskListener getFriendListener,
			Boolean isCache) {
		List<User> users = new ArrayList<User>();
		if (isCache) {
			File userFile = new File(SavePathUtil.getInstance().getCachePath(),
					"friend");
			if (userFile != null) {
				try {
					users = FileUtil.deserializeUserObject(userFile);
				} catch (Exception e) {
					// A deserialization failure is logged, and the method continues with the empty
					// list.
					LogUtil.recordException(this.toString(), e);
				}
			}
		}
		if (getfriendListTask != null
				&& getfriendListTask.getStatus() == AsyncTask.Status.RUNNING) {
			try {
				synchronized (this) {
					// Returns after 10 seconds or on a notify on this object. The listener passed
					// in is not attached to the task that is already running.
					this.wait(10000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			getfriendListTask = new GetFriendListTask();
			getfriendListTask.setmTaskListener(getFriendListener);
			getfriendListTask.execute();
		}
		return users;
	}
}
