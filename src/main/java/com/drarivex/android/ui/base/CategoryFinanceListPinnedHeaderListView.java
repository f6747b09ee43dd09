/*
 * Pinned-header list view that builds its own header from a category finance header layout, with
 * full width and 5dp padding, and hands it to the base class. Every constructor sets the header up
 * the same way. configureHeaderView subtracts the list's added header rows before the base class
 * uses the position, so the position counts only adapter items.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.drarivex.android.R;
import com.drarivex.android.util.ImageManageUtil;

public class CategoryFinanceListPinnedHeaderListView extends
		PinnedHeaderListView {

	private LayoutInflater inflater;
	private View headerView;

	public CategoryFinanceListPinnedHeaderListView(Context context) {
		super(context);
		initHeaderView(context);
	}

	public CategoryFinanceListPinnedHeaderListView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		initHeaderView(context);
	}

	public CategoryFinanceListPinnedHeaderListView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHeaderView(context);
	}

	private void initHeaderView(Context context) {
		inflater = LayoutInflater.from(context);
		headerView = inflater.inflate(
				R.layout.list_item_category_finance_list_header, null);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerView.setLayoutParams(lp);
		int padding = ImageManageUtil.dip2pix(5);
		headerView.setPadding(padding, padding, padding, padding);

		setPinnedHeaderView(headerView);
	}

	@Override
	public void configureHeaderView(int position) {
		// For example, with one header view added, list position 3 becomes 2.
		int realPosition = position - getHeaderViewsCount();
		super.configureHeaderView(realPosition);

	}

}
