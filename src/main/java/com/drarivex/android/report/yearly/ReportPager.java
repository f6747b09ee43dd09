/*
 * A ViewPager that can hand horizontal scroll gestures to the current yearly fragment instead of
 * paging. A gesture detector asks that fragment whether it can scroll in the drag direction and,
 * if so, forwards the event to it. On API 14 and above the detector is consulted only when the
 * adapter is missing or has at most one page. Below API 14 it is consulted for every event.
 */
package com.drarivex.android.report.yearly;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class ReportPager extends ViewPager {
	private YearlyReportFragment currentFragmen;
	// ICE_CREAM_SANDWICH
	private boolean preVersion = Build.VERSION.SDK_INT < 14; 
	/**
	 * A positive distanceX means scrolling toward direction 1. The fragment's dispatch result
	 * decides whether the gesture counts as consumed, and the first event is used when the second
	 * is null.
	 */
	GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (currentFragmen == null || distanceX == 0)
				return false;
			if (currentFragmen.canScrollHorizontally(e2, distanceX > 0 ? 1 : -1)) {
				if (e2 == null)
					return currentFragmen.dispatchTouchEvent(e1);
				else
					return currentFragmen.dispatchTouchEvent(e2);
			} else 
				return false;
		};
	});
	
	
	public ReportPager(Context context) {
		super(context);
	}

	public ReportPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public void setCurrentFragment(YearlyReportFragment fragment) {
		currentFragmen = fragment;
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With more than one page on newer APIs, the pager pages normally. Elsewhere, an event the
		// detector consumes returns true and never reaches ViewPager's own handling.
		if (!preVersion) {
			if (getAdapter() != null && getAdapter().getCount() > 1)
				return super.dispatchTouchEvent(ev);
			else {
				if (!gestureDetector.onTouchEvent(ev))
					return super.dispatchTouchEvent(ev);
				else 
					return true;
			}
		} else {
			if (!gestureDetector.onTouchEvent(ev))
				return super.dispatchTouchEvent(ev);
			else 
				return true;
		}
	}
	
	
}
