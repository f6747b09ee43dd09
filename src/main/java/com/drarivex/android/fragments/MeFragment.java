/*
 * Shows the signed-in user's profile header above a pull-to-refresh list of feeds, filling the
 * list from a cache and paging it from a feed request. Loads run on a thread pool and report back
 * through Handlers by message code: 0 when started, 1 on success with the list in obj, and 3 on
 * failure. The list is changed inside those handlers. isLoading, pendingRefresh, noMore and
 * lastFeedId are shared by both load paths. lastFeedId is the paging cursor, and a value of 0 or
 * less marks a first-page load that replaces the list contents.
 */
package com.drarivex.android.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.EditProfileActivity;
import com.drarivex.android.MoreActivity;
import com.drarivex.android.R;
import com.drarivex.android.adapter.PiNewsFeedAdapter;
import com.drarivex.android.map.baidu.SelfMapFinanceBaiduActivity;
import com.drarivex.android.map.google.SelfMapFinanceGoogleActivity;
import com.drarivex.android.report.MonthPayReportActivity;
import com.drarivex.android.report.yearly.YearlyReportActivity;
import com.drarivex.android.runnable.GetFeedFromCache;
import com.drarivex.android.runnable.GetFeedListRunnable;
import com.drarivex.android.runnable.SmoothScrollListRunnable;
import com.drarivex.android.ui.base.ListFooterLoading;
import com.drarivex.android.ui.base.ListFooterLoading.State;
import com.drarivex.android.ui.base.PiAvatarImageView;
import com.drarivex.android.ui.base.PiGenderImageView;
import com.drarivex.android.ui.base.PiPullToRefreshListView;
import com.drarivex.android.ui.base.UserLevelProgressView;
import com.drarivex.android.ui.listener.UserDetailClickListener;
import com.drarivex.android.util.UiUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pi.common.PiApplication;
import com.pi.common.fragment.MemoryReducable;
import com.pi.common.fragment.Refreshable;
import com.pi.common.fragment.Selectable;
import com.drarivex.android.model.Feed;
import com.pi.common.model.PiUser;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.runnable.GetAccountProfileRunnable;
import com.drarivex.android.util.LogUtil;
import com.pi.common.util.MapUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The three interfaces supply the doRefresh, onSelected and reduceMemory hooks implemented below.
 */
public class MeFragment extends Fragment implements Refreshable,Selectable,MemoryReducable{

	/**
	 * Message codes sent by the load runnables. Code 3 is used as the failure code for feed loads,
	 * in both the network handler and the cache handler.
	 */
	private static final int LOG_TYPE_GET_FEEDS = 0;
	private static final int LOG_TYPE_GET_FEEDS_SUCCESS = 1;
	private static final int LOG_TYPE_LIKE_REQUEST_FAIL = 3;
	
	private PiPullToRefreshListView lv;
	private Header header;
	private ListFooterLoading vFooterLoading;
	
	private PiUser mUser;
	/**
	 * Set before a load is queued and cleared when its result or failure arrives, so at most one
	 * load runs at a time.
	 */
	private boolean isLoading = false;
	/**
	 * Records a refresh asked for during a load. Each handler replays it once that load ends.
	 */
	private boolean pendingRefresh = false;
	/**
	 * Set when a page comes back empty, which stops both the scroll trigger and the post-load
	 * top-up from asking for more.
	 */
	private boolean noMore = false;
	private List<Feed> mFeeds;
	private PiNewsFeedAdapter mAdapter;
	/**
	 * Id of the last feed held, sent as the cursor for the next page. -1 makes the next request a
	 * first page, whose result replaces mFeeds instead of being appended.
	 */
	private long lastFeedId = -1;
	private SelectedThread selectedThread;
	/**
	 * Lets the account profile be fetched only on the first onSelected call.
	 */
	private boolean isFirstIn = true;
	private ListFooterLoading.OnErrorClickListener footerErrorClick = new ListFooterLoading.OnErrorClickListener() {
		
		@Override
		public void onErrorClick() {			
			getFeeds();
		}
	};	
	
	private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>(){

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			refresh();
		}
		
	};	
	
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		
		private int lastFirstVisibleItem;
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Fires within two rows of the end. For example, with 22 rows (header, 20 feeds,
			// footer), firstVisibleItem 15 and 5 visible gives 20 >= 20.
			if(firstVisibleItem+visibleItemCount>=totalItemCount-2){
				if(!noMore&&
				   mFeeds.size()>0&&
				   !isLoading&&
				   lastFirstVisibleItem<firstVisibleItem){
					getFeeds();
				}
			}
			lastFirstVisibleItem = firstVisibleItem;
		}
	};
	
	private Handler getFeedHandler = new Handler(){
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case LOG_TYPE_GET_FEEDS:
				// A paged load shows the footer spinner. A first-page load relies on the
				// pull-to-refresh indicator instead.
				if(lastFeedId>0){
					vFooterLoading.setState(State.Loading);
				}
				if(mFeeds!=null&&mFeeds.size()>0){
					vFooterLoading.setVisibility(View.VISIBLE);
				}else{
					vFooterLoading.setVisibility(View.GONE);
				}
				break;
			case LOG_TYPE_GET_FEEDS_SUCCESS:	
				isLoading = false;
				vFooterLoading.setState(State.Normal);
				@SuppressWarnings("unchecked")
				List<Feed> tempList = (List<Feed>)msg.obj;
				// A first-page result ends the pull-to-refresh animation and drops the old rows
				// before the new ones are added.
				if(lastFeedId<=0){
					lv.onRefreshComplete();
					mFeeds.clear();
				}
				if(tempList!=null && tempList.size()>0){
					// The cursor moves to the id of the final item, so the next request continues
					// after it.
					lastFeedId = tempList.get(tempList.size()-1).getFeedId();
					noMore = false;
					mFeeds.addAll(tempList);
					mAdapter.notifyDataSetChanged();
					vFooterLoading.setVisibility(View.VISIBLE);
				}else{
					mAdapter.notifyDataSetChanged();
					noMore = true;
				}
				// A refresh queued during this load runs now. The break skips the fill-screen
				// check, because the refresh starts a new load anyway.
				if(pendingRefresh){
					pendingRefresh = false;
					refresh();
					break;
				}
				
				// After layout settles, loads another page if the rows still don't reach within
				// two of the end. This keeps a tall screen from stopping with an unfilled list
				// that cannot be scrolled to trigger paging.
				lv.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						int lastVisiblePosition = lv.getRefreshableView().getFirstVisiblePosition()+lv.getRefreshableView().getChildCount();
						int totalCount = mAdapter.getCount();
						if(!noMore && lastVisiblePosition>=totalCount-2 && totalCount>0){
							getFeeds();
						}
					}
				}, 100);
				break;
			case LOG_TYPE_LIKE_REQUEST_FAIL:	
				// A failed first page shows the error over the list. It then resets the cursor
				// from the rows already held, so later paging continues after them instead of
				// replacing them.
				if(lastFeedId<=0){
					lv.showError(PiApplication.mContext.getResources().getString(R.string.network_or_connection_error));
					if(mFeeds!=null && mFeeds.size()>0){
						lastFeedId = mFeeds.get(mFeeds.size()-1).getFeedId();
					}
					vFooterLoading.setState(State.Normal);
				}else{
					vFooterLoading.showError(PiApplication.mContext.getResources().getString(R.string.network_or_connection_error));
				}
				isLoading = false;
				if(pendingRefresh){
					pendingRefresh = false;
					refresh();
				}
				break;
			}
			// The switch above does all the work; the call also runs the Handler's normal
			// dispatch.
			super.dispatchMessage(msg);	
		};
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The stored account user is read here because the header view doesn't exist yet.
		// onCreateView shows this user once the header is built.
		mUser = (PiUser)AppSharedPreference.getInstance().getMyUser();
		mFeeds = new ArrayList<Feed>();
		mAdapter = new PiNewsFeedAdapter(getActivity(),mFeeds);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_me, container,false);
		lv = (PiPullToRefreshListView) view.findViewById(R.id.lv);
		// The footer is added with no data and not selectable, and stays hidden until a handler
		// finds rows to show under it.
		vFooterLoading = new ListFooterLoading(getActivity());
		vFooterLoading.setOnErrorClickListener(footerErrorClick);
		lv.getRefreshableView().addFooterView(vFooterLoading,null,false);		
		vFooterLoading.setVisibility(View.GONE);
		header = new Header(inflater);
		header.showUser(mUser);
		lv.getRefreshableView().addHeaderView(header.getView(),null,false);
		lv.setAdapter(mAdapter);
		lv.setOnScrollListener(onScrollListener);
		lv.setOnRefreshListener(refreshListener);
		UiUtil.replaceEdgeGlow(lv.getRefreshableView());
		return view;
	}	
	
	/**
	 * Deferred until the running load ends while a load is running, so two pages are never fetched at once.
	 */
	public void refresh(){
		// Inside refresh: resetting lastFeedId to -1 makes the result of this load replace the
		// list, and deleteNotification clears the fixed notification id first.
		if(isLoading){
			pendingRefresh = true;
		}else{
			pendingRefresh = false;
			deleteNotification();
			mUser = (PiUser)AppSharedPreference.getInstance().getMyUser();
			header.showUser(mUser);
			lastFeedId = -1;
			getFeeds();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mUser = (PiUser)AppSharedPreference.getInstance().getMyUser();
		header.showUser(mUser);
	}
	
	private void getFeeds(){
		// isLoading is set before the task is queued, so scroll events that arrive before the task
		// reports back cannot start a second load.
		isLoading = true;
		GetFeedListRunnable getFeedRunnable = new GetFeedListRunnable(lastFeedId);
		getFeedRunnable.setHandler(getFeedHandler);
		ThreadPoolUtil.getInstance().runTask(getFeedRunnable);
	}

	@Override
	public void doRefresh() {
		// If the list is scrolled down, it scrolls smoothly to the top before refreshing.
		// Otherwise it refreshes at once and shows the pull indicator.
		if(lv.getRefreshableView().getFirstVisiblePosition()!=0){
			lv.post(new SmoothScrollListRunnable(lv.getRefreshableView(), 0,new Runnable() {
				
				@Override
				public void run() {
					refresh();
					lv.setRefreshing(false);
				}
			}));
		}else{
			refresh();
			lv.setRefreshing(true);
		}
	}
	
	/**
	 * Ignored while any load runs. Otherwise it marks a first-page state and reads the cached
	 * feeds through GetFeedFromCacheHandler rather than the network handler.
	 */
	private void getFeedFromCache(){
		if(!isLoading){
			deleteNotification();
			lastFeedId = -1;
			isLoading = true;
			GetFeedFromCache getFeed = new GetFeedFromCache();
			getFeed.setHandler(new GetFeedFromCacheHandler());
			ThreadPoolUtil.getInstance().runTask(getFeed);
		}
	}
	
	/**
	 * Merges cached feeds into the list, then decides whether a network load should follow. Unlike
	 * the network handler, it never calls the base dispatchMessage.
	 */
	private class GetFeedFromCacheHandler extends Handler{
		
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case LOG_TYPE_GET_FEEDS:
				if(mFeeds!=null&&mFeeds.size()>0){
					vFooterLoading.setVisibility(View.VISIBLE);
				}else{
					vFooterLoading.setVisibility(View.GONE);
				}
				break;
			case LOG_TYPE_GET_FEEDS_SUCCESS:
				@SuppressWarnings("unchecked")
				List<Feed> tempList = (List<Feed>)msg.obj;
				if(tempList!=null && tempList.size()>0){
					// Walks the cache backwards and inserts at index 0, which keeps cache order
					// and skips feeds already held. Cache [A,B,C] with mFeeds [C,D]: C is skipped,
					// then B and A are inserted, giving [A,B,C,D].
					for(int i = tempList.size()-1;i>=0;i--){
						Feed feed = tempList.get(i);
						if(!mFeeds.contains(feed)){
							mFeeds.add(0, feed);
						}
					}
				}
				if(mFeeds.size()>0){
					lastFeedId = mFeeds.get(mFeeds.size()-1).getFeedId();
					// isLoading is cleared before calling getFeeds or refresh, because refresh
					// only waits while it is set.
					isLoading = false;
					if(pendingRefresh){
						refresh();
					}else if(lv.getRefreshableView().getLastVisiblePosition()>=mFeeds.size()-2&&!noMore){
						getFeeds();
					}
				}else{
					// An empty list after the merge falls back to a full network refresh with the
					// pull indicator shown.
					isLoading = false;
					refresh();
					lv.setRefreshing(true);
				}
				
				if(tempList!=null && tempList.size()>0){
					mAdapter.notifyDataSetChanged();
					// New cached rows go at the top, so the list scrolls back to position 0 to
					// show them.
					if(lv.getRefreshableView().getFirstVisiblePosition()!=0){
						lv.post(new SmoothScrollListRunnable(lv.getRefreshableView(), 0,null));
					}
				}
				break;
			case LOG_TYPE_LIKE_REQUEST_FAIL:
				isLoading = false;
				// If rows are held, the cursor is restored from them and only a waiting refresh is
				// run. If the list is empty, a network refresh starts instead.
				if(mFeeds.size()>0){
					lastFeedId = mFeeds.get(mFeeds.size()-1).getFeedId();
					if(pendingRefresh){
						refresh();
					}
				}else{
					refresh();
					lv.setRefreshing(true);
				}
				break;
			}
		}
	}
	
	/**
	 * Holds the inflated list header and its views. showUser is called again whenever the stored
	 * user may have changed.
	 */
	private class Header{			
		
		View v;
		LinearLayout llUserInfo;
		PiAvatarImageView ivAvatar; 
		TextView tvUsername;
		TextView tvId;
		PiGenderImageView ivGender;
		ImageButton ibtnSetting;
		UserLevelProgressView lpv;
		LinearLayout llEditProfile;
		LinearLayout llBtcDonate;
		ImageView ivAttention;
		LinearLayout llPicsMap;
		LinearLayout llPayReport;
		LinearLayout llYearlyReport;
		
		public Header(LayoutInflater inflater){
			// Inflated with no parent because it is added with addHeaderView. The report and
			// donate clicks are wired once here; the other clicks are set in showUser.
			v = inflater.inflate(R.layout.list_header_fragment_me, null);
			llUserInfo = (LinearLayout)v.findViewById(R.id.ll_user_info);
			ivAvatar = (PiAvatarImageView)v.findViewById(R.id.iv_avatar);
			tvUsername = (TextView)v.findViewById(R.id.tv_username);
			tvId = (TextView)v.findViewById(R.id.tv_id);
			ivGender = (PiGenderImageView)v.findViewById(R.id.iv_gender);
			ibtnSetting = (ImageButton)v.findViewById(R.id.ibtn_setting);
			lpv = (UserLevelProgressView)v.findViewById(R.id.lpv);
			llEditProfile = (LinearLayout)v.findViewById(R.id.ll_edit_profile);
			llBtcDonate = (LinearLayout)v.findViewById(R.id.ll_btc_donate);
			ivAttention = (ImageView)v.findViewById(R.id.iv_attention);
			llPicsMap = (LinearLayout)v.findViewById(R.id.ll_pics_map);
			llPayReport = (LinearLayout)v.findViewById(R.id.ll_pay_report);
			llYearlyReport = (LinearLayout)v.findViewById(R.id.ll_yearly_report);
			llPayReport.setOnClickListener(payReportOnClickListener);
			llYearlyReport.setOnClickListener(yearlyReportOnClickListener);
			llBtcDonate.setOnClickListener(btcDonatListener);
		}
		
		private View.OnClickListener toSettingClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),MoreActivity.class);
				startActivity(intent);
			}
		};
		
		private View.OnClickListener toEditProfileClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),EditProfileActivity.class);
				startActivity(intent);
			}
		};
		
		private View.OnClickListener toPicsMapClick = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent;
				// Opens the map activity that MapUtil.checkGoogleMap selects, passing the current
				// user under the "USER_PASS_VALUE_TAG" extra.
				if(MapUtil.checkGoogleMap()){
					intent = new Intent(getActivity(),SelfMapFinanceGoogleActivity.class);
				}else{
					intent = new Intent(getActivity(),SelfMapFinanceBaiduActivity.class);
				}
				intent.putExtra("USER_PASS_VALUE_TAG", mUser);
				getActivity().startActivity(intent);
			}
		};
		
		private OnClickListener yearlyReportOnClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),YearlyReportActivity.class);
				startActivity(intent);
			}
		};
		
		private OnClickListener payReportOnClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),MonthPayReportActivity.class);
				startActivity(intent);
			}
		};
		
		private OnClickListener btcDonatListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Copies the string resource through StringUtil and tells the user with a long
				// toast.
				StringUtil.copyString(getString(R.string.btc_address));
				Toast.makeText(getActivity(), getString(R.string.copy_btc_address), Toast.LENGTH_LONG).show();
			}
		};
		
		/**
		 * Rebinds every user-dependent view and click listener, so the header follows whichever
		 * user object is passed in.
		 */
		public void showUser(PiUser user){
			llUserInfo.setOnClickListener(new UserDetailClickListener(user));
			ivAvatar.setUser(user);
			tvUsername.setText(user.getUserName());
			tvId.setText(Long.toString(mUser.getUserId()));
			ivGender.setUser(user);
			lpv.setUser(user);
			ibtnSetting.setOnClickListener(toSettingClick);
			llEditProfile.setOnClickListener(toEditProfileClick);
			llPicsMap.setOnClickListener(toPicsMapClick);
			
			// a user name equal to the numeric id means no name has been set
			boolean noName = false;
			// A user name that isn't numeric throws NumberFormatException. That leaves noName
			// false, so the name counts as set. For example, name "12345" with id 12345 sets
			// noName.
			try {
				if (Long.valueOf(user.getUserName()) == user.getUserId()) {
					noName = true;
				}
			} catch (NumberFormatException ex) {

			}

			// The attention marker shows when the avatar URL is empty or no name is set.
			if (StringUtil.isEmpty(user.getAvatarUrl()) || noName) {
				ivAttention.setVisibility(View.VISIBLE);
			} else {
				ivAttention.setVisibility(View.GONE);
			}
		}
		
		public View getView(){
			return v;
		}
	}

	private void deleteNotification(){
		NotificationManager mNM = (NotificationManager) PiApplication.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancel the persistent notification.
		mNM.cancel(1010115);
	}
	
	/**
	 * Receives code 1 from GetAccountProfileRunnable and redraws the header from the stored user
	 * rather than from the message.
	 */
	Handler getUserHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mUser = (PiUser) AppSharedPreference.getInstance().getMyUser();
				header.showUser(mUser);
				break;
			}
			
		};
	};

	@Override
	public void onSelected() {
		if (isFirstIn) {
			// 下载最新数据
			GetAccountProfileRunnable getAccountProfileRunnable = new GetAccountProfileRunnable();
			getAccountProfileRunnable.setHandler(getUserHandler);
			ThreadPoolUtil.getInstance().runTask(getAccountProfileRunnable);
		}
		isFirstIn = false;
		// notifyDataSetChanged makes the list build the rows again that reduceMemory removed.
		if (mAdapter != null && isMemoryReduced) {
			LogUtil.i("MemoryReduce", "Top restore memory");
			mAdapter.notifyDataSetChanged();
			isMemoryReduced = false;
		}
		if (!isLoading) {
			// If the view is already built, the cache load is posted at once. Otherwise a single
			// SelectedThread waits for lv; a running one is reused instead of starting a second.
			if (lv != null) {
				doGetFeedFromCache();
			} else {
				if (selectedThread == null || !selectedThread.isAlive()) {
					selectedThread = new SelectedThread();
					selectedThread.start();
				}
			}
		}
	}
	
	boolean isMemoryReduced = false;

	@Override
	public void reduceMemory() {
		// Removes the child row views of the visible feed items, keeping any visible header and
		// footer children. Worked example, list scrolled down: 1 header, 10 feeds and the footer
		// at position 11, with first visible 8 and last 11. The first count is 12-10-1 = 1 footer
		// child. The next line gives 4 children - 1 = 3, and the header start is max(1-8, 0) = 0,
		// so children 0 to 2 (feeds 8 to 10) are removed.
		if (!isMemoryReduced) {
			if (lv != null) {
				LogUtil.i("MemoryReduce", "Me reduce memory");
				int headerCount = lv.getRefreshableView().getHeaderViewsCount();
				int footerCount = (lv.getRefreshableView()
						.getLastVisiblePosition() + 1) - mAdapter.getCount()
						- headerCount;

				// At the top (first 0, last 4, 5 children), the footer count is 5-10-1 = -6, which
				// is clamped to 0. That makes this 5 and the header start 1, so the 4 feed
				// children are removed.
				footerCount = lv.getRefreshableView().getChildCount()
						- Math.max(0, footerCount);
				headerCount = Math.max(headerCount
						- lv.getRefreshableView().getFirstVisiblePosition(), 0);

				lv.getRefreshableView().removeViews(headerCount,
						footerCount - headerCount);
				isMemoryReduced = true;
			}
		}

	}
	
	private class SelectedThread extends Thread{
		@Override
		public void run() {
			// Polls for the list view every 100 ms, up to 20 times, for about two seconds in all.
			for (int i = 0; i < 20; i++) {
				if (lv != null) {
					doGetFeedFromCache();
					break;
				} else {
					try {
						// give up after 20 tries
						Thread.sleep(100);
					} catch (InterruptedException e) {
						LogUtil.recordException("selectedThread", e);

					}
				}
			}
		}
	}

	/**
	 * Posting onto lv runs getFeedFromCache on the thread that owns the list, even when called
	 * from SelectedThread.
	 */
	private void doGetFeedFromCache() {
		lv.post(new Runnable() {

			@Override
			public void run() {
				getFeedFromCache();
			}
		});
	}
}
