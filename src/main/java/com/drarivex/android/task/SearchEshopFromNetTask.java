/*
 * Searches shops by name over the network. It reads the name and page from the first `TaskParams`
 * argument and keeps the returned list for `getShopList`.
 */
package com.drarivex.android.task;

import com.drarivex.android.model.Shop;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.GetEshopApi;

import java.util.List;

public class SearchEshopFromNetTask extends GenericTask  { 
	
	private List<Shop> shopList;
	
    public List<Shop> getShopList() { 
    	return shopList;
    } 
 
    @Override 
    public TaskResult _doInBackground(TaskParams... params) { 
    	// Requires at least one params entry. With none, this line throws before the try block, so
    	// the exception is not turned into FAILED.
    	TaskParams param = params[0];
    	
    	TaskResult result;
    	GetEshopApi getEshopApi;
    	try{
    		// Reading a missing key throws inside the try, so an incomplete params entry gives
    		// FAILED.
    		int page = param.getInt("page_num");
    		String shopName = param.getString("shop_name");
    		
    		getEshopApi = new GetEshopApi(shopName, page);
    		shopList = getEshopApi.getResult();
    		
    		result = TaskResult.OK;
    	}catch (Exception e){
    		LogUtil.recordException(toString(), e);
    		result = TaskResult.FAILED;
    	}
    	
    	return result;
    }
}
