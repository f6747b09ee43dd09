package com.drarivex.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * The pull-to-refresh list of the feed pages; a failed refresh ends the refresh and says why.
 */
public class PiPullToRefreshListView extends PullToRefreshListView {

	public PiPullToRefreshListView(Context context) {
		super(context);
	}

	public PiPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showError(String message) {
		onRefreshComplete();
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
	}
}
