/*
 * Shows a paged activity feed in a pull-to-refresh list. Pulling the list or tapping the title-bar
 * icon loads page 1 and replaces the list contents. Tapping the footer text loads page pageNum + 1
 * and appends it. Every request goes through mGetFeedListener, which toggles the footer spinner,
 * the rotating icon and the header state before and after the task. It also records the page
 * number only when a load succeeds. Tapping an item opens a detail screen chosen by the feed's
 * type.
 */
package com.drarivex.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.adapter.FeedListAdapter;
import com.drarivex.android.model.Emotion;
import com.drarivex.android.model.Feed;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.FinanceComment;
import com.drarivex.android.model.Todo;
import com.drarivex.android.model.User;
import com.drarivex.android.model.UserFinance;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.GetFeedTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.ui.base.BaseActivity;
import com.drarivex.android.ui.base.PullToRefreshListView;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.SavePathUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedActivity extends BaseActivity {

	private PullToRefreshListView lvFeed;
	private FeedListAdapter feedListAdapter;

	private View mLoadingLayout;
	private TextView mLoadingText;
	private View mLoadingProgress;


	private long timestamp;

	private List<Feed> mNewsList = new ArrayList<Feed>();
	private List<Feed> mNewsListDelta = new ArrayList<Feed>();

	private LayoutInflater inflater;

	private int pageNum = 1;
	private GetFeedTask mGetFeedTask;
	private SetUser setUser;
	private final String photoPath = SavePathUtil.getInstance().getImagePath();
	private ImageView ivAvatar;
	private TextView tvUserName;
	private View llUpdateIcon, ivUpdateIcon;
	private Animation refreshRotate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_activity);
		timestamp = GetcaiApplication.spUtil.getFeedTimestamp();
		inflater = LayoutInflater.from(this);
		// initViews must run before the next two calls, because setUser and lvFeed are only
		// assigned inside it.
		initViews();
		setUser.updateAvater();
		lvFeed.onRefresh();
		delenot();
	}

	void delenot() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes any notification posted with this id once the feed screen is opened.
		nm.cancel(1010115);
	}

	private void initViews() {
		lvFeed = (PullToRefreshListView) findViewById(R.id.lv_feed);
		// The adapter built below receives this exact list instance. Later code only mutates the
		// list (clear, addAll, add) and never reassigns it, so the adapter keeps seeing the
		// current data.
		mNewsList = new ArrayList<Feed>();

		lvFeed.setOnRefreshListener(mFreshNewsRefresh);

		ivAvatar = (ImageView) findViewById(R.id.iv_title_bar_avater);
		tvUserName = (TextView) findViewById(R.id.tv_title_bar_user_name);

		mLoadingLayout = inflater.inflate(R.layout.loading,null);
		// The footer is added before setAdapter further down, and it is not selectable (false).
		lvFeed.addFooterView(mLoadingLayout, null, false);
		mLoadingProgress = mLoadingLayout.findViewById(R.id.view_loading);
		mLoadingText = (TextView)mLoadingLayout.findViewById(R.id.loading_text1);

		llUpdateIcon = (View)findViewById(R.id.ll_update_icon);
		ivUpdateIcon = (View)findViewById(R.id.iv_update_icon);

		mLoadingText.setOnClickListener(mFreshNewsMore);

		// SetUser fills the title-bar avatar and name; updateAvater is called again on every
		// onResume.
		setUser = new SetUser(ivAvatar, tvUserName, photoPath);
		
		
		lvFeed.setOnItemClickListener(listItemClick);
		

		feedListAdapter = new FeedListAdapter(FeedActivity.this, mNewsList, lvFeed);
		refreshRotate = AnimationUtils.loadAnimation(this, R.anim.refresh_rotate);

		lvFeed.setAdapter(feedListAdapter);
		llUpdateIcon.setOnClickListener(refreshClick);

	}
	private View.OnClickListener refreshClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			lvFeed.onRefresh();
		}
	};
	private TaskAdapter mGetFeedListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {

			// A repeat count of 0 lets the current rotation finish and then stop, instead of
			// cutting the icon off mid-turn.
			lvFeed.onRefreshComplete();
			refreshRotate.setRepeatCount(0);
			llUpdateIcon.setClickable(true);
			if (result == TaskResult.OK) {
				int page = ((GetFeedTask)task).getPageNum();
				mNewsListDelta = ((GetFeedTask)task).getFeedList();
				if (mNewsListDelta.size() > 0) 
				{
					// A later page is appended. Duplicates are detected by reference (==), so only
					// the very same Feed object is skipped; an equal item from a new fetch is
					// still added.
					if (page != 1) {
						for (Feed feed : mNewsListDelta) {
							Boolean isNew = true;
							for (Feed old : mNewsList) {
								if(old==feed){
									isNew = false;
									break;
								}
							}
							if(isNew)
							mNewsList.add(feed);
						}
						feedListAdapter.notifyDataSetChanged();
					}else{
						// Page 1 replaces the contents in place, keeping the list instance the
						// adapter holds, and stamps the header with the refresh time.
						mNewsList.clear();
						mNewsList.addAll(mNewsListDelta);
						feedListAdapter.notifyDataSetChanged();
						lvFeed.onRefreshComplete(DateTimeUtil.getRelativeDate(new Date()));
					}
					mLoadingText.setText(R.string.text_show_more);
					mLoadingText.setClickable(true);
				}
				else
				{
					mLoadingText.setText(getString(R.string.no_more));
					mLoadingText.setClickable(false);
					lvFeed.setSelection(lvFeed.getLastVisiblePosition());
				}
				// pageNum advances only on OK. For example, with pageNum 2, tapping "more"
				// requests page 3; if that fails, pageNum stays 2 and the next tap asks for page 3
				// again.
				pageNum = page;
			} else {
				Toast.makeText(FeedActivity.this,
						getString(R.string.login_status_network_or_connection_error), Toast.LENGTH_SHORT).show();
				mLoadingText.setClickable(true);
			} 
			mLoadingProgress.setVisibility(View.GONE);
			mLoadingText.setVisibility(View.VISIBLE);


		}

		@Override
		public void onPreExecute(GenericTask task) {
			// Only "more" requests swap the footer text for the spinner. A page-1 refresh shows
			// its progress in the pull-to-refresh header instead.
			if(((GetFeedTask)task).getPageNum()!=1)
			{
				mLoadingProgress.setVisibility(View.VISIBLE);
				mLoadingText.setVisibility(View.GONE);
			}
			mLoadingText.setClickable(false);
			// The icon spins indefinitely until onPostExecute or onCancelled sets the repeat count
			// back to 0. The icon is disabled meanwhile, so the title bar cannot start overlapping
			// loads.
			refreshRotate.setRepeatCount(Animation.INFINITE);
			ivUpdateIcon.startAnimation(refreshRotate);
			llUpdateIcon.setClickable(false);

			lvFeed.prepareForRefresh();
			super.onPreExecute(task);

		
		}

		@Override
		public void onCancelled(GenericTask task) {

			// Restores the same idle state as onPostExecute, so a cancelled load leaves the footer
			// and icon usable.
			lvFeed.onRefreshComplete();
			refreshRotate.setRepeatCount(0);
			llUpdateIcon.setClickable(true);
			mLoadingProgress.setVisibility(View.GONE);
			mLoadingText.setVisibility(View.VISIBLE);
			mLoadingText.setClickable(true);
			super.onCancelled(task);
		
		}

		@Override
		public String getName() {
			return "GetFreshNews";
		}

	};
	private PullToRefreshListView.OnRefreshListener mFreshNewsRefresh = new PullToRefreshListView.OnRefreshListener() {

		@Override
		public void onRefresh() {

			// A refresh always starts again from page 1, whatever has already been loaded.
			mGetFeedTask = new GetFeedTask(1);
			mGetFeedTask.setmTaskListener(mGetFeedListener);
			mGetFeedTask.execute(new TaskParams[0]);

		}

	};
	private View.OnClickListener mFreshNewsMore = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The next page is derived from the last page that loaded successfully.
			mGetFeedTask = new GetFeedTask(pageNum + 1);
			mGetFeedTask.setmTaskListener(mGetFeedListener);
			Log.e(toString(), "timestamp:" +Long.toString(timestamp));
			mGetFeedTask.execute(new TaskParams[0]);

		}

	};

	@Override
	protected void onResume() {
		// The avatar and name are refreshed each time the screen returns to the foreground, so
		// changes made in other screens show up.
		setUser.updateAvater();
		super.onResume();
	}

	private AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener(){
		
		@SuppressWarnings("unused")
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		
			// position 0 is the pull-to-refresh header
			Feed feed = (Feed)mNewsList.get(position-1);
			Intent intent = null;
			// Feed types without a case here do nothing when tapped.
			switch (feed.getFeedType()) {
			// Type 2 opens the finance detail screen for the finance whose id is in subId.
			case 2:
				/* any comment */
				try{
					FinanceComment financeCommet = new FinanceComment();
					financeCommet.setCommentId(feed.getMainId());
					
					UserFinance userFinance = new UserFinance();	
					Finance finance = new Finance();
					finance.setFinanceId(feed.getSubId());
					userFinance.setFinance(finance);			
					
					intent = new Intent(FeedActivity.this, FinanceDetailActivity.class);
					intent.putExtra("finance_pass_value_tag", userFinance);
					FeedActivity.this.startActivity(intent);
					
				}catch(Exception ex){
					LogUtil.recordException(toString(), ex);
				}
				break;
			// Type 1 carries the finance id directly in mainId.
			case 1:
				/* any finance */
				try {
					UserFinance userFinance = new UserFinance();
					Finance finance = new Finance();
					finance.setFinanceId(feed.getMainId());
					userFinance.setFinance(finance);

					intent = new Intent(FeedActivity.this,
							FinanceDetailActivity.class);
					intent.putExtra("finance_pass_value_tag",
							userFinance);

					FeedActivity.this.startActivity(intent);
				} catch (Exception e) {
					LogUtil.recordException(toString(), e);
				}
				break;
			case 5:
				/* any todo */
			case 6:
				try{
					Todo todo = new Todo();
					todo.setTodoID(feed.getMainId());

					intent = new Intent(FeedActivity.this, TodoDetailActivity.class);
					intent.putExtra("TODO_PASS_VALUE_TAG", todo);
					FeedActivity.this.startActivity(intent);						

				}catch(Exception e){
					LogUtil.recordException(toString(), e);
				}

				break;	
			// Like type 2, this opens the finance detail for the finance id in subId.
			case 4:
				/* any emotion */
				try{						
					Emotion emotion = new Emotion();
					emotion.setEmotionId(feed.getMainId());

					UserFinance userFinance = new UserFinance();	
					Finance finance = new Finance();
					finance.setFinanceId(feed.getSubId());
					userFinance.setFinance(finance);			
					
					intent = new Intent(FeedActivity.this, FinanceDetailActivity.class);
					intent.putExtra("finance_pass_value_tag", userFinance);
					FeedActivity.this.startActivity(intent);						

				}catch(Exception e){
					LogUtil.recordException(toString(), e);
				}
				break;
			// Type 3 opens the profile of the user whose id is mainId.
			case 3:
				/* any user */
				try{							
					User user = new User();
					user.setUserId(feed.getMainId());

					intent = new Intent(FeedActivity.this, UserActivity.class);
					intent.putExtra("USER_PASS_VALUE_TAG", user);
					FeedActivity.this.startActivity(intent);						

				}catch(Exception e){
					LogUtil.recordException(toString(), e);
				}
				break;
			}


			
		}
				
			
		
	};
}
