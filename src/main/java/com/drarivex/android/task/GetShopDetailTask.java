/*
 * Fetches the detail record of one shop by id on the background path and holds it for `GetShop`.
 * The shop is null until a run succeeds.
 */
package com.drarivex.android.task;

import com.drarivex.android.model.Shop;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.ShopDetailApi;

public class GetShopDetailTask extends GenericTask { 
	private Shop shop;
	private int shopId;
 
	
    public GetShopDetailTask(int shopId) {
    	this.shopId = shopId;
	}

    public Shop GetShop() { 
    	return shop;
    } 
 
    @Override 
    public TaskResult _doInBackground(TaskParams... params) { 
    	
    	TaskResult result;
    	ShopDetailApi api;
    	try{
    		api = new ShopDetailApi(this.shopId);
    		// The shop is assigned only when `getResult` returns, so a failed run keeps the
    		// previous value.
    		shop = api.getResult();
    		result = TaskResult.OK;
    	}catch (Exception e){
    		LogUtil.recordException(toString(), e);
    		result = TaskResult.FAILED;
    	}
    	return result;
    }
}
