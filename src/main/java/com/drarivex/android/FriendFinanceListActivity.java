package com.drarivex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.adapter.FriendFinanceListAdapter;
import com.drarivex.android.map.baidu.FriendMapFinanceBaiduActivity;
import com.drarivex.android.map.google.FriendMapFinanceGoogleActivity;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.User;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.ui.base.PullToRefreshListView;
import com.drarivex.android.ui.base.PullToRefreshListView.OnRefreshListener;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.api.FriendFinanceApi;
import com.pi.common.util.MapUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 特定某个朋友的新闻列表，大体与FriendActivity的逻辑相同，UI绘图ListView为准
 */
public class FriendFinanceListActivity extends Activity {

	private PullToRefreshListView lvFinanceList;
	private FriendFinanceListAdapter mFriendFinanceListAdapter;
	private LayoutInflater mInflater;
	private View LoadingLayout;
	private View LoadingProgress;
	private TextView LoadingText;

	private User mPassedInUser;
	private ImageView ivTitleBarAvater;
	private TextView tvTitleBarUserName;
	private View llMapBtn;
	private final String photoPath = SavePathUtil.getInstance().getImagePath();
	/**
	 * mFinanceListDelta holds the page most recently fetched. onPostExecute takes it from the
	 * finished task and reads it.
	 */
	private List<Finance> mFinanceList = new ArrayList<Finance>(), mFinanceListDelta = new ArrayList<Finance>();
	/**
	 * Number of the last page requested. A successful page-1 load resets it to 1.
	 */
	private int mPageNum = 1;

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_finance_list_activity);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mPassedInUser = (User) bundle
					.getSerializable("USER_PASS_VALUE_TAG");
		}

		// Initial Exit
		if (bundle == null || mPassedInUser == null) {
			finish();
			return;
		}

		initViews();
		showUserInfo();

		lvFinanceList.setOnItemClickListener(mFinanceListOnItemClick);
		lvFinanceList.setOnRefreshListener(initFinanceList);
		LoadingText.setOnClickListener(moreFinance);
		llMapBtn.setOnClickListener(ToMap);

		// Starts the page-1 load as soon as the screen opens.
		lvFinanceList.onRefresh();
	}

	/*
	 * 为财经新闻添加Listener，当点击新闻时跳转到FinanceDetailActivity
	 */
	private OnItemClickListener mFinanceListOnItemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(FriendFinanceListActivity.this,
					PicDetailActivity.class);
			Finance finance = (Finance) parent.getItemAtPosition(position);
			finance.setUser(mPassedInUser);
			intent.putExtra("picommon_pass_value", finance);
			startActivity(intent);
		}
	};

	/**
	 * initFinanceList
	 */

	private PullToRefreshListView.OnRefreshListener initFinanceList = new OnRefreshListener() {

		@Override
		public void onRefresh() {
			// Pull-to-refresh always asks for page 1, whatever mPageNum is.
			GetFinanceListTask mGetFinanceListTask = new GetFinanceListTask(
					(int) mPassedInUser.getUserId(), 1);
			mGetFinanceListTask.setmTaskListener(GetFinanceListListener);
			mGetFinanceListTask.execute();
		}
	};

	/*
	 * 添加点击事件
	 */
	private OnClickListener moreFinance = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Incremented before the request, so the first "more" click asks for page 2.
			++mPageNum;
			GetFinanceListTask mGetFinanceListTask = new GetFinanceListTask(
					(int) mPassedInUser.getUserId(), mPageNum);
			mGetFinanceListTask.setmTaskListener(GetFinanceListListener);
			mGetFinanceListTask.execute();
		}
	};

	/*
	 * GetFinanceListTask Adapter
	 */
	private TaskAdapter GetFinanceListListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {

			// Page 1 shows the pull-to-refresh header. Only later pages swap the footer text for
			// the spinner.
			int repuestPageNum = ((GetFinanceListTask) task).GetPageNum();
			if (repuestPageNum == 1) {
				lvFinanceList.prepareForRefresh();
			} else {
				LoadingProgress.setVisibility(View.VISIBLE);
				LoadingText.setVisibility(View.GONE);
			}
			// The footer is unclickable while a request runs, so two page requests cannot overlap.
			LoadingText.setClickable(false);
			super.onPreExecute(task);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			int repuestPageNum = ((GetFinanceListTask) task).GetPageNum();
			mFinanceListDelta = ((GetFinanceListTask) task).mDelta;
			if (result != TaskResult.OK) {
				Toast.makeText(
						FriendFinanceListActivity.this,
						getString(R.string.login_status_network_or_connection_error),
						Toast.LENGTH_SHORT).show();
				if (repuestPageNum == 1)
					lvFinanceList.onRefreshComplete();
				LoadingText.setClickable(true);
			} else if (repuestPageNum == 1) {
				// The adapter holds this list object, so it is refilled in place rather than
				// reassigned.
				mFinanceList.clear();
				mFinanceList.addAll(mFinanceListDelta);
				mFriendFinanceListAdapter.notifyDataSetChanged();
				lvFinanceList.onRefreshComplete();
				LoadingText.setText(R.string.text_show_more);
				LoadingText.setClickable(true);
				mPageNum = 1;
			} else {
				if (mFinanceListDelta.size() > 0) {

					for (Finance finance : mFinanceListDelta) {
						// Items already shown are skipped, matched with Finance.equals, in case an
						// item moves between pages.
						if (!mFinanceList.contains(finance))
							mFinanceList.add(finance);
					}
					mFriendFinanceListAdapter.notifyDataSetChanged();
					LoadingText.setText(R.string.text_show_more);
					LoadingText.setClickable(true);
				} else {
					// An empty page means the end of the list; the footer stays disabled from then
					// on.
					LoadingText.setText(getString(R.string.no_more));
					LoadingText.setClickable(false);
					lvFinanceList.setSelection(lvFinanceList
							.getLastVisiblePosition());
				}

			}
			LoadingProgress.setVisibility(View.GONE);
			LoadingText.setVisibility(View.VISIBLE);
			super.onPostExecute(task, result);
		}

		@Override
		public String getName() {
			return "GetFinanceList";
		}
	};

	private OnClickListener ToMap = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(FriendFinanceListActivity.this, MapUtil.checkGoogleMap()
					? FriendMapFinanceGoogleActivity.class : FriendMapFinanceBaiduActivity.class);
			intent.putExtra("USER_PASS_VALUE_TAG", mPassedInUser);
			// Passes the first visible position minus one, floored at 0. For example, first
			// visible 5 passes 4, and 0 passes 0.
			intent.putExtra("picommon_pass_value", lvFinanceList
					.getFirstVisiblePosition() == 0 ? 0 : lvFinanceList
					.getFirstVisiblePosition() - 1);
			startActivity(intent);
		}
	};

	/**
	 * getFinanceList from refresh or more
	 */
	class GetFinanceListTask extends GenericTask {

		private int mUserId;
		private int mPage;
		private List<Finance> mDelta = new ArrayList<Finance>();

		public GetFinanceListTask(int userId, int page) {
			mUserId = userId;
			mPage = page;
		}
		
		public int GetPageNum()
		{
			return mPage;
		}

		@Override
		public TaskResult _doInBackground(TaskParams... params) {
			TaskResult result;
			try {
				// Pages hold 20 items.
				FriendFinanceApi mFriendFinanceApi = new FriendFinanceApi(mUserId,
						mPage, 20, 1L);
				mDelta = (List<Finance>) mFriendFinanceApi.getResult();
				result = TaskResult.OK;
			} catch (Exception e) {
				// Any exception becomes FAILED; onPostExecute then shows the network error toast
				// and keeps the current list.
				LogUtil.recordException(this.toString(), e);
				result = TaskResult.FAILED;
			}
			return result;
		}
	};

	/*
	 * showUserInfo
	 */
	private void showUserInfo() {
		tvTitleBarUserName.setText(mPassedInUser.getUserName());
		ImageManageUtil.showAvater(ivTitleBarAvater, mPassedInUser);
	}

	/*
	 * InitViews
	 */
	private void initViews() {
		mInflater = LayoutInflater.from(this);
		lvFinanceList = (PullToRefreshListView) findViewById(R.id.lv_finance_list);
		LoadingLayout = mInflater.inflate(R.layout.loading, null);
		// The footer is added as non-selectable, so item clicks never reach it, and it is added
		// before setAdapter.
		lvFinanceList.addFooterView(LoadingLayout, null, false);
		LoadingProgress = (View) LoadingLayout.findViewById(R.id.view_loading);
		LoadingText = (TextView) LoadingLayout.findViewById(R.id.loading_text1);

		ivTitleBarAvater = (ImageView) findViewById(R.id.iv_title_bar_avater);
		tvTitleBarUserName = (TextView) findViewById(R.id.tv_title_bar_user_name);
		llMapBtn = findViewById(R.id.ll_map_icon);

		// A fresh list is created before the adapter, which keeps this reference for all later
		// updates.
		mFinanceList = new ArrayList<Finance>();
		mFriendFinanceListAdapter = new FriendFinanceListAdapter(this,
				mFinanceList);
		lvFinanceList.setAdapter(mFriendFinanceListAdapter);
	}
}
