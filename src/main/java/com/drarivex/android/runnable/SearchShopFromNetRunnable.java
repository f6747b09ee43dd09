/*
 * Runs a shop search in the background. It posts message 0 at start, then message 1 with the shop
 * list that ShopSuggestApi returns for the stored name, category, coordinates and page. On any
 * exception it logs it and posts message 3.
 */
package com.drarivex.android.runnable;

import com.drarivex.api.ShopSuggestApi;
import com.drarivex.android.model.Shop;
import com.pi.common.runnable.BaseRunnable;
import com.drarivex.android.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchShopFromNetRunnable extends BaseRunnable {
	
	private String mShopName;
	private int mFinanceCategory;
	private double mLat;
	private double mLon;
	private int mPage;

	public SearchShopFromNetRunnable(String shopName, int financeCategory, double lat, double lon, int page) {
		super();
		this.mShopName = shopName;
		this.mFinanceCategory = financeCategory;
		this.mLat = lat;
		this.mLon = lon;
		this.mPage = page;
	}

	@Override
	public void run() {
		obtainMessage(0);
		try {
			 // Category 11 searches with both coordinates forced to 0.0. Any other category with a
			 // zero latitude or longitude gets message 1 with an empty list and makes no network
			 // call.
			 if (mFinanceCategory == 11) {
					mLon = 0.0;
					mLat = 0.0;
				} else if (mLon == 0.0 || mLat == 0.0) {
					List<Shop> shopList = new ArrayList<Shop>();
					obtainMessage(1, shopList);
					return;
				}
			 
			ShopSuggestApi shopSuggestApi = new ShopSuggestApi(mLon, mLat, mShopName, mFinanceCategory, mPage);
			List<Shop> shopList = shopSuggestApi.getShopList();
			obtainMessage(1, shopList);
		} catch (Exception e) {
			obtainMessage(3);
			LogUtil.recordException(this.toString(), e);
		}
	}
	
}
