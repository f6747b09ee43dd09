/*
 * Fetches one shop's details by id and sends the Shop with code 1 after a code-0 start. Any
 * exception sends code 3 and is logged.
 */
package com.drarivex.android.runnable;

import com.drarivex.api.ShopDetailApi;
import com.drarivex.android.model.Shop;
import com.pi.common.runnable.BaseRunnable;
import com.drarivex.android.util.LogUtil;

public class GetShopDetailRunnable extends BaseRunnable {
	private int shopId;

	public GetShopDetailRunnable(int shopId) {
		this.shopId=shopId;
	}

	@Override
	public void run() {
		obtainMessage(0);
		try {
			ShopDetailApi shopDetailApi = new ShopDetailApi(shopId);
			shopDetailApi.handleHttpGet();
			Shop shop= shopDetailApi.getResult();
			obtainMessage(1, shop);
		} catch (Exception e) {
			obtainMessage(3);
			LogUtil.recordException(this.toString(), e);
		}
	}
}
