/*
 * Requests the review for one shop by its id and turns the JSON object reply into a Review through
 * Review.format.
 */
package com.drarivex.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.Review;
import com.drarivex.android.util.GetcaiSettings;

import org.json.JSONObject;

public class GetShopReviewApi extends HttpGetResponse<Review> {

	public GetShopReviewApi(int shopId) {
		// The URL is API_SHOP_REVIEW, then the shop id and a slash; for example, shop 5 gives
		// ".../5/".
		String url = new StringBuilder().append(
				GetcaiSettings.GET_CAI_URL.API_SHOP_REVIEW).append(
				Integer.toString(shopId)).append("/").toString();
		setUrl(url);
	}
	@Override
	public void handleHttpGet() throws Exception {
		String str = getContent();
		JSONObject jObject = new JSONObject(str);
		result = Review.format(jObject);
	}

}
