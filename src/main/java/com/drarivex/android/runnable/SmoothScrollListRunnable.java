package com.drarivex.android.runnable;

import android.view.View;
import android.widget.AbsListView;

/**
 * Scrolls a list smoothly to a position, then runs after (if given) once the list has settled.
 */
public class SmoothScrollListRunnable implements Runnable {

	/** How often the list is checked, and how many checks at most before after runs anyway. */
	private static final int CHECK_DELAY = 50;
	private static final int MAX_CHECKS = 40;

	private final AbsListView mList;
	private final int mPosition;
	private final Runnable mAfter;
	private int mChecks = 0;

	public SmoothScrollListRunnable(View list, int position, Runnable after) {
		mList = (AbsListView) list;
		mPosition = position;
		mAfter = after;
	}

	@Override
	public void run() {
		mList.smoothScrollToPosition(mPosition);
		if (mAfter != null)
			mList.postDelayed(waitForEnd, CHECK_DELAY);
	}

	private final Runnable waitForEnd = new Runnable() {
		public void run() {
			boolean arrived = mList.getFirstVisiblePosition() <= mPosition && mList.getLastVisiblePosition() >= mPosition;
			if (arrived || ++mChecks >= MAX_CHECKS) {
				// make sure the position is reached exactly, then go on
				mList.setSelection(mPosition);
				mAfter.run();
			} else {
				mList.postDelayed(this, CHECK_DELAY);
			}
		}
	};
}
