/*
 * Holds shop markers for a Baidu map overlay, keeping each item through a weak reference, so
 * createItem returns null once an item has been collected. Every change to the list calls populate
 * so the overlay reloads its items. Tapping the focused item flips it again; tapping another item
 * focuses it, and setFocus flips any non-null item it receives.
 */
package com.drarivex.android.location;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.drarivex.android.model.Shop;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShopItemizedOverlay extends ItemizedOverlay<ShopOverlayItem> {
	private ArrayList<WeakReference<ShopOverlayItem>> mOverlays = new ArrayList<WeakReference<ShopOverlayItem>>();
	private int limit;

	public ShopItemizedOverlay(Drawable defaultMarker, List<Shop> shops,
			Context context) {
		super(boundCenterBottom(defaultMarker));
		// Count of shops given at construction; later adds and clear do not change it.
		limit = shops.size();

		for (Shop shop : shops) {
			addOverlay(new ShopOverlayItem(shop, context));
		}

		populate();
	}
	
	public int getLimit() {
		return limit;
	}

	@Override
	protected boolean onTap(int i) {
		if (getFocus() == getItem(i)) {
			getItem(i).rotate();
		} else {
			setFocus(getItem(i));
		}
		return true;
	}

	@Override
	public void setFocus(ShopOverlayItem item) {
		if (item != null) {
			item.rotate();
		}

		super.setFocus(item);
	}
	
	/**
	 * Recycles the items still reachable, then empties the list.
	 */
	public void clear() {
		for (WeakReference<ShopOverlayItem> weakOverlay : mOverlays) {
			ShopOverlayItem item = weakOverlay != null ? weakOverlay.get() : null;
			if(item != null) {
				item.recycle();
			}
		}
		
		mOverlays.clear();
		populate();
	}

	public void addOverlay(ShopOverlayItem overlay) {
		mOverlays.add(new WeakReference<ShopOverlayItem>(overlay));
		populate();
	}
	
	public void addOverlayInFront(ShopOverlayItem overlay) {
		mOverlays.add(0, new WeakReference<ShopOverlayItem>(overlay));
		populate();
	}

	@Override
	protected ShopOverlayItem createItem(int i) {
		WeakReference<ShopOverlayItem> weakOverlay = mOverlays.get(i);
		if(weakOverlay != null) {
			return weakOverlay.get();
		}
		
		return null;
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
	
    /**
     * Focused items are always drawn, whatever the caller passes.
     */
    @Override
    public void setDrawFocusedItem(boolean drawFocusedItem) {
        super.setDrawFocusedItem(true);
    }
    
    /**
     * Shadows are never drawn.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    	super.draw(canvas, mapView, false);
    }
}
