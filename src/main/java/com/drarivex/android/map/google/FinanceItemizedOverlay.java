/*
 * Holds finance map markers for a Google Maps ItemizedOverlay. Each item is kept only through a
 * weak reference, and populate() rebuilds the framework's item cache after every change. The
 * constructor turns each info into a FinanceOverlayItem. A tap either replays the flip of the item
 * already in focus or focuses and flips a new one. clear() lets each item that is still reachable
 * detach its animation view from the map before the list is emptied.
 */
package com.drarivex.android.map.google;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.pi.common.model.PiCommonInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FinanceItemizedOverlay extends ItemizedOverlay<FinanceOverlayItem> {
	private ArrayList<WeakReference<FinanceOverlayItem>> mOverlays = new ArrayList<WeakReference<FinanceOverlayItem>>();
	private Context mContext;
	private int limit;

	public FinanceItemizedOverlay(Drawable defaultMarker, List<PiCommonInfo> piCommonInfos, Context context, Boolean isSelf) {
		super(boundCenterBottom(defaultMarker));
		mContext = context;
		// Counts only the infos given here; later adds or clear() leave it unchanged.
		limit = piCommonInfos.size();
		for (PiCommonInfo piCommonInfo : piCommonInfos) {
			addOverlay(new FinanceOverlayItem(piCommonInfo, mContext, isSelf));
		}
		populate();
	}

	public int getLimit() {
		return limit;
	}

	@Override
	protected boolean onTap(int index) {
		// A tap on the item already in focus only replays its flip, and any other item goes
		// through setFocus, which flips it too; returning true consumes the tap.
		if (getFocus() == getItem(index)) {
			((FinanceOverlayItem) getItem(index)).rotate();
		} else {
			setFocus(((FinanceOverlayItem) getItem(index)));
		}

		return true;
	}

	@Override
	public void setFocus(FinanceOverlayItem item) {
		if (item != null) {
			item.rotate();
		}
		super.setFocus(item);
	}

	public void clear() {
		for (WeakReference<FinanceOverlayItem> weakOverlay : mOverlays) {
			FinanceOverlayItem item = null != weakOverlay ? weakOverlay.get() : null;
			if (null != item) {
				item.recycle();
			}
		}
		mOverlays.clear();
		populate();
	}

	public void addOverlay(FinanceOverlayItem overlay) {
		mOverlays.add(new WeakReference<FinanceOverlayItem>(overlay));
		populate();
	}

	public void addOverlayInFront(FinanceOverlayItem overlay) {
		mOverlays.add(0, new WeakReference<FinanceOverlayItem>(overlay));
		populate();
	}

	@Override
	protected FinanceOverlayItem createItem(int i) {
		// An item that no longer has any strong reference may already have been collected, and in
		// that case this returns null.
		WeakReference<FinanceOverlayItem> weakOverlay = mOverlays.get(i);
		return weakOverlay != null ? weakOverlay.get() : null;
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	public void setDrawFocusedItem(boolean drawFocusedItem) {
		// The argument is ignored, so focused items are always drawn.
		super.setDrawFocusedItem(true);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Always passes false, so only the marker pass is drawn and never a shadow pass.
		super.draw(canvas, mapView, false);
	}
}
