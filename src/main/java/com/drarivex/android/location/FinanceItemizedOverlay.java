/*
 * Shows one tappable marker per UserFinance on a Baidu map, each a FinanceOverlayItem drawn with
 * the shared marker anchored at its bottom centre. Items sit in a list of weak references that
 * createItem and size read, and each add reruns populate so the base class reloads them. Tapping
 * the focused item rotates it; tapping another focuses it, and setFocus rotates whichever item
 * gains focus. Shadows are never drawn.
 */
package com.drarivex.android.location;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.drarivex.android.model.UserFinance;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 用于显示气泡图层
 */
public class FinanceItemizedOverlay extends ItemizedOverlay<FinanceOverlayItem>{

    //缓存气泡对象队列
    private ArrayList<WeakReference<FinanceOverlayItem>> mOverlays = new ArrayList<WeakReference<FinanceOverlayItem>>();
    private Context mContext;
    //限制细节显示时，气泡最多显示的个数
    private int limit;
    private Boolean isSelf;
    
    public FinanceItemizedOverlay(Drawable marker, List<UserFinance> mUserFinances, Context context,Boolean isSelf) {
        super(boundCenterBottom(marker));
        this.mContext = context;
        // Counts only the UserFinances given here; later adds and clear leave it unchanged.
        this.limit = mUserFinances.size();
        this.isSelf=isSelf;

        for(UserFinance userfinance:mUserFinances){
            FinanceOverlayItem item = new FinanceOverlayItem(userfinance, mContext,isSelf);
            addOverlay(item);
        }

        //更新latlng信息到气泡信息
        populate();
    }

    public int getLimit(){
        return this.limit;
    }

    @Override
    protected boolean onTap(int i) {

        // Compared by identity, so a second tap on the same item rotates it again instead of
        // refocusing.
        if(getFocus() == getItem(i))
            getItem(i).rotate();
        else{
            setFocus(getItem(i));
        }

        return true;
    }

    @Override
    public void setFocus(FinanceOverlayItem financeOverlayItem) {

        if(financeOverlayItem != null)
            financeOverlayItem.rotate();

        super.setFocus(financeOverlayItem);
    }

    /**
     * 删除所有气泡
     */
    public void clear(){

        for(WeakReference<FinanceOverlayItem> weakOverlay : mOverlays){
            if(weakOverlay != null && weakOverlay.get() != null)
                weakOverlay.get().recycle();
        }

        mOverlays.clear();
    }

    /**
     * 添加气泡对象，末尾添加
     */
    public void addOverlay(FinanceOverlayItem overlay){
        mOverlays.add(new WeakReference<FinanceOverlayItem>(overlay));
        populate();
    }

    /**
     * 添加气泡对象，队列前端添加
     */
    public void addOverlayInFront(FinanceOverlayItem overlay){
        mOverlays.add(0,new WeakReference<FinanceOverlayItem>(overlay));
        populate();
    }

    @Override
    protected FinanceOverlayItem createItem(int i) {
        WeakReference<FinanceOverlayItem> weakOverlay = mOverlays.get(i);
        // Yields null if the item has been garbage-collected, since this list holds it weakly.
        return weakOverlay != null ? weakOverlay.get() : null;
    }


    @Override
    public int size() {
        return mOverlays.size();
    }


    /**
     *  始终绘制焦点项，忽略传入的参数
     */
    @Override
    public void setDrawFocusedItem(boolean drawFocusedItem) {

        // Whatever value is passed, focus drawing is switched on.
        super.setDrawFocusedItem(true);
    }

    @Override
    public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        // The shadow pass is ignored: the base draw always gets false.
        super.draw(canvas, mapView, false);
    }
    

}
