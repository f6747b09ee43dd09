package com.drarivex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarivex.android.R;
import com.drarivex.android.ui.base.PiAvatarImageView;
import com.pi.common.model.PiUser;

import java.util.List;

/**
 * Users to mention: avatar and name a row.
 */
public class UserListAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<PiUser> mUsers;

	public UserListAdapter(Context context, List<PiUser> users) {
		mContext = context;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_user, parent, false);
		}
		PiUser user = mUsers.get(position);
		((PiAvatarImageView) convertView.findViewById(R.id.iv_avatar)).setUser(user);
		((TextView) convertView.findViewById(R.id.tv_username)).setText(user.getUserName());
		return convertView;
	}
}
