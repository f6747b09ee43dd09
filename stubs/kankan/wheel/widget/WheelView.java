// Stand-in for android-wheel's (kankan.wheel) WheelView: a vertical picker that draws its adapter's items around the
// current one, which sits in the middle band. Dragging or flinging scrolls it and it settles on an item; a tap above
// or below the band steps one item up or down.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 5;
	private static final int DEFAULT_ITEM_HEIGHT_DP = 40;

	private AbstractWheelTextAdapter mAdapter;
	private final SparseArray<View> mItemViews = new SparseArray<View>();
	private int mCurrentItem;
	// pixels the items are shifted down from their rest position
	private int mOffset;
	private int mItemHeight;

	private final Paint mBandPaint = new Paint();
	private final Scroller mScroller;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private VelocityTracker mVelocityTracker;
	private float mDownY;
	private float mLastY;
	private boolean mDragging;
	private int mLastScrollerY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
		mBandPaint.setColor(Color.rgb(200, 200, 200));
		mBandPaint.setStrokeWidth(2);
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		mAdapter = adapter;
		mCurrentItem = 0;
		mOffset = 0;
		invalidateWheel(true);
		requestLayout();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		int count = itemsCount();
		if (count == 0)
			return;
		mScroller.forceFinished(true);
		mOffset = 0;
		mCurrentItem = Math.max(0, Math.min(count - 1, index));
		invalidate();
	}

	/** Redraws the items; clearCaches makes the adapter build every item view again. */
	public void invalidateWheel(boolean clearCaches) {
		if (clearCaches)
			mItemViews.clear();
		invalidate();
	}

	private int itemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private View itemView(int index, int width) {
		View view = mItemViews.get(index);
		if (view == null) {
			view = mAdapter.getItem(index, null, null);
			if (view == null)
				return null;
			mItemViews.put(index, view);
		}
		if (view.getWidth() != width || view.isLayoutRequested()) {
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, width, view.getMeasuredHeight());
		}
		return view;
	}

	private int itemHeight() {
		return itemHeight(getWidth());
	}

	private int itemHeight(int width) {
		if (mItemHeight > 0)
			return mItemHeight;
		View first = itemsCount() > 0 && width > 0 ? itemView(mCurrentItem, width) : null;
		int h = first == null ? 0 : first.getMeasuredHeight();
		mItemHeight = h > 0 ? h : (int) (DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
		return mItemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
			width = getSuggestedMinimumWidth();
		mItemHeight = 0;
		int height = resolveSize(itemHeight(width) * VISIBLE_ITEMS, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = itemsCount();
		if (count == 0)
			return;
		int h = itemHeight();
		int width = getWidth();
		int bandTop = (getHeight() - h) / 2;
		int reach = getHeight() / (2 * h) + 2;
		for (int i = mCurrentItem - reach; i <= mCurrentItem + reach; i++) {
			if (i < 0 || i >= count)
				continue;
			View view = itemView(i, width);
			if (view == null)
				continue;
			int top = bandTop + (i - mCurrentItem) * h + mOffset;
			canvas.save();
			canvas.translate(0, top + (h - view.getHeight()) / 2);
			view.draw(canvas);
			canvas.restore();
		}
		// item views that scrolled out of reach are made again when they come back
		for (int k = mItemViews.size() - 1; k >= 0; k--) {
			if (Math.abs(mItemViews.keyAt(k) - mCurrentItem) > reach)
				mItemViews.removeAt(k);
		}
		canvas.drawLine(0, bandTop, width, bandTop, mBandPaint);
		canvas.drawLine(0, bandTop + h, width, bandTop + h, mBandPaint);
	}

	/** Moves the items by dy pixels, turning whole items of movement into a change of the current item. */
	private void scrollBy(int dy) {
		int count = itemsCount();
		int h = itemHeight();
		mOffset += dy;
		while (mOffset > h / 2 && mCurrentItem > 0) {
			mCurrentItem--;
			mOffset -= h;
		}
		while (mOffset < -h / 2 && mCurrentItem < count - 1) {
			mCurrentItem++;
			mOffset += h;
		}
		// no further than half an item past either end
		if (mCurrentItem == 0)
			mOffset = Math.min(mOffset, h / 2);
		if (mCurrentItem == count - 1)
			mOffset = Math.max(mOffset, -h / 2);
		invalidate();
	}

	private void settle() {
		mLastScrollerY = 0;
		mScroller.startScroll(0, 0, 0, -mOffset, 200);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int y = mScroller.getCurrY();
			scrollBy(y - mLastScrollerY);
			mLastScrollerY = y;
			if (mScroller.isFinished() && mOffset != 0)
				settle();
			else
				postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || itemsCount() == 0)
			return false;
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(event);
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mDownY = mLastY = y;
			mDragging = false;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(y - mDownY) > mTouchSlop)
				mDragging = true;
			if (mDragging) {
				scrollBy(Math.round(y - mLastY));
				mLastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000);
				int velocity = (int) mVelocityTracker.getYVelocity();
				if (Math.abs(velocity) > mMinFlingVelocity) {
					mLastScrollerY = 0;
					mScroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
					invalidate();
				} else {
					settle();
				}
			} else {
				int h = itemHeight();
				int bandTop = (getHeight() - h) / 2;
				if (y < bandTop)
					setCurrentItem(mCurrentItem - 1);
				else if (y > bandTop + h)
					setCurrentItem(mCurrentItem + 1);
				performClick();
			}
			recycleTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			settle();
			recycleTracker();
			break;
		}
		return true;
	}

	private void recycleTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
