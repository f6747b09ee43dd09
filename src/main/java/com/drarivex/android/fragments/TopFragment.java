package com.drarivex.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.android.ChannelSelectorActivity;
import com.drarivex.android.R;
import com.drarivex.android.adapter.TopListAdapter;
import com.drarivex.android.ui.base.ListFooterLoading;
import com.drarivex.android.ui.base.PiPullToRefreshListView;
import com.drarivex.android.util.ChannelUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.UiUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pi.common.api.GetChannelFeedApi;
import com.pi.common.fragment.Refreshable;
import com.pi.common.fragment.Selectable;
import com.pi.common.http.PiUrl;
import com.pi.common.model.PiCommonInfo;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.util.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel page behind the third tab: the chosen channel's public records with photos as a grid,
 * newest first, page by page, with pull to refresh. The header opens ChannelSelectorActivity; a
 * new channel reloads the list.
 */
public class TopFragment extends Fragment implements Refreshable, Selectable {

	private static final int MSG_SUCCESS = 1;
	private static final int MSG_FAILED = 3;

	private ImageView ivChannel;
	private TextView tvChannel;
	private PiPullToRefreshListView lv;
	private ListFooterLoading vFooterLoading;
	private List<PiCommonInfo> mPics = new ArrayList<PiCommonInfo>();
	private TopListAdapter mAdapter;
	/** The channel the list shows, null before the first load. */
	private PiUrl.ChannelType mChannel;
	/** Last page loaded; pages start at 1. */
	private int mPage = 0;
	private boolean isLoading = false;
	private boolean noMore = false;
	/** Set when a later page failed; scrolling then waits for a tap on the footer or a refresh. */
	private boolean loadFailed = false;
	/** Set when the tab is selected before the views exist; onCreateView then loads. */
	private boolean loadOnCreateView = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new TopListAdapter(getActivity(), mPics);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_top, container, false);
		ivChannel = (ImageView) v.findViewById(R.id.iv_channel);
		tvChannel = (TextView) v.findViewById(R.id.tv_channel);
		v.findViewById(R.id.ll_channel_clickable).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivityForResult(new Intent(getActivity(), ChannelSelectorActivity.class), 1);
			}
		});
		lv = (PiPullToRefreshListView) v.findViewById(R.id.lv_top);
		vFooterLoading = new ListFooterLoading(getActivity());
		vFooterLoading.setOnErrorClickListener(new ListFooterLoading.OnErrorClickListener() {
			@Override
			public void onErrorClick() {
				loadPage(mChannel, mPage + 1);
			}
		});
		// The footer goes in before setAdapter, which older platforms require.
		lv.getRefreshableView().addFooterView(vFooterLoading, null, false);
		vFooterLoading.setVisibility(View.GONE);
		lv.setAdapter(mAdapter);
		lv.setOnScrollListener(onScrollListener);
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPage(mChannel, 1);
			}
		});
		UiUtil.replaceEdgeGlow(lv.getRefreshableView());
		showChannel();
		if (loadOnCreateView) {
			loadOnCreateView = false;
			loadChannel(true);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		showChannel();
		if (mChannel != null) {
			loadChannel(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		showChannel();
		loadChannel(false);
	}

	@Override
	public void onSelected() {
		showChannel();
		if (lv != null) {
			loadChannel(mPics.isEmpty() && !isLoading);
		} else {
			loadOnCreateView = true;
		}
	}

	@Override
	public void doRefresh() {
		if (lv != null) {
			lv.getRefreshableView().setSelection(0);
			loadPage(mChannel, 1);
		}
	}

	private void showChannel() {
		if (tvChannel == null) {
			return;
		}
		PiUrl.ChannelType channel = AppSharedPreference.getInstance().getChannelType();
		ivChannel.setImageResource(ChannelUtil.getCheckedDrawableResource(channel));
		tvChannel.setText(ChannelUtil.getChannelName(channel));
	}

	/** Loads the chosen channel's first page when the list shows another one, or always. */
	private void loadChannel(boolean always) {
		PiUrl.ChannelType channel = AppSharedPreference.getInstance().getChannelType();
		if (always || channel != mChannel) {
			mChannel = channel;
			mPics.clear();
			mAdapter.notifyDataSetChanged();
			loadPage(channel, 1);
		}
	}

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The next page is asked for when the last visible row is within two of the end.
			if (firstVisibleItem + visibleItemCount >= totalItemCount - 2 && !noMore && !isLoading
					&& !loadFailed && mPics.size() > 0) {
				loadPage(mChannel, mPage + 1);
			}
		}
	};

	/**
	 * Page 1 replaces the list; a later page is appended. An empty page ends the paging. An answer
	 * for a channel no longer shown is dropped.
	 */
	private void loadPage(final PiUrl.ChannelType channel, final int page) {
		if (channel == null) {
			lv.onRefreshComplete();
			return;
		}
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
					GetChannelFeedApi api = new GetChannelFeedApi(channel, page);
					api.handleHttpGet();
					feedHandler.obtainMessage(MSG_SUCCESS, page, channel.ordinal(), api.getResult()).sendToTarget();
				} catch (Exception e) {
					LogUtil.recordException("TopFragment", e);
					feedHandler.obtainMessage(MSG_FAILED, page, channel.ordinal()).sendToTarget();
				}
			}
		});
	}

	private Handler feedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mChannel == null || msg.arg2 != mChannel.ordinal()) {
				return;
			}
			isLoading = false;
			if (!isAdded() || lv == null) {
				return;
			}
			lv.onRefreshComplete();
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
				break;
			case MSG_FAILED:
				String error = getString(R.string.network_or_connection_error);
				if (msg.arg1 == 1) {
					vFooterLoading.setVisibility(View.GONE);
					lv.showError(error);
				} else {
					loadFailed = true;
					vFooterLoading.showError(error);
				}
				break;
			}
		}
	};
}
