/*
 * Asks a remote suggestion service for shops matching a name near given coordinates, optionally
 * within one finance category. It reads every input from the first `TaskParams` entry and keeps
 * the returned list for `getShopList`.
 */
package com.drarivex.android.task;

import com.drarivex.android.model.Shop;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.ShopSuggestApi;

import java.util.List;

public class SearchShopFromNetTask extends GenericTask  { 
	
	private List<Shop> shopList;
	
    public List<Shop> getShopList() { 
    	return shopList;
    } 
 
    @Override 
    public TaskResult _doInBackground(TaskParams... params) { 
    	// An empty params array throws here, before the try block, so it is not reported as
    	// FAILED.
    	TaskParams param = params[0];
    	
    	TaskResult result;
    	ShopSuggestApi shopSuggest;
    	try{
    		double lon = param.getDouble("lon");
    		double lat = param.getDouble("lat");
    		int page = param.getInt("page_num");
    		String shopName = param.getString("shop_name");
    		
    		// A missing `finance_category` key is sent as 0.
    		int financeCategory = 0;
    		if(param.has("finance_category"))
    			financeCategory = param.getInt("finance_category");
    		
    		// For category 11, both coordinates are set to 0 before the request, so the caller's
    		// location is not sent for that category.
    		if(financeCategory ==11){
    			lon = 0;
    			lat = 0;
    		}
    		
    		shopSuggest = new ShopSuggestApi(lon, lat, shopName, financeCategory, page);
    		shopList = shopSuggest.getShopList();
    		
    		result = TaskResult.OK;
    	}catch (Exception e){
    		LogUtil.recordException(toString(), e);
    		result = TaskResult.FAILED;
    	}
    	
    	return result;
    }
}
