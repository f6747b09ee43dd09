/*
 * Lets an activity close when the user swipes right. initTouchView moves the existing children of
 * the content frame into a SwipeTouchView, which then sits between the frame and the layout. That
 * view's intercept step takes a gesture from the children once it is clearly a rightward drag, and
 * its touch handling finishes the activity on release if the drag was long or fast enough.
 */
package com.drarivex.android.ui.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.drarivex.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Screens that close with a swipe to the right. initTouchView(), called after setContentView,
 * wraps the content in mTouchView, which watches the gestures.
 */
public abstract class SwipeRightActivity extends Activity {

	protected SwipeTouchView mTouchView;

	protected void initTouchView() {
		// Repeated calls do nothing, so the content is wrapped only once.
		if (mTouchView != null) {
			return;
		}
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		mTouchView = new SwipeTouchView(this);
		mTouchView.setId(R.id.swipe_right_touch_view);
		// Children are collected and then removed, since addView needs a view that has no parent.
		List<View> children = new ArrayList<View>();
		for (int i = 0; i < content.getChildCount(); i++) {
			children.add(content.getChildAt(i));
		}
		content.removeAllViews();
		for (View child : children) {
			// Each moved child gets full-size params, replacing the ones it had in the content
			// frame.
			mTouchView.addView(child, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		content.addView(mTouchView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * A mostly horizontal drag to the right longer than a third of the width, or a quick one of
	 * 80 dp, finishes the activity. Drags that start on an ignored view stay with that view.
	 */
	public static class SwipeTouchView extends RelativeLayout {

		/**
		 * Views whose screen area starts no swipe; addIgnoreView skips null and duplicates.
		 */
		private final List<View> mIgnoreViews = new ArrayList<View>();
		private final int mTouchSlop;
		private float mDownX;
		private float mDownY;
		private long mDownTime;
		private boolean mTracking;
		private boolean mSwiping;

		public SwipeTouchView(Context context) {
			super(context);
			mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		public void addIgnoreView(View v) {
			if (v != null && !mIgnoreViews.contains(v)) {
				mIgnoreViews.add(v);
			}
		}

		private boolean isInIgnoredView(MotionEvent ev) {
			Rect rect = new Rect();
			int[] location = new int[2];
			for (View v : mIgnoreViews) {
				// Hidden views and views inside a hidden parent are skipped.
				if (v.getVisibility() != View.VISIBLE || !v.isShown()) {
					continue;
				}
				// Raw event coordinates and getLocationOnScreen are both in screen pixels, so the
				// rectangle test compares like with like.
				v.getLocationOnScreen(location);
				rect.set(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
				if (rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getRawX();
				mDownY = ev.getRawY();
				mDownTime = ev.getEventTime();
				mTracking = !isInIgnoredView(ev);
				mSwiping = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mTracking && !mSwiping) {
					float dx = ev.getRawX() - mDownX;
					float dy = Math.abs(ev.getRawY() - mDownY);
					// A swipe starts once the drag goes right past the touch slop and twice as far
					// sideways as vertically, e.g. slop 16, dx 30, dy 10; returning true sends the
					// rest of the gesture to onTouchEvent.
					if (dx > mTouchSlop && dx > dy * 2) {
						mSwiping = true;
						return true;
					}
				}
				break;
			default:
				break;
			}
			return false;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// A down arrives here only when no child took it; returning false for an ignored view
			// stops further events of that gesture.
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				mDownX = ev.getRawX();
				mDownY = ev.getRawY();
				mDownTime = ev.getEventTime();
				mTracking = !isInIgnoredView(ev);
				mSwiping = false;
				return mTracking;
			}
			// Finishing needs the activity, so other contexts fall back to RelativeLayout
			// handling.
			if (getContext() instanceof Activity) {
				return onTouchEvent(ev, (Activity) getContext());
			}
			return super.onTouchEvent(ev);
		}

		public boolean onTouchEvent(MotionEvent ev, Activity activity) {
			if (!mTracking) {
				return false;
			}
			float dx = ev.getRawX() - mDownX;
			float dy = Math.abs(ev.getRawY() - mDownY);
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (!mSwiping && dx > mTouchSlop && dx > dy * 2) {
					mSwiping = true;
				}
				return true;
			case MotionEvent.ACTION_UP:
				mTracking = false;
				long duration = ev.getEventTime() - mDownTime;
				float minFling = 80 * getResources().getDisplayMetrics().density;
				// E.g. width 1080: dx 400 with dy 50 passes the third (360); at density 3 a 300 px
				// drag within 300 ms passes the 240 px fling size.
				if (dx > dy * 2 && (dx > getWidth() / 3f || (dx > minFling && duration < 300))) {
					activity.finish();
					activity.overridePendingTransition(0, R.anim.slide_out_right);
					return true;
				}
				// A swipe too short to close still consumes the up.
				return mSwiping;
			case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				mSwiping = false;
				return true;
			default:
				return true;
			}
		}
	}
}
