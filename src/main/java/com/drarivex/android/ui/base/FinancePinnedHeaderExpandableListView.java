/*
 * An expandable list view with a fixed pinned header built from the finance month list-item
 * layout. Every constructor runs the same header setup, so the header exists however the view is
 * created.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.drarivex.android.R;

public class FinancePinnedHeaderExpandableListView extends PinnedHeaderExpandableListView {

	private LayoutInflater inflater;
	private View headerView;

	public FinancePinnedHeaderExpandableListView(Context context) {
		super(context);
		initHeaderView(context);
	}

	public FinancePinnedHeaderExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initHeaderView(context);
	}

	public FinancePinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeaderView(context);
	}
	
	private void initHeaderView(Context context) {
		inflater = LayoutInflater.from(context);
		// The header is inflated without a parent, so it gets no layout params from XML. Explicit
		// list params with full width and wrapped height are set next.
		headerView = inflater.inflate(R.layout.list_item_finance_month, null);
		
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		headerView.setLayoutParams(lp);
		
		// The prepared header is handed to the parent class as its pinned header.
		setPinnedHeaderView(headerView);
	}

}
