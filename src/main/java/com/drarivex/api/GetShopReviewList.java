/*
 * Fetches one page of reviews for a shop and reads the "list" array of the JSON reply into Review
 * objects. It uses the same API_SHOP_REVIEW base as the single-review request, with the page
 * number added.
 */
package com.drarivex.api;

import android.util.Log;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.Review;
import com.drarivex.android.util.GetcaiSettings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetShopReviewList extends HttpGetResponse<List<Review>>{
	public GetShopReviewList(int shopId, int page) {
		// Shop 5, page 2 gives ".../5/2/".
		String url = new StringBuilder().append(
				GetcaiSettings.GET_CAI_URL.API_SHOP_REVIEW).append(
				Integer.toString(shopId)).append("/").append(Integer.toString(page)).append("/").toString();
		setUrl(url);
	}
	@Override
	public void handleHttpGet() throws Exception {
		String str = getContent();
		JSONObject jObject = new JSONObject(str);
		Log.e(toString(), str);
		// When "list" is absent or null, result is left untouched, and the size log below is
		// skipped.
		if(!jObject.isNull("list")){
			JSONArray jArray = jObject.getJSONArray("list");
			result = Review.formatList(jArray);
			Log.e(toString(), Integer.toString(result.size()));
		}
	}
}
