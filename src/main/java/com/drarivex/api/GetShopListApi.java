/*
 * Requests several shops at once by joining their ids into one comma-separated "list" query
 * parameter. The JSON array reply is turned into Shop objects, one per element, kept in the order
 * the response gives them.
 */
package com.drarivex.api;

import android.util.Log;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.Shop;
import com.drarivex.android.util.GetcaiSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetShopListApi extends HttpGetResponse<List<Shop>> {

	public GetShopListApi(List<Integer> list) {
		StringBuffer shopSbuf = new StringBuffer();
		// Ids [3, 7] build "3,7," here; the last character is cut off below, which gives
		// "?list=3,7".
		for (int shopId : list){
			shopSbuf.append(shopId).append(",");
		}
		String shopStr = shopSbuf.toString();
		// drop the trailing comma
		String url = new StringBuilder().append(
				GetcaiSettings.GET_CAI_URL.API_SHOP_LIST).append("?list=")
				.append(shopSbuf
						.toString().substring(0, shopStr.length() - 1))
				.toString();
		setUrl(url);
		// Logs the full request URL at error level, tagged with the object's toString.
		Log.e(toString(), url);
	}

	@Override
	public void handleHttpGet() throws Exception {
		// A new list on every call, so handling the response twice does not pile up shops.
		result = new ArrayList<Shop>();
		String str = getContent();
		JSONArray jArray = new JSONArray(str);
		int count = jArray.length();
		for (int i = 0; i < count; ++i){
			JSONObject jObject = jArray.getJSONObject(i);
			result.add(Shop.fromat(jObject));
		}
	}
	
}
