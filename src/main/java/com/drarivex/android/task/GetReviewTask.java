/*
 * Fetches one page of reviews for a shop and keeps them for `getReviewList`. `getPage` tells
 * whoever handles the result which page it belongs to.
 */
package com.drarivex.android.task;

import com.drarivex.android.model.Review;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.GetShopReviewList;

import java.util.List;

public class GetReviewTask extends GenericTask { 
	private List<Review> reviews;
	private int page;
	private int shopId;
	
    public GetReviewTask(int shopId, int page) {
    	this.shopId = shopId;
    	this.page = page;
    } 
    
    public List<Review> getReviewList() { 
    	return reviews;
    } 
    
    public int getPage(){
    	return page;
    }
 
    @Override 
    public TaskResult _doInBackground(TaskParams... params) { 
    	
    	TaskResult result;
    	// The API object is constructed before the try block, so an exception thrown by its
    	// constructor is not turned into FAILED here.
    	GetShopReviewList getShopReviewList = new GetShopReviewList(shopId, page);
    	try {
    		reviews = getShopReviewList.getResult();
    		result = TaskResult.OK;
    	}catch (Exception e){
    		LogUtil.recordException(toString(), e);
    		result = TaskResult.FAILED;
    	}
    	return result;
    }
}
