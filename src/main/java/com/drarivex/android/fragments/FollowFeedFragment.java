package com.drarivex.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Toast;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.adapter.FollowFeedListAdapter;
import com.drarivex.android.ui.base.ListFooterLoading;
import com.drarivex.android.ui.base.PinnedHeaderFollowFeedListView;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.UiUtil;
import com.pi.common.api.GetFollowFeedApi;
import com.pi.common.fragment.MemoryReducable;
import com.pi.common.fragment.Refreshable;
import com.pi.common.fragment.Selectable;
import com.pi.common.model.PiCommonInfo;
import com.pi.common.util.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Friends' feed: the records of the users I follow, newest first, loaded page by page from the
 * server when the tab is first selected and as the list nears its end.
 */
public class FollowFeedFragment extends Fragment implements Refreshable, Selectable, MemoryReducable {

	private static final int MSG_SUCCESS = 1;
	private static final int MSG_FAILED = 3;

	private PinnedHeaderFollowFeedListView lv;
	private View tvEmpty;
	private ListFooterLoading vFooterLoading;
	private List<PiCommonInfo> mPics = new ArrayList<PiCommonInfo>();
	private FollowFeedListAdapter mAdapter;
	/** Last page loaded; pages start at 1. */
	private int mPage = 0;
	private boolean isLoading = false;
	private boolean noMore = false;
	/** Set when a load fails; paging then waits for the footer's error click. */
	private boolean loadFailed = false;
	/** Set when the tab is selected before the views exist; onCreateView then loads. */
	private boolean loadOnCreateView = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GetcaiApplication.followFeedFragment = this;
		mAdapter = new FollowFeedListAdapter(getActivity(), mPics);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_follow_feed, container, false);
		lv = (PinnedHeaderFollowFeedListView) v.findViewById(R.id.lv_follow_feed);
		tvEmpty = v.findViewById(R.id.tv_message);
		vFooterLoading = new ListFooterLoading(getActivity());
		vFooterLoading.setOnErrorClickListener(new ListFooterLoading.OnErrorClickListener() {
			@Override
			public void onErrorClick() {
				loadPage(mPage + 1);
			}
		});
		// The footer goes in before setAdapter, which older platforms require.
		lv.addFooterView(vFooterLoading, null, false);
		vFooterLoading.setVisibility(View.GONE);
		lv.setAdapter(mAdapter);
		lv.setOnScrollListener(onScrollListener);
		UiUtil.replaceEdgeGlow(lv);
		if (loadOnCreateView) {
			loadOnCreateView = false;
			refresh();
		}
		return v;
	}

	@Override
	public void onDestroy() {
		GetcaiApplication.followFeedFragment = null;
		super.onDestroy();
	}

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			lv.configureHeaderView(firstVisibleItem);
			// The next page is asked for when the last visible row is within two of the end.
			if (firstVisibleItem + visibleItemCount >= totalItemCount - 2 && !noMore && !isLoading
					&& !loadFailed && mPics.size() > 0) {
				loadPage(mPage + 1);
			}
		}
	};

	/**
	 * Page 1 replaces the list; a later page is appended. An empty page ends the paging.
	 */
	private void loadPage(final int page) {
		isLoading = true;
		loadFailed = false;
		if (page > 1) {
			vFooterLoading.setState(ListFooterLoading.State.Loading);
			vFooterLoading.setVisibility(View.VISIBLE);
		}
		ThreadPoolUtil.getInstance().runTask(new Runnable() {
			@Override
			public void run() {
				try {
					GetFollowFeedApi api = new GetFollowFeedApi(page);
					api.handleHttpGet();
					feedHandler.obtainMessage(MSG_SUCCESS, page, 0, api.getResult()).sendToTarget();
				} catch (Exception e) {
					LogUtil.recordException("FollowFeedFragment", e);
					feedHandler.obtainMessage(MSG_FAILED, page, 0).sendToTarget();
				}
			}
		});
	}

	private Handler feedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isLoading = false;
			if (!isAdded() || lv == null) {
				return;
			}
			switch (msg.what) {
			case MSG_SUCCESS:
				@SuppressWarnings("unchecked")
				List<PiCommonInfo> pics = (List<PiCommonInfo>) msg.obj;
				if (msg.arg1 == 1) {
					mPics.clear();
				}
				mPage = msg.arg1;
				noMore = pics == null || pics.isEmpty();
				if (!noMore) {
					mPics.addAll(pics);
				}
				mAdapter.notifyDataSetChanged();
				vFooterLoading.setState(ListFooterLoading.State.Normal);
				vFooterLoading.setVisibility(noMore || mPics.isEmpty() ? View.GONE : View.VISIBLE);
				tvEmpty.setVisibility(mPics.isEmpty() ? View.VISIBLE : View.GONE);
				break;
			case MSG_FAILED:
				loadFailed = true;
				String error = getString(R.string.network_or_connection_error);
				if (mPics.isEmpty()) {
					vFooterLoading.setVisibility(View.GONE);
					Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
				} else {
					vFooterLoading.showError(error);
				}
				break;
			}
		}
	};

	private void refresh() {
		if (!isLoading) {
			noMore = false;
			loadPage(1);
		}
	}

	@Override
	public void doRefresh() {
		if (lv != null) {
			lv.setSelection(0);
		}
		refresh();
	}

	@Override
	public void onSelected() {
		// The feed is fetched on the first selection, and again after reduceMemory emptied it.
		if (mPics.isEmpty()) {
			if (lv != null) {
				refresh();
			} else {
				loadOnCreateView = true;
			}
		}
	}

	@Override
	public void reduceMemory() {
		if (!isLoading) {
			mPics.clear();
			mPage = 0;
			mAdapter.notifyDataSetChanged();
		}
	}
}
