/*
 * Adds a pull-down header row to a ListView and drives it from touch events. onTouchEvent turns
 * downward drags at the top of the list into mPull, and setState maps the state and mPull to the
 * header's height, spinner and text through setHeaderPadding. Letting go in the release state
 * calls onRefresh, which shows the refreshing look and then calls the listener. The header stays
 * open until onRefreshComplete returns it to the normal state.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView with a pull-down header: dragging the top of the list down past the header's height
 * and letting go refreshes (OnRefreshListener.onRefresh), until onRefreshComplete().
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * Normal: header collapsed. Pull: dragged but shorter than the full height. Release: dragged
	 * at least the full height, so letting go refreshes. Refreshing: header fully open.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	private OnRefreshListener mOnRefreshListener;
	private LinearLayout mHeader;
	private ProgressBar mProgress;
	private TextView mText;
	private TextView mSubText;
	private int mHeaderHeight;
	private int mState = STATE_NORMAL;
	/**
	 * Below 0 means no finger position is tracked, so a move that arrives without a down starts
	 * from its own position.
	 */
	private float mLastMotionY = -1;
	/**
	 * Pull distance in pixels, half the finger travel and never below 0; in the pull and release
	 * states the header is exactly this tall.
	 */
	private int mPull;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float density = getResources().getDisplayMetrics().density;
		// 56 dp in pixels, e.g. 112 px at density 2; this is both the open header height and the
		// pull needed to reach release.
		mHeaderHeight = (int) (56 * density);
		mHeader = new LinearLayout(context);
		mHeader.setOrientation(LinearLayout.HORIZONTAL);
		mHeader.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		mHeader.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, mHeaderHeight));
		int vpad = (int) (8 * density);
		mHeader.setPadding(0, 0, 0, vpad);
		mProgress = new ProgressBar(context);
		int size = (int) (24 * density);
		mHeader.addView(mProgress, new LinearLayout.LayoutParams(size, size));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER);
		mText = new TextView(context);
		mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mText.setTextColor(0xFF555555);
		mSubText = new TextView(context);
		mSubText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		mSubText.setTextColor(0xFF999999);
		mSubText.setVisibility(View.GONE);
		texts.addView(mText);
		texts.addView(mSubText);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = (int) (8 * density);
		mHeader.addView(texts, lp);
		// Added as a non-selectable list header, so it is row 0 above every adapter row, which is
		// why pulling needs getFirstVisiblePosition() == 0.
		addHeaderView(mHeader, null, false);
		setState(STATE_NORMAL);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * Shows the header in its refreshing look without calling the listener.
	 */
	public void prepareForRefresh() {
		setState(STATE_REFRESHING);
	}

	/**
	 * Starts a refresh as if the user had pulled.
	 */
	public void onRefresh() {
		prepareForRefresh();
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	/**
	 * Collapses the header and resets mPull; until this is called, pulls are ignored because the
	 * state stays refreshing.
	 */
	public void onRefreshComplete() {
		setState(STATE_NORMAL);
	}

	/**
	 * lastUpdated is shown under the header text ("更新于 …").
	 */
	public void onRefreshComplete(String lastUpdated) {
		if (lastUpdated != null) {
			mSubText.setText("更新于 " + lastUpdated);
			mSubText.setVisibility(View.VISIBLE);
		} else {
			mSubText.setVisibility(View.GONE);
		}
		onRefreshComplete();
	}

	private void setState(int state) {
		mState = state;
		switch (state) {
		case STATE_PULL:
			mProgress.setVisibility(View.GONE);
			mText.setText("下拉刷新");
			setHeaderPadding(mPull - mHeaderHeight);
			break;
		case STATE_RELEASE:
			mProgress.setVisibility(View.GONE);
			mText.setText("松开刷新");
			setHeaderPadding(mPull - mHeaderHeight);
			break;
		case STATE_REFRESHING:
			mProgress.setVisibility(View.VISIBLE);
			mText.setText("正在刷新…");
			setHeaderPadding(0);
			break;
		default:
			mPull = 0;
			mProgress.setVisibility(View.GONE);
			mText.setText("下拉刷新");
			setHeaderPadding(-mHeaderHeight);
			break;
		}
	}

	/**
	 * The header's height is mHeaderHeight + top (top below 0 hides part of it).
	 */
	private void setHeaderPadding(int top) {
		// Height never goes below 1 px, so the normal state leaves a 1 px header rather than none.
		mHeader.getLayoutParams().height = Math.max(mHeaderHeight + top, 1);
		mHeader.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastMotionY < 0) {
				mLastMotionY = ev.getY();
			}
			float dy = ev.getY() - mLastMotionY;
			mLastMotionY = ev.getY();
			// Pulls start only at the top and outside a refresh; once pulling, upward moves also
			// count, so the header can be pushed closed.
			if (mState != STATE_REFRESHING && getFirstVisiblePosition() == 0
					&& (dy > 0 || mState == STATE_PULL || mState == STATE_RELEASE)) {
				// Half of each step is added, e.g. at density 2 a 250 px drag gives mPull 125,
				// which reaches the 112 px height and selects release.
				mPull = Math.max(0, mPull + (int) (dy / 2));
				if (mPull == 0) {
					setState(STATE_NORMAL);
				} else {
					if (mState == STATE_NORMAL) {
						// When a pull starts, a cancel copy of the event goes to the ListView so
						// it drops its own scroll or press handling.
						MotionEvent cancel = MotionEvent.obtain(ev);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						super.onTouchEvent(cancel);
						cancel.recycle();
					}
					setState(mPull >= mHeaderHeight ? STATE_RELEASE : STATE_PULL);
					return true;
				}
			}
			break;
		// Cancel is handled like up, so a cancelled gesture in the release state still refreshes;
		// from the pull state the header collapses.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastMotionY = -1;
			if (mState == STATE_RELEASE) {
				onRefresh();
				return true;
			} else if (mState == STATE_PULL) {
				setState(STATE_NORMAL);
				return true;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}
}
