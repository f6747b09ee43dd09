/*
 * Map overlay that holds one ShopOverlayItem per Shop. The constructor wraps each shop and
 * populates, and it keeps only weak references, so createItem returns null for an item that has
 * been collected. Tapping the focused item replays its flip animation, and tapping any other item
 * focuses it, which also flips it through setFocus. clear recycles the items that are still
 * reachable and empties the list.
 */
package com.drarivex.android.map.google;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.drarivex.android.model.Shop;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShopItemizedOverlay extends ItemizedOverlay<ShopOverlayItem>{

	/**
	 * Items are referenced weakly; populate fetches them through createItem, which dereferences
	 * each slot.
	 */
	private ArrayList<WeakReference<ShopOverlayItem>> mOverlays = new ArrayList<WeakReference<ShopOverlayItem>>();
	/**
	 * 设置Overlay上显示的item个数限制
	 */
	private int limit;
	
	public ShopItemizedOverlay(Drawable defaultMarker, List<Shop> shops, Context context) {
		super(boundCenterBottom(defaultMarker));
		// Records how many shops were passed in; later addOverlay, addOverlayInFront or clear
		// calls do not change it.
		limit = shops.size();
		for (Shop shop : shops) {
			ShopOverlayItem mapItem = new ShopOverlayItem(shop,context);
			addOverlay(mapItem);
		}
		this.populate();
	}

	public int getLimit() {
		return limit;
	}

	protected boolean onTap(int index) {
		// Focus is compared by reference against the item at the tapped index.
		if (getFocus() == getItem(index)) {
			((ShopOverlayItem) getItem(index)).rotate();
		} else // if not focused, then focus it
		{
			setFocus((ShopOverlayItem) getItem(index));
		}
		return true;
	}



	public void setFocus(ShopOverlayItem item) {
		if (item != null) {
			item.rotate();
		}

		// A null item starts no animation but still clears the focus in the superclass.
		super.setFocus(item);
	}

	/**
	 * Free any resources occupied by the individual overlay items
	 */
	public void clear() {
		WeakReference<ShopOverlayItem> weakOverlay;
		ShopOverlayItem overlay;
		for (WeakReference<ShopOverlayItem> item : mOverlays) {
			weakOverlay = item;
			if (weakOverlay != null) {
				overlay = weakOverlay.get();
				if (overlay != null) {
					overlay.recycle();
				}
			}
		}
		mOverlays.clear();
		// populate after emptying the list makes size and createItem agree again at zero items.
		populate();
	}

	public void addOverlay(ShopOverlayItem overlay) {
		mOverlays.add(new WeakReference<ShopOverlayItem>(overlay));
		populate();
	}

	/**
	 * Adds item in front of the list.
	 * 
	 * @param overlay
	 *            Item to add.
	 */
	public void addOverlayInFront(ShopOverlayItem overlay) {
		// Inserting at index 0 shifts every existing item up one index; populate rebuilds the item
		// order.
		mOverlays.add(0, new WeakReference<ShopOverlayItem>(overlay));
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
		// The argument is ignored and true is always passed.
		super.setDrawFocusedItem(true);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Our draw method doesn't handle shadows
		super.draw(canvas, mapView, false);
	}
}
