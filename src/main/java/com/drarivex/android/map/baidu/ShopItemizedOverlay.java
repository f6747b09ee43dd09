/*
 * Shows one tappable marker per shop on a map and flips a marker in 3D when it is tapped. The
 * constructor wraps each shop in a ShopOverlayItem, and the base class then reads the items back
 * through createItem and size after each populate call. The list holds weak references, so
 * createItem can yield null for an item that has been collected. Tapping the focused item flips it
 * again. Tapping another item focuses it, and setFocus starts that item's flip, so each tap flips
 * exactly one marker.
 */
package com.drarivex.android.map.baidu;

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

	/**
	 * Indexes here are the indexes the base class passes to createItem, so insertion order sets
	 * item order.
	 */
	private ArrayList<WeakReference<ShopOverlayItem>> mOverlays = new ArrayList<WeakReference<ShopOverlayItem>>();
	private int limit;

	public ShopItemizedOverlay(Drawable defaultMarker, List<Shop> shops, Context context) {
		super(boundCenterBottom(defaultMarker));
		
		// Counts the shops given at construction only; later addOverlay, addOverlayInFront or
		// clear calls do not change it.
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
	protected boolean onTap(int index) {
		// Compared by identity: a second tap on the already focused item rotates it, and a tap on
		// any other item goes through setFocus, which also rotates.
		if(getFocus() == getItem(index)){
			getItem(index).rotate();
		} else {
			setFocus(getItem(index));
		}
		return true;
	}

	@Override
	public void setFocus(ShopOverlayItem focus) {
		if (focus != null) {
			focus.rotate();
		}
		super.setFocus(focus);
	}
	
	public void clear() {
		for (WeakReference<ShopOverlayItem> weakOverlay : mOverlays) {
			
			// Skips null slots and items already collected, and recycles the rest so their
			// animation views leave the map view.
			ShopOverlayItem item = weakOverlay != null ? weakOverlay.get() : null;
			if (item != null) {
				item.recycle();
			}
		}

		mOverlays.clear();
		// Repopulates after emptying so the base class sees a size of 0 and stops asking for old
		// indexes.
		populate();
	}

	public void addOverlay(ShopOverlayItem overlay) {
		mOverlays.add(new WeakReference<ShopOverlayItem>(overlay));

		populate();
	}
	
	public void addOverlayInFront(ShopOverlayItem overlay) {
		// Inserting at 0 shifts every existing item up by one index.
		mOverlays.add(0,new WeakReference<ShopOverlayItem>(overlay));

		populate();
	}

	@Override
	protected ShopOverlayItem createItem(int i) {
		WeakReference<ShopOverlayItem> weakOverlay = mOverlays.get(i);

		return weakOverlay != null ? weakOverlay.get() : null;
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
	
	@Override
	public void setDrawFocusedItem(boolean drawFocusedItem) {
		// The argument is ignored and true is always passed on.
		super.setDrawFocusedItem(true);
	}
	
	@Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow flag from the caller is replaced by false on every pass.
        super.draw(canvas, mapView, false);
    }
}
