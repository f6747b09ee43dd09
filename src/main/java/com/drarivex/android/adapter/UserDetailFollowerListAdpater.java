package com.drarivex.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarivex.android.R;
import com.drarivex.android.ui.base.PiAvatarImageView;
import com.drarivex.android.ui.base.PiGenderImageView;
import com.drarivex.android.ui.listener.UserDetailClickListener;
import com.pi.common.model.PiUser;

import java.util.List;

/**
 * A list of users (followers, search results): avatar, name and gender; a tap opens the user.
 */
public class UserDetailFollowerListAdpater extends BaseAdapter {

	private final Activity mActivity;
	private final List<PiUser> mUsers;

	public UserDetailFollowerListAdpater(Activity activity, List<PiUser> users) {
		mActivity = activity;
		mUsers = users;
	}

	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mUsers.get(position).getUserId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_user_detail_followers_list,
					parent, false);
		}
		PiUser user = mUsers.get(position);
		((PiAvatarImageView) convertView.findViewById(R.id.iv_avatar)).setUser(user);
		((TextView) convertView.findViewById(R.id.tv_username)).setText(user.getUserName());
		((PiGenderImageView) convertView.findViewById(R.id.iv_gender)).setUser(user);
		convertView.setOnClickListener(new UserDetailClickListener(user));
		return convertView;
	}
}
