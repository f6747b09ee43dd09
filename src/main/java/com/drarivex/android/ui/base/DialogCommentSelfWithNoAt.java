/*
 * Collects the user ids the writer picks from a list, starting with the reply target, and turns
 * them back into user objects afterwards. Row taps toggle ids in one set that both the adapter and
 * getAtUser read, so the checkboxes and the result always agree. The caller reads isToReply and
 * getAtUser once the dialog is dismissed; only the ok button sets the flag to true.
 */
package com.drarivex.android.ui.base;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.android.R;
import com.pi.common.model.PiUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Before a comment that mentions nobody is sent, offers the other commenters to notify (the reply
 * target comes checked). Send sets isToReply() with the checked users in getAtUser(); cancel
 * sends nothing.
 */
public class DialogCommentSelfWithNoAt extends CenterDialog {

	/**
	 * A null list becomes an empty one, so getCount and getAtUser never need a null check.
	 */
	private final List<PiUser> mUsers;
	/**
	 * Holds user ids rather than row positions, so two rows with the same id are checked and
	 * unchecked together.
	 */
	private final Set<Long> mChecked = new HashSet<Long>();
	private boolean toReply = false;

	public DialogCommentSelfWithNoAt(Activity activity, List<PiUser> users, long userIdToReply, boolean showAt) {
		super(activity);
		setContentView(R.layout.dialog_comment_self_with_no_at);
		mUsers = users == null ? new ArrayList<PiUser>() : users;
		// An id of 0 or below counts as no reply target, and nothing starts checked.
		if (userIdToReply > 0) {
			mChecked.add(userIdToReply);
		}
		ListView lv = (ListView) findViewById(R.id.lv_user);
		// With showAt false the list is hidden, but the reply target stays in mChecked, so
		// getAtUser still returns it when that user is in the list.
		lv.setVisibility(showAt ? View.VISIBLE : View.GONE);
		final UserAdapter adapter = new UserAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				long userId = mUsers.get(position).getUserId();
				// remove returns false when the id was absent, so this one test toggles the id:
				// with {7} checked, a tap on user 7 removes it and a second tap adds it back.
				if (!mChecked.remove(userId)) {
					mChecked.add(userId);
				}
				// Rebinds the rows so that each checkbox is read again from mChecked.
				adapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toReply = true;
				dismiss();
			}
		});
		findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toReply = false;
				dismiss();
			}
		});
	}

	public boolean isToReply() {
		return toReply;
	}

	public List<PiUser> getAtUser() {
		// The result follows the order of mUsers, not the order of the taps, and a checked id with
		// no user in the list is left out.
		List<PiUser> users = new ArrayList<PiUser>();
		for (PiUser user : mUsers) {
			if (mChecked.contains(user.getUserId())) {
				users.add(user);
			}
		}
		return users;
	}

	private class UserAdapter extends BaseAdapter {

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
			// Item ids are just positions; rows are told apart by position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and every field below is set on each bind, so no row keeps
			// the state of its previous user.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_item_dialog_comment_self_with_no_at, parent, false);
			}
			PiUser user = mUsers.get(position);
			((PiAvatarImageView) convertView.findViewById(R.id.iv_avatar)).setUser(user);
			((TextView) convertView.findViewById(R.id.tv_username)).setText(user.getUserName());
			((CheckBox) convertView.findViewById(R.id.cbx)).setChecked(mChecked.contains(user.getUserId()));
			return convertView;
		}
	}
}
