package com.drarivex.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarivex.android.R;
import com.drarivex.android.ui.base.PiGenderImageView;
import com.drarivex.android.ui.listener.UserDetailClickListener;
import com.pi.common.model.PiUser;

import java.util.List;

/**
 * A list of users (followers, search results): avatar, name and gender; a tap opens the user.
 */
public class UserDetailFollowerListAdpater extends UserListAdapter {

	public UserDetailFollowerListAdpater(Activity activity, List<PiUser> users) {
		super(activity, users);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user_detail_followers_list,
					parent, false);
		}
		super.getView(position, convertView, parent);
		PiUser user = (PiUser) getItem(position);
		((PiGenderImageView) convertView.findViewById(R.id.iv_gender)).setUser(user);
		convertView.setOnClickListener(new UserDetailClickListener(user));
		return convertView;
	}
}
