/*
 * Loads one shop by id. Shop.fromat parses the common fields, and then the current user's rating,
 * review text and review time are added when the reply carries them.
 */
package com.drarivex.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.Shop;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.GetcaiSettings;

import org.json.JSONObject;

public class ShopDetailApi extends HttpGetResponse<Shop> {
	public ShopDetailApi(int shopId) {
		String url = new StringBuilder().append(
				GetcaiSettings.GET_CAI_URL.API_SHOP_DETAIL).append(
				Integer.toString(shopId)).append("/").toString();

		setUrl(url);
	}

	@Override
	public void handleHttpGet() throws Exception {
		String str = getContent();
		JSONObject jObject = new JSONObject(str);
		result = Shop.fromat(jObject);
		// Each user field is optional; if one is absent or null, the value Shop.fromat produced
		// stays.
		if(!jObject.isNull("user_rate"))
			result.setUserRate(jObject.getDouble("user_rate"));
		if(!jObject.isNull("user_review_desc"))
			result.setUserRateDesc(jObject.getString("user_review_desc"));
		if(!jObject.isNull("user_review_time")){
			String rviewTime = jObject.getString("user_review_time");
			// The review time text is turned into a date by DateTimeUtil.getDateForT.
			result.setUserRateTime(DateTimeUtil.getDateForT(rviewTime));
		}
	}

}
