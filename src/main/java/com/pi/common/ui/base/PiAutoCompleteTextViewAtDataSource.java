package com.pi.common.ui.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pi.common.model.PiUser;
import com.pi.common.util.FollowingCacheUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The users offered after "@": the people the user follows (cached list, refreshed from the
 * server).
 */
public class PiAutoCompleteTextViewAtDataSource {

	public interface OnUsersChangedListener {
		void onUsersChanged(List<PiUser> users);
	}

	private final List<PiUser> mUsers = new ArrayList<PiUser>();
	private OnUsersChangedListener mListener;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 && msg.obj instanceof List) {
				setUsers((List<PiUser>) msg.obj);
			}
		}
	};

	public PiAutoCompleteTextViewAtDataSource() {
	}

	void load(OnUsersChangedListener listener) {
		mListener = listener;
		setUsers(FollowingCacheUtil.getFriendList(mHandler, false));
	}

	private void setUsers(List<PiUser> users) {
		if (users == null) {
			return;
		}
		mUsers.clear();
		mUsers.addAll(users);
		if (mListener != null) {
			mListener.onUsersChanged(new ArrayList<PiUser>(mUsers));
		}
	}
}
