/*
 * Fetches a single review object for a shop. It hands the review to the inherited result slot
 * through `setResult`, so callers read it from the task's generic result rather than from a getter
 * here.
 */
package com.drarivex.android.task;

import com.drarivex.android.model.Review;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.GetShopReviewApi;

public class GetShopReviewTask extends GenericTask{
	int shopId ;
	
	public GetShopReviewTask(int shopId){
		this.shopId = shopId;
	}
	
	@Override
	public TaskResult _doInBackground(TaskParams... params) { 
		
		TaskResult result;
		GetShopReviewApi getShopReviewApi;
		Review revie;
		try {
			getShopReviewApi = new GetShopReviewApi(this.shopId);
			revie = getShopReviewApi.getResult();
			
			// Reached only after `getResult` returns, so a failed call leaves the result slot
			// unchanged.
			this.setResult(revie);
			
			result = TaskResult.OK;
		}catch (Exception e){
			LogUtil.recordException(toString(), e);
			result = TaskResult.FAILED;
		}
		return result;
	}

}
