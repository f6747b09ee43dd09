/*
 * Searches shops by name on the server one page at a time and sends the list with code 1 after a
 * code-0 start. Failures send code 3 and are logged.
 */
package com.drarivex.android.runnable;

import com.drarivex.api.GetEshopApi;
import com.drarivex.android.model.Shop;
import com.pi.common.runnable.BaseRunnable;
import com.drarivex.android.util.LogUtil;

import java.util.List;

public class SearchEshopFromNetRunnable extends BaseRunnable {
	private String mShopName;
	private int mPage;

	public SearchEshopFromNetRunnable(String shopName,int page) {
		mShopName=shopName;
		mPage=page;
	}

	@Override
	public void run() {
		obtainMessage(0);
		try {
			GetEshopApi getEshopApi = new GetEshopApi(mShopName,mPage);
			getEshopApi.handleHttpGet();
			List<Shop> shopList=getEshopApi.getResult();
			obtainMessage(1, shopList);
		} catch (Exception e) {
			obtainMessage(3);
			LogUtil.recordException(this.toString(), e);
		}
	}
}
