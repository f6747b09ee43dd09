/*
 * Draws a header view over the top of the list that is not one of its children: it is measured and
 * laid out with the list, set up for the group of the first visible row, and drawn after the rows.
 * onLayout redoes this on every layout, and configureHeaderView is public so other code can pass
 * any group and child. Header state and alpha come from the adapter; an adapter that is not a
 * PinnedExpandableListViewAdapter means no header.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that keeps the current group's header pinned at the top. The adapter
 * (PinnedExpandableListViewAdapter) gives the header state per group/child (0 hidden, 1 shown,
 * 2 pushed up by the next group) and fills the header in.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView {

	public interface PinnedExpandableListViewAdapter {
		int PINNED_HEADER_GONE = 0;
		int PINNED_HEADER_VISIBLE = 1;
		int PINNED_HEADER_PUSHED_UP = 2;

		int getPinnedHeaderState(int groupPosition, int childPosition);

		void configurePinnedHeader(View header, int groupPosition, int childPosition, int alpha);
	}

	private View mHeaderView;
	/**
	 * Whether dispatchDraw should draw the header.
	 */
	private boolean mHeaderViewVisible;
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;

	public PinnedHeaderExpandableListView(Context context) {
		super(context);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		if (mHeaderView != null) {
			// With no fading edge, the top of the list does not fade under the pinned header.
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			// Measured with the list's own specs, so the header can span the list's width.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			// Placed at the top-left first; configureHeaderView may then shift it up.
			mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			// Packed position of the first visible row; the group is -1 when there is none, and
			// the child is -1 for a group row.
			long packed = getExpandableListPosition(getFirstVisiblePosition());
			configureHeaderView(getPackedPositionGroup(packed), getPackedPositionChild(packed));
		}
	}

	public void configureHeaderView(int groupPosition, int childPosition) {
		ExpandableListAdapter adapter = getExpandableListAdapter();
		// A negative group, such as for an empty list, hides the header.
		if (mHeaderView == null || !(adapter instanceof PinnedExpandableListViewAdapter) || groupPosition < 0) {
			mHeaderViewVisible = false;
			return;
		}
		PinnedExpandableListViewAdapter pinnedAdapter = (PinnedExpandableListViewAdapter) adapter;
		switch (pinnedAdapter.getPinnedHeaderState(groupPosition, childPosition)) {
		case PinnedExpandableListViewAdapter.PINNED_HEADER_VISIBLE:
			pinnedAdapter.configurePinnedHeader(mHeaderView, groupPosition, childPosition, 255);
			PinnedHeaderListView.layoutHeader(mHeaderView, mHeaderViewWidth, mHeaderViewHeight, 0);
			mHeaderViewVisible = true;
			break;
		case PinnedExpandableListViewAdapter.PINNED_HEADER_PUSHED_UP:
			View firstView = getChildAt(0);
			// With no first child the bottom counts as the header height, giving y 0 and full
			// alpha.
			int bottom = firstView == null ? mHeaderViewHeight : firstView.getBottom();
			int y;
			int alpha;
			// The header slides up by as much as the first row's bottom is above the header's
			// height and fades in proportion: header 40 px, bottom at 30 gives y -10 and alpha
			// 255*30/40 = 191.
			if (bottom < mHeaderViewHeight) {
				y = bottom - mHeaderViewHeight;
				// Math.max keeps a zero header height from dividing by zero.
				alpha = 255 * (mHeaderViewHeight + y) / Math.max(mHeaderViewHeight, 1);
			} else {
				y = 0;
				alpha = 255;
			}
			pinnedAdapter.configurePinnedHeader(mHeaderView, groupPosition, childPosition, alpha);
			PinnedHeaderListView.layoutHeader(mHeaderView, mHeaderViewWidth, mHeaderViewHeight, y);
			mHeaderViewVisible = true;
			break;
		default:
			mHeaderViewVisible = false;
			break;
		}
		// Redraws so dispatchDraw uses the new state.
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible) {
			// Drawn after the rows so that it lies on top of them.
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
