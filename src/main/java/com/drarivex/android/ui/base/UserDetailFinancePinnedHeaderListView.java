/*
 * A pinned-header list that uses a header inflated from list_item_header_user_detail_finance_list,
 * padded by 5 dp on every side, and that adjusts positions for views added with addHeaderView. All
 * three constructors call initHeaderView, so the pinned header is set whichever way the view is
 * created.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.drarivex.android.R;
import com.drarivex.android.util.ImageManageUtil;

public class UserDetailFinancePinnedHeaderListView extends
		PinnedHeaderListView {

	private View headerView;
	private LayoutInflater inflater;

	public UserDetailFinancePinnedHeaderListView(Context context) {
		super(context);
		initHeaderView(context);
	}

	public UserDetailFinancePinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeaderView(context);
	}

	public UserDetailFinancePinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHeaderView(context);
	}

	@Override
	public void configureHeaderView(int position) {
		// Converts the list position into a data position. For example, with one header view, list
		// position 4 becomes 3 before the base class uses it.
		super.configureHeaderView(position - getHeaderViewsCount());
	}

	private void initHeaderView(Context context) {
		inflater = LayoutInflater.from(context);
		headerView = inflater.inflate(R.layout.list_item_header_user_detail_finance_list, null);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		headerView.setLayoutParams(lp);
		// 5 dp is converted to pixels so the padding looks the same on every screen density.
		int padding = ImageManageUtil.dip2pix(5.0F);
		headerView.setPadding(padding, padding, padding, padding);
		setPinnedHeaderView(headerView);
	}

}
