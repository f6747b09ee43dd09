/*
 * Pinned-header list that builds its own pinned header at construction from the follow-feed header
 * layout. The header is full width with 5 dp padding on every side. Header positions are shifted
 * by the list's header view count before the base class handles them.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.drarivex.android.R;
import com.drarivex.android.util.ImageManageUtil;

public class PinnedHeaderFollowFeedListView extends PinnedHeaderListView {
	private LayoutInflater inflater;
	private View headerView;

	public PinnedHeaderFollowFeedListView(Context context) {
		super(context);
		initHeaderView(context);
	}
	
	public PinnedHeaderFollowFeedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeaderView(context);
	}

	public PinnedHeaderFollowFeedListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initHeaderView(context);
	}
	
	private void initHeaderView(Context context){
		inflater = LayoutInflater.from(context);
		headerView = inflater.inflate(R.layout.list_item_header_follow_feed, null);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		headerView.setLayoutParams(lp);
		int padding = ImageManageUtil.dip2pix(5);
		headerView.setPadding(padding, padding, padding, padding);
		setPinnedHeaderView(headerView);
	}
	
	@Override
	public void configureHeaderView(int position) {
		// List positions include added header views, so subtracting their count gives the adapter
		// index. For example, with one header, list position 3 becomes 2.
		super.configureHeaderView(position - getHeaderViewsCount());
	}
}
