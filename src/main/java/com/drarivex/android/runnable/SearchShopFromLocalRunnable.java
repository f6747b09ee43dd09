/*
 * Searches the local shop table by name prefix and finance category, marks each hit as local and
 * sends the list with code 1. Category 11 is searched without a location limit or a result cap.
 * Every other category is limited to a box around the given position and to the first six rows.
 */
package com.drarivex.android.runnable;

import com.drarivex.android.db.ShopProvider;
import com.pi.common.PiApplication;
import com.drarivex.android.model.Shop;
import com.pi.common.runnable.BaseRunnable;
import com.drarivex.android.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 从本地数据库搜索商店
 *
 */
public class SearchShopFromLocalRunnable extends BaseRunnable {
	private String mShopName;
	private int mFinanceCategory;
	private double mLat;
	private double mLon;
	public SearchShopFromLocalRunnable(String shopName,int financeCategory, double lat,double lon) {
		mShopName=shopName;
		mFinanceCategory=financeCategory;
		mLat=lat;
		mLon=lon;
	}

	@Override
	public void run() {
		obtainMessage(0);
		try {
			List<Shop> tempShopList=new ArrayList<Shop>();
			List<Shop> shopList=new ArrayList<Shop>();			
			ShopProvider shopDatabase=new ShopProvider(PiApplication.piApplication.getDbHelper());			
			String finacneCategoryStr="";			
			// Wrapping the id in commas makes LIKE match a whole entry of the comma list, so 3
			// matches ',3,' but not ',13,'. Category 0 leaves '%%', which matches any non-null
			// value.
			if(mFinanceCategory!=0){
				finacneCategoryStr=","+Integer.toString(mFinanceCategory)+",";
			}
			if(mFinanceCategory==11){
				tempShopList=shopDatabase.query(mLat, mLon,"shop_name like ?  and  finance_category_list like ?  " ,new String[]{mShopName+"%","%"+finacneCategoryStr+"%"});
				for(int i=0;i<tempShopList.size();i++){
					Shop shop=tempShopList.get(i);
					shop.setFromLocal(true);
					shopList.add(shop);
				}

				obtainMessage(1,shopList);
			}else{
				// limit the search to a box around the current position
				Double lon1 = mLon - 0.045;
				Double lon2 = mLon + 0.045;
				Double lat1 = mLat - 0.045;
				Double lat2 = mLat + 0.045;
				// The box spans 0.045 degrees either way, so at latitude 31.2 it runs from 31.155
				// to 31.245; shops with a zero latitude or longitude are left out.
				tempShopList=shopDatabase.query(mLat, mLon,
						"shop_name like ?  and  finance_category_list like ? and shop_lat <= ? and shop_lat >= ? and shop_lon <= ? and shop_lon >= ? and shop_lat!=0 and shop_lon!=0",
						new String[] { mShopName + "%",
							"%" + finacneCategoryStr + "%",
							Double.toString(lat2), Double.toString(lat1),
							Double.toString(lon2), Double.toString(lon1) });
				for (int i = 0; i < tempShopList.size() && i < 6; i++) {
					Shop shop = tempShopList.get(i);
					shop.setFromLocal(true);
					shopList.add(shop);
				}				
				obtainMessage(1, shopList);
			}
		} catch (Exception e) {
			obtainMessage(3);
			LogUtil.recordException(this.toString(), e);
		}
	}
}
