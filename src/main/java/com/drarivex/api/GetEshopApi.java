/*
 * Searches shops page by page, optionally filtered by name, and stores the parsed Shop list in
 * result.
 */
package com.drarivex.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.Shop;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.StringUtil;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GetEshopApi extends HttpGetResponse<List<Shop>> {

	
	public GetEshopApi(String shopName,int page){
		String url = (GetcaiSettings.GET_CAI_URL.APT_SHOP_RSHOP+ Integer.toString(page)+"/");
		if(!StringUtil.IsEmpty(shopName)){
			// Uri.encode percent-escapes the name so that spaces and non-ASCII characters are
			// valid in the query; an empty name leaves the query off.
			url += "?name="+Uri.encode(shopName);
		}
		setUrl(url);
	}

	@Override
	public void handleHttpGet() throws Exception {
		String strRsp = this.getContent();
		List<Shop> shopList = new ArrayList<Shop>();
		// An empty body yields an empty list rather than a parse error.
		if(!StringUtil.IsEmpty(strRsp)){
			JSONArray jsonArr = new JSONArray(strRsp);

			shopList = Shop.formatShopList(jsonArr);
		}
		
		result = shopList;
	}
	
	
}
