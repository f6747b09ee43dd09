/*
 * Queries the local shop database for shops whose name contains the search text, optionally
 * limited to one finance category, inside a square box around the given coordinates. All inputs
 * come from the first `TaskParams` entry, and the rows are kept for `getShopList`.
 */
package com.drarivex.android.task;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.db.ShopProvider;
import com.drarivex.android.model.Shop;
import com.drarivex.android.util.LogUtil;

import java.util.List;

public class SearchShopFromLocalTask extends GenericTask  { 
	
	private List<Shop> shopList;
	ShopProvider shopDatabase;
	
    public List<Shop> getShopList() { 
    	return shopList;
    } 
 
    @Override 
    public TaskResult _doInBackground(TaskParams... params) { 
    	TaskParams param = params[0];
    	TaskResult result;
    	try {
    		// A new provider is created on each run over the application's database helper.
    		shopDatabase = new ShopProvider(((GetcaiApplication)GetcaiApplication.mContext.getApplicationContext()).getDbHelper());
    		double lon = param.getDouble("lon");
    		double lat = param.getDouble("lat");
    		int page = param.getInt("page_num");
    		String shopName = param.getString("shop_name");
    		// With no category, or category 0, the pattern becomes "%%", which matches any
    		// non-null category list. For category 5 it becomes "%,5,%", which matches 5 only as a
    		// comma-delimited entry, so a list like ",15," does not match.
    		String finacneCategoryStr = "";
    		if(param.has("finance_category")){
    			int financeCategory = param.getInt("finance_category");
    			if(financeCategory != 0)
    				finacneCategoryStr = "," + Integer.toString(financeCategory) + ",";
    		}
    		
    		// The box spans 0.045 degrees each way. For lat 30.0 it keeps `shop_lat` between
    		// 29.955 and 30.045, and longitude is bounded the same way. The search text is wrapped
    		// in % on both sides for a contains match.
    		shopList = shopDatabase.query(lat, lon, "shop_name like ? " + " and  finance_category_list like ? "
    								  + "and shop_lat <= ? and shop_lat >= ? and shop_lon <= ? and shop_lon >= ?  ", 
    								  new String[]{"%" + shopName + "%", "%" + finacneCategoryStr + "%",
    								  Double.toString(lat + 0.045), Double.toString(lat - 0.045),
    								  Double.toString(lon + 0.045), Double.toString(lon - 0.045) });
    		
    		result = TaskResult.OK;
    	}catch (Exception e){
    		LogUtil.recordException(toString(), e);
    		result = TaskResult.FAILED;
    	}
    	
    	return result;
    }
}
