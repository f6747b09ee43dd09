/*
 * Renders PiComment rows in one of two layouts, choosing the right-hand one when the commenter's
 * id equals the id given to setUserId. Each row shows the avatar, name, note text, relative time,
 * and a spinner or failed icon according to the comment's status. Every inflated avatar view is
 * remembered so destroy() can clear its image_url tag. Tapping a row calls reply, which puts an
 * @-mention in front of the shared comment box, and tapping the avatar opens that user.
 */
package com.drarivex.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.android.PicDetailActivity;
import com.drarivex.android.R;
import com.drarivex.android.ui.base.PiAvatarImageView;
import com.drarivex.android.ui.listener.UserDetailClickListener;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.TextHelperUtil;
import com.pi.common.model.PiComment;
import com.pi.common.model.PiUser;
import com.pi.common.preference.AppSharedPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments under a post, as chat bubbles: the post owner's on the right, everyone else's on
 * the left. Tapping another user's comment starts a reply ("@name(id) " in the input).
 */
public class PiCommentAdapter extends BaseAdapter {

	private static final int TYPE_LEFT = 0;
	private static final int TYPE_RIGHT = 1;

	private final PicDetailActivity mActivity;
	private final List<PiComment> mComments;
	private final EditText etComment;
	/**
	 * Gains one entry for each row view inflated, so it holds as many avatars as the list has
	 * created.
	 */
	private final List<ImageView> mAvatarViews = new ArrayList<ImageView>();
	/**
	 * -1 until setUserId is called, so before that only a user whose id is -1 gets a right-hand
	 * row.
	 */
	private long mUserId = -1;

	public PiCommentAdapter(PicDetailActivity activity, List<PiComment> comments, EditText etComment) {
		mActivity = activity;
		mComments = comments;
		this.etComment = etComment;
	}

	/**
	 * The post owner's id.
	 */
	public void setUserId(long userId) {
		mUserId = userId;
	}

	/**
	 * Drops the avatar loads still pending for the rows.
	 */
	public void destroy() {
		for (ImageView iv : mAvatarViews) {
			iv.setTag(R.id.image_url, null);
		}
	}

	@Override
	public int getCount() {
		return mComments.size();
	}

	@Override
	public Object getItem(int position) {
		return mComments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mComments.get(position).getCommentId();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		PiUser user = mComments.get(position).getCommentUser();
		// A comment with a null user always takes the left layout.
		return user != null && user.getUserId() == mUserId ? TYPE_RIGHT : TYPE_LEFT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With two view types the list recycles views per type, so a reused view already has this
		// position's layout.
		if (convertView == null) {
			int layout = getItemViewType(position) == TYPE_RIGHT ? R.layout.list_item_comments_right
					: R.layout.list_item_comments_left;
			convertView = LayoutInflater.from(mActivity).inflate(layout, parent, false);
			mAvatarViews.add((ImageView) convertView.findViewById(R.id.iv_avatar));
		}
		final PiComment comment = mComments.get(position);
		final PiUser user = comment.getCommentUser();
		PiAvatarImageView ivAvatar = (PiAvatarImageView) convertView.findViewById(R.id.iv_avatar);
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_comment_username);
		TextView tvNote = (TextView) convertView.findViewById(R.id.tv_comment_note);
		TextView tvTime = (TextView) convertView.findViewById(R.id.tv_comment_time);
		View pbSending = convertView.findViewById(R.id.pb_comment_sending);
		View ivFailed = convertView.findViewById(R.id.iv_comment_failed);

		ivAvatar.setUser(user);
		tvName.setText(user == null ? "" : user.getUserName());
		TextHelperUtil.setSpannableText(tvNote, comment.getCommentNote(), false);
		// A null time shows blank and is not passed to the formatter.
		tvTime.setText(comment.getCommentTime() == null ? "" : DateTimeUtil.getRelativeDate(comment.getCommentTime()));
		pbSending.setVisibility(comment.getStatus() == PiComment.Status.SENDING ? View.VISIBLE : View.GONE);
		ivFailed.setVisibility(comment.getStatus() == PiComment.Status.FAILED ? View.VISIBLE : View.GONE);
		// A comment without a user gets both listeners cleared, so a recycled row keeps no handler
		// from the previous user.
		if (user != null) {
			ivAvatar.setOnClickListener(new UserDetailClickListener(user));
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					reply(user);
				}
			});
		} else {
			ivAvatar.setOnClickListener(null);
			convertView.setOnClickListener(null);
		}
		return convertView;
	}

	private void reply(PiUser user) {
		// Tapping one's own comment does nothing.
		if (AppSharedPreference.getInstance().isMyself(user.getUserId())) {
			return;
		}
		String at = "@" + user.getUserName() + "(" + user.getUserId() + ") ";
		String s = etComment.getText().toString();
		// The mention is checked without its trailing space, so a name already mentioned is not
		// added again.
		if (s.contains(at.trim())) {
			return;
		}
		// The mention is added in front only if the total stays within 140; e.g. a 12-char mention
		// before 130 chars is dropped, yet focus still moves to the box.
		if ((at + s).length() <= 140) {
			etComment.setText(at + s);
			etComment.setSelection(etComment.getText().length());
		}
		etComment.requestFocus();
	}
}
