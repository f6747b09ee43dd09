/*
 * Fetches one page of a shop's reviews by shop id and sends the list with code 1 after a code-0
 * start. Any exception sends code 3 and is logged.
 */
package com.drarivex.android.runnable;

import com.drarivex.api.GetShopReviewList;
import com.drarivex.android.model.Review;
import com.pi.common.runnable.BaseRunnable;
import com.drarivex.android.util.LogUtil;

import java.util.List;

public class GetReviewRunnable extends BaseRunnable {
	private int shopId;
	private int page;

	public GetReviewRunnable(int shopId, int page) {
		this.shopId = shopId;
		this.page=page;
	}

	@Override
	public void run() {
		obtainMessage(0);
		try {
			GetShopReviewList getShopReviewList = new GetShopReviewList(shopId, page);
			getShopReviewList.handleHttpGet();
			List<Review> reviews = getShopReviewList.getResult();
			obtainMessage(1, reviews);
		} catch (Exception e) {
			obtainMessage(3);
			LogUtil.recordException(this.toString(), e);
		}
	}
}
