package com.drarivex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.adapter.FriendExpandableListAdapter;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.User;
import com.drarivex.android.model.UserFinance;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.GetFriendCntListTask;
import com.drarivex.android.task.GetFriendListFinanceTask;
import com.drarivex.android.task.GetFriendListTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskListener;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.ui.base.BaseActivity;
import com.drarivex.android.ui.base.FriendPinnedHeaderExpandableListView;
import com.drarivex.android.util.GetFriendListUtil;
import com.drarivex.android.util.SavePathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取好友动态以及对应的财务内容
 */
public class FriendActivity extends BaseActivity {

	/**
	 * mFinances is index-aligned with mUsers: one inner list per friend. An inner list holding a
	 * single Finance with id -1 means that friend's items have not been loaded yet.
	 */
	private FriendPinnedHeaderExpandableListView lvList;
	private List<List<Finance>> mFinances = new ArrayList<List<Finance>>();
	private List<User> mUsers = new ArrayList<User>();
	private FriendExpandableListAdapter mListAdapter;
	private View llUpdateBtn, llAddFriendBtn, llMapBtn;
	private ProgressBar pbLoading;
	private ImageView ivUpdateBtn;
	private Animation refreshRotate;
	private final String savePath = SavePathUtil.getInstance().getImagePath();
	private ImageView ivTitleBarAvater;
	private TextView tvTitleBarUserName;
	private SetUser setUser;
	private GetFriendListTask getfriendListTask;
	private long timestamp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_activity);
		initViews();
		initListeners();
		// Cached friends must be in mUsers before clearFinances, because clearFinances builds one
		// placeholder list per user currently present.
		updateUser(true);
		clearFinances();
	}

	private void updateUser(Boolean isCache) {
		GetFriendListUtil getFriendListUtil = new GetFriendListUtil();
		List<User> userList = getFriendListUtil.getFriendList(
				getFriendListener, isCache);
		// A null or empty result leaves mUsers untouched. Otherwise the users are appended to
		// whatever mUsers already holds.
		if (userList != null && userList.size() > 0) {
			mUsers.addAll(userList);
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 初始化一个empty的finance列表，在用户点击的时候，才获取实际的finance
	 */
	private void clearFinances() {
		// Every friend gets a placeholder with id -1. onGroupExpand treats -1 as not loaded and
		// starts the real fetch on first expansion.
		mFinances.clear();
		int size = mUsers.size();
		for (int iter = 0; iter < size; iter++) {
			List<Finance> financeTmpList = new ArrayList<Finance>();
			Finance tmp = new Finance();
			tmp.setFinanceId(-1);
			financeTmpList.add(tmp);
			mFinances.add(financeTmpList);
		}
	}

	/*
	 * 当可更新时，清空数据
	 */
	private void clearFinances(int groupPosition) {
		// Resets one group to the not-loaded placeholder so its next expansion fetches again.
		// groupPosition must be below mFinances.size().
		mFinances.get(groupPosition).clear();
		Finance tmp = new Finance();
		tmp.setFinanceId(-1);
		mFinances.get(groupPosition).add(tmp);
	}

	/**
	 * 更新用户
	 */
	private TaskListener getFriendListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {

			// The refresh button stays unclickable until onPostExecute, so a second refresh cannot
			// start while this one runs.
			llUpdateBtn.setClickable(false);
			refreshRotate.setRepeatCount(Animation.INFINITE);
			ivUpdateBtn.startAnimation(refreshRotate);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				List<User> getUserList = ((GetFriendListTask) task)
						.getUserList();
				// An empty server list keeps the friends already shown. The update flag is still
				// cleared because the request itself succeeded.
				if (getUserList != null && getUserList.size() > 0) {
					mUsers.clear();
					mUsers.addAll(getUserList);
					clearFinances();
					mListAdapter.notifyDataSetChanged();
				}
				GetcaiApplication.toUpdateFriendList = false;
			} else {
				Toast.makeText(FriendActivity.this,
						R.string.login_status_network_or_connection_error,
						Toast.LENGTH_SHORT).show();
			}

			// A repeat count of 0 lets the spinning icon finish its current turn instead of
			// stopping mid-rotation.
			refreshRotate.setRepeatCount(0);
			llUpdateBtn.setClickable(true);
			// The unread-count request runs after both success and failure of the friend list.
			getUserCntList();
			super.onPostExecute(task, result);
		}

		@Override
		public String getName() {
			return "getfriendListTask";
		}
	};

	/**
	 * 从服务器拿用户的更新，并同步到图标的数量
	 */
	private void getUserCntList() {
		// Kept in a field so that later group expansions ask for finances since this same
		// timestamp.
		timestamp = GetcaiApplication.spUtil.getFriendCntListTimestamp();
		GetFriendCntListTask getFriendCntListTask = new GetFriendCntListTask(
				timestamp, mUsers);
		getFriendCntListTask.setmTaskListener(getFriendCntListAdapter);
		getFriendCntListTask.execute();
	}

	/**
	 * 在update动作之后首先处理用户对应的数量图标，按照这些已经更新的信息，添加相应的用户动态
	 */
	private TaskAdapter getFriendCntListAdapter = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			llUpdateBtn.setClickable(false);
			refreshRotate.setRepeatCount(Animation.INFINITE);
			ivUpdateBtn.startAnimation(refreshRotate);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				List<User> users = ((GetFriendCntListTask) task)
						.getFriendList();
				mUsers.clear();
				mUsers.addAll(users);
				mListAdapter.notifyDataSetChanged();
				int n = mUsers.size();
				for (int i = 0; i < n; i++) {
					// collapseGroup returns true only for a group that was open. Every group with
					// unread items is reset; open ones are re-expanded, and the re-expansion goes
					// through onGroupExpand and reloads them.
					if (mUsers.get(i).getUnReadFinanceCnt() > 0 && i < mFinances.size()) {
						boolean wasExpanded = lvList.collapseGroup(i);
						clearFinances(i);
						if (wasExpanded) {
							lvList.expandGroup(i);
						}
					}
				}

			} else {
				Toast.makeText(FriendActivity.this,
						R.string.login_status_network_or_connection_error,
						Toast.LENGTH_SHORT).show();
			}
			refreshRotate.setRepeatCount(0);
			llUpdateBtn.setClickable(true);

		}

		@Override
		public String getName() {
			return "GetFriendCntList";
		}

	};

	private OnClickListener toSearchUser = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(FriendActivity.this,
					SearchUserActivity.class);
			startActivity(intent);

		}
	};

	private OnChildClickListener onChildClick = new OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			Intent intent = new Intent(FriendActivity.this,
					FinanceDetailActivity.class);

			// The group's list may end with a marker entry (id -2 or -3) that GetFinanceAdapter
			// appended.
			Finance finance = mFinances.get(groupPosition).get(childPosition);

			UserFinance userFinance = new UserFinance();
			userFinance.setFinance(finance);
			userFinance.setUser(mUsers.get(groupPosition));

			intent.putExtra("finance_pass_value_tag", userFinance);
			startActivity(intent);

			return true;
		}
	};

	private OnGroupExpandListener onGroupExpand = new OnGroupExpandListener() {
		// The scroll listener is installed once, on the first expansion, not in initListeners.
		private boolean first = true;

		@Override
		public void onGroupExpand(int groupPosition) {

			// 判断isFirst
			if (first) {
				lvList.setOnScrollListener(new OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// getPackedPositionChild gives -1 when the first visible row is a group
						// header, so the pinned header is configured for the group alone.
						long flatPos = lvList
								.getExpandableListPosition(firstVisibleItem);
						int groupPosition = ExpandableListView
								.getPackedPositionGroup(flatPos);
						int childPosition = ExpandableListView
								.getPackedPositionChild(flatPos);
						lvList.configureHeaderView(groupPosition,
								childPosition);
					}
				});

				first = false;
			}

			// Load FinanceList
			User user = mUsers.get(groupPosition);
			List<Finance> finances = mFinances.get(groupPosition);
			Finance finance = null;

			// An empty list leaves finance null and falls through to a fresh request.
			if (finances.size() > 0) {
				finance = finances.get(0);
			}

			// finance from the list of finances which are about to show
			// Hasn't been updated
			if (finance != null && finance.getFinanceId() != -1) {
				return;
			}

			// Create a New FinanceList Request
			GetFriendListFinanceTask getFinance = new GetFriendListFinanceTask(
					user.getUserId(), timestamp);
			// The adapter keeps the group's inner list from request time, and the result is
			// written into that list when it arrives.
			getFinance.setmTaskListener(new GetFinanceAdapter(groupPosition));
			getFinance.execute();
		}
	};

	/**
	 * 刷新当前用户
	 */
	private OnClickListener refreshClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The refresh button refreshes unread counts only; the full friend list is reloaded in
			// onResume when GetcaiApplication.toUpdateFriendList is set.
			getUserCntList();
		}
	};

	private OnClickListener toMapActivity = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(FriendActivity.this,
					FriendNewsMapFinanceActivity.class);
			startActivity(intent);
		}
	};

	private void initListeners() {
		llMapBtn.setOnClickListener(toMapActivity);
		llUpdateBtn.setOnClickListener(refreshClick);
		lvList.setOnGroupExpandListener(onGroupExpand);
		lvList.setOnChildClickListener(onChildClick);
		llAddFriendBtn.setOnClickListener(toSearchUser);
	}

	private void initViews() {
		ivTitleBarAvater = (ImageView) findViewById(R.id.iv_title_bar_avater);
		tvTitleBarUserName = (TextView) findViewById(R.id.tv_title_bar_user_name);
		llMapBtn = findViewById(R.id.ll_map_icon);
		llUpdateBtn = findViewById(R.id.ll_update_icon);
		ivUpdateBtn = (ImageView) findViewById(R.id.iv_update_icon);
		llAddFriendBtn = findViewById(R.id.ll_add_friend_icon);
		lvList = (FriendPinnedHeaderExpandableListView) findViewById(R.id.lv_friend);
		pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
		refreshRotate = AnimationUtils.loadAnimation(this,
				R.anim.refresh_rotate);
		ivUpdateBtn.setAnimation(refreshRotate);
		setUser = this.new SetUser(ivTitleBarAvater, tvTitleBarUserName,
				savePath);
		setUser.updateAvater();
		mListAdapter = new FriendExpandableListAdapter(this, mUsers, mFinances,
				lvList);
		lvList.setAdapter(mListAdapter);
	}

	@Override
	protected void onResume() {
		setUser.updateAvater();
		if (GetcaiApplication.toUpdateFriendList) {
			updateUser(false);
		}

		super.onResume();
	}

	private class GetFinanceAdapter extends TaskAdapter {

		private int groupPosition;
		private List<Finance> target;

		public GetFinanceAdapter(int groupPosition) {
			this.groupPosition = groupPosition;
			this.target = mFinances.get(groupPosition);
		}

		@Override
		public void onPreExecute(GenericTask task) {
			super.onPreExecute(task);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				
				List<Finance> finances = ((GetFriendListFinanceTask) task)
						.getFinances();

				// -2 marks the end of a non-empty list and -3 an empty result. Either way the id
				// is no longer -1, so later expansions do not refetch.
				Finance finance = new Finance();
				if (finances.size() > 0) {
					finance.setFinanceId(-2);
				} else {
					finance.setFinanceId(-3);
				}
				finances.add(finance);

				// The inner list's contents are replaced, not merged.
				target.clear();
				target.addAll(finances);
				mListAdapter.notifyDataSetChanged();
			} else {
				// On failure the group closes and keeps its -1 placeholder, so the next expansion
				// retries.
				for (int i = 0; i < mFinances.size(); i++) {
					if (mFinances.get(i) == target) {
						lvList.collapseGroup(i);
						break;
					}
				}
			}
			super.onPostExecute(task, result);
		}

		@Override
		public String getName() {

			return "GetFriendListFinance";
		}

	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the count timestamp so expansions after recreation use the same value.
		timestamp = savedInstanceState.getLong("friend_cnt_list_timestamp");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong("friend_cnt_list_timestamp", timestamp);
		super.onSaveInstanceState(outState);
	}

}
