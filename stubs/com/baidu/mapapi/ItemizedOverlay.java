// Stand-in for the Baidu map SDK 1.x ItemizedOverlay: an overlay of marked items that the subclass supplies through
// size()/createItem(i) (read again on each populate()), with one focused item, focus stepping, and onTap(i) for a tap
// on an item's marker.
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	public interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();
	private Item mFocus;
	private int mLastFocusedIndex = -1;
	private boolean mDrawFocusedItem = true;
	private OnFocusChangeListener mOnFocusChangeListener;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Bounds the marker so its bottom centre is the item's point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		if (marker != null) {
			int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
			if (w <= 0 || h <= 0) {
				w = marker.getBounds().width();
				h = marker.getBounds().height();
			}
			marker.setBounds(-w / 2, -h, w - w / 2, 0);
		}
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again from size() and createItem(i); a focused item no longer among them loses focus. */
	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++)
			mItems.add(createItem(i));
		if (mFocus != null && !mItems.contains(mFocus))
			mFocus = null;
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	public Item getFocus() {
		return mFocus;
	}

	public void setFocus(Item item) {
		int index = item == null ? -1 : mItems.indexOf(item);
		if (index != -1)
			mLastFocusedIndex = index;
		Item focus = index == -1 ? null : item;
		if (focus == mFocus)
			return;
		mFocus = focus;
		if (mOnFocusChangeListener != null)
			mOnFocusChangeListener.onFocusChanged(this, mFocus);
	}

	public int getLastFocusedIndex() {
		return mLastFocusedIndex;
	}

	/** The item after (or before) the last focused one, or null past either end. */
	public Item nextFocus(boolean forwards) {
		int next = mLastFocusedIndex == -1 ? (forwards ? 0 : mItems.size() - 1) : mLastFocusedIndex + (forwards ? 1 : -1);
		return next >= 0 && next < mItems.size() ? mItems.get(next) : null;
	}

	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		mOnFocusChangeListener = l;
	}

	public void setDrawFocusedItem(boolean drawFocusedItem) {
		mDrawFocusedItem = drawFocusedItem;
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point at = new Point();
		Rect bounds = new Rect();
		// the focused item is drawn last, so it is hit first
		if (mFocus != null && hit(mFocus, projection, tap, at, bounds))
			return onTap(mItems.indexOf(mFocus));
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Item item = mItems.get(i);
			if (item != null && item != mFocus && hit(item, projection, tap, at, bounds))
				return onTap(i);
		}
		return false;
	}

	private boolean hit(Item item, Projection projection, Point tap, Point at, Rect bounds) {
		Drawable marker = markerOf(item);
		if (marker == null || item.getPoint() == null)
			return false;
		projection.toPixels(item.getPoint(), at);
		bounds.set(marker.getBounds());
		bounds.offset(at.x, at.y);
		return bounds.contains(tap.x, tap.y);
	}

	private Drawable markerOf(Item item) {
		return item.marker != null ? item.marker : mDefaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// markers cast no shadow here
		if (shadow)
			return;
		Projection projection = mapView.getProjection();
		Point at = new Point();
		for (Item item : new ArrayList<Item>(mItems)) {
			if (item != null && item != mFocus)
				drawItem(canvas, projection, item, at);
		}
		if (mFocus != null && mDrawFocusedItem)
			drawItem(canvas, projection, mFocus, at);
	}

	private void drawItem(Canvas canvas, Projection projection, Item item, Point at) {
		Drawable marker = markerOf(item);
		if (marker == null || item.getPoint() == null)
			return;
		projection.toPixels(item.getPoint(), at);
		canvas.save();
		canvas.translate(at.x, at.y);
		marker.draw(canvas);
		canvas.restore();
	}
}
