/*
 * Holds the tappable map markers for a list of records and builds one flipping item per record.
 * Items are held only through weak references, so the map SDK's populate() calls read them back
 * through createItem, which returns null for any item already collected. Each add and clear calls
 * populate() again so the overlay's cached item count stays in step with the list. Tapping an item
 * sends it through setFocus or rotate, which starts that item's flip animation.
 */
package com.drarivex.android.map.baidu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.pi.common.model.PiCommonInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FinanceItemizedOverlay extends ItemizedOverlay<FinanceOverlayItem> {
	
    private ArrayList<WeakReference<FinanceOverlayItem>> mOverlays = new ArrayList<WeakReference<FinanceOverlayItem>>();  
    private Context mContext;
    /**
     * Record count passed to the constructor. Later adds and clear() leave it unchanged.
     */
    private int limit;
    
    public FinanceItemizedOverlay(Drawable defaultMarker, List<PiCommonInfo> mPiCommonInfos, Context context,Boolean isSelf) {
    	super(boundCenterBottom(defaultMarker));
    	this.mContext = context;
    	limit = mPiCommonInfos.size();    
    	for(PiCommonInfo userfinance: mPiCommonInfos){
    		addOverlay(new FinanceOverlayItem(userfinance,mContext, isSelf));
    	}
    	// Called once more after the loop, so an empty input list still leaves the overlay
    	// populated with zero items.
    	populate();
    }
    
    public int getLimit(){
    	return limit;
    }

    @Override
    protected boolean onTap(int index) {  
        // Either branch flips the tapped item: a focused item is rotated here, and an unfocused
        // one is rotated inside setFocus.
        if (getFocus() == getItem(index))
            ((FinanceOverlayItem)getItem(index)).rotate();
        else setFocus(getItem(index));
        return true;   
    }
    
    @Override
    public void setFocus(FinanceOverlayItem item){
      // Clearing focus with null skips the flip and only clears it in the superclass.
      if (item != null)
          item.rotate();
      super.setFocus(item);
    }
    
    /**
     * Recycles each item still reachable, which removes its animation view from the map. It then
     * empties the list and repopulates, so size() becomes 0.
     */
    public void clear(){
    	for(WeakReference<FinanceOverlayItem> weakOverlay : mOverlays){
    		FinanceOverlayItem overlay = weakOverlay != null ? weakOverlay.get() : null;
    		if(overlay != null){    			
    			overlay.recycle();
    		}
    	}
    	mOverlays.clear();
    	populate();
    }
    
    public void addOverlay(FinanceOverlayItem overlay) {
        mOverlays.add(new WeakReference<FinanceOverlayItem>(overlay)); 
        populate();
    }
    
    /**
     * Inserts at index 0, which shifts the index of every existing item by one.
     */
    public void addOverlayInFront(FinanceOverlayItem overlay) {
        mOverlays.add(0, new WeakReference<FinanceOverlayItem>(overlay)); 
        populate();
    }    
    
    @Override
    protected FinanceOverlayItem createItem(int i) {
        WeakReference<FinanceOverlayItem> weakOverlay = mOverlays.get(i);
        return weakOverlay != null? weakOverlay.get():null; 
    }   
    
    @Override
    public int size() { 
        return mOverlays.size(); 
    } 
    
    @Override
    public void setDrawFocusedItem(boolean drawFocusedItem) {
        // Always passes true, whatever the argument.
        super.setDrawFocusedItem(true);
     }
    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    	// Forces the non-shadow drawing path whichever pass the map asks for.
    	super.draw(canvas, mapView, false);
    } 
    
}
