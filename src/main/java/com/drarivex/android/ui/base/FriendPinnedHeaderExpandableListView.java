/*
 * Gives the pinned-header expandable list a fixed header made from the friend user list-item
 * layout. Each of the three constructors runs the same setup after calling its superclass
 * constructor. The setup inflates the layout with no parent. It then gives the header full width
 * and wrap-content height and passes it to setPinnedHeaderView.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.drarivex.android.R;

public class FriendPinnedHeaderExpandableListView extends
		PinnedHeaderExpandableListView {

	private LayoutInflater inflater;
	private View headerView;

	public FriendPinnedHeaderExpandableListView(Context context) {
		super(context);
		initHeaderView(context);
	}

	public FriendPinnedHeaderExpandableListView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHeaderView(context);
	}

	public FriendPinnedHeaderExpandableListView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		initHeaderView(context);
	}

	private void initHeaderView(Context context) {
		inflater = LayoutInflater.from(context);
		headerView = inflater.inflate(R.layout.list_item_friend_user, null);

		// The view is inflated without a parent, so it has no layout params. Setting them here
		// gives it a width and height to measure with.
		LayoutParams lp = new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerView.setLayoutParams(lp);
		setPinnedHeaderView(headerView);
	}
}
