/*
 * Sends a shop review (shop id, rating and text) through AddShopReviewApi on the thread that runs
 * it. It reports progress as message 0 before the request, 1 after success, or 4 on any exception,
 * which is also logged.
 */
package com.drarivex.android.runnable;

import com.drarivex.api.AddShopReviewApi;
import com.pi.common.runnable.BaseRunnable;
import com.drarivex.android.util.LogUtil;

public class AddReviewRunnable extends BaseRunnable{
	private int shopId;
	private int rate;
	private String reviewDesc;
	public AddReviewRunnable(int shopId, int rate, String reviewDesc){
		this.shopId = shopId;
		this.rate = rate;
		this.reviewDesc = reviewDesc;
	}
	@Override
	public void run(){
		obtainMessage(0);
		try{
			AddShopReviewApi shopReviewApi = new AddShopReviewApi(shopId, rate, reviewDesc);
			shopReviewApi.handleHttpPost();
			obtainMessage(1);
		}catch(Exception e){
			obtainMessage(4);
			LogUtil.recordException(toString(), e);
		}
	}
}
