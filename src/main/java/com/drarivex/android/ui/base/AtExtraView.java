/*
 * Lists friends so one can be picked and inserted as a mention into a comment field. getUsers
 * takes any list the friend cache returns at once and also passes it the handler. The handler's
 * messages 0, 1 and 3 show the spinner, hide it and refill the list, or only hide it. Clicking a
 * user replaces the field's current selection with that user's add string, but only if the result
 * stays within 140 characters.
 */
package com.drarivex.android.ui.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.drarivex.android.R;
import com.drarivex.android.adapter.UserListAdapter;
import com.pi.common.model.PiUser;
import com.pi.common.util.FollowingCacheUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class AtExtraView extends FrameLayout {

	private EditText etComment;
	private ListView lv;
	private ProgressBar pb;
	private UserListAdapter mAdapter;
	/**
	 * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
	 * keeps the same reference.
	 */
	private List<PiUser> userList = new ArrayList<PiUser>();

	private Handler getFriendLisetener = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				pb.setVisibility(View.VISIBLE);
				break;
			case 1:
				pb.setVisibility(View.GONE);
				List<PiUser> getUserList = (List<PiUser>) msg.obj;
				// A null or empty result leaves the current entries as they are instead of
				// clearing them.
				if (getUserList != null && getUserList.size() > 0) {
					userList.clear();
					userList.addAll(getUserList);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 3:
				pb.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	public AtExtraView(Context context, EditText etComment) {
		super(context);
		this.etComment = etComment;
		initViews();
	}

	private void initViews() {
		setPadding(0, ImageManageUtil.dip2pix(5), 0,
				ImageManageUtil.dip2pix(5));
		lv = new ListView(getContext());
		lv.setFadingEdgeLength(0);
		lv.setCacheColorHint(0);
		lv.setScrollbarFadingEnabled(false);
		pb = new ProgressBar(new ContextThemeWrapper(getContext(),
				R.style.blue_progressBar), null, 0);

		addView(lv, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(pb, new LayoutParams(ImageManageUtil.dip2pix(40), ImageManageUtil
				.dip2pix(40), Gravity.CENTER));
		pb.setVisibility(View.GONE);

		mAdapter = new UserListAdapter(getContext(), userList);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PiUser user = userList.get(position);
				String addString = StringUtil.getAddString(user.getUserName(),
						user.getUserId());
				String s = etComment.getText().toString();
				// Splices the mention over the selected range. For example, "hi there" with
				// selection 3..8 becomes "hi " + mention; with no selection, start equals end and
				// the mention goes in at the cursor.
				s = s.substring(0, etComment.getSelectionStart()) + addString
						+ s.substring(etComment.getSelectionEnd(), s.length());
				// Over 140 characters the field is left unchanged and only a toast is shown.
				if (s.length() > 140) {
					Toast.makeText(getContext(),
							R.string.comment_length_check, Toast.LENGTH_SHORT)
							.show();
				} else {
					etComment.setText(s);
					String etString = etComment.getText().toString();
					if (!StringUtil.isEmpty(etString)) {
						// Puts the cursor at the end, since setText would otherwise move it.
						etComment.setSelection(etString.length());
					}
				}
			}
		});
	}

	public void getUsers() {
		List<PiUser> getUserList = FollowingCacheUtil.getFriendList(
				getFriendLisetener, true);
		// Same rule as the handler: a null or empty list keeps the current entries.
		if (getUserList != null && getUserList.size() > 0) {
			userList.clear();
			userList.addAll(getUserList);
			mAdapter.notifyDataSetChanged();
		}

	}
}
