/*
 * Posts a review for one shop: the shop id goes into the URL path, and the rating and text go into
 * a form with the CSRF token.
 */
package com.drarivex.api;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpPostResponse;
import com.drarivex.android.util.GetcaiSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class AddShopReviewApi extends HttpPostResponse<String> {
	private int rate;
	private String reviewDesc;
	private String url;
	
	public AddShopReviewApi(int shopId, int rate, String reviewDesc) {
		this.rate = rate;
		this.reviewDesc = reviewDesc;
		
		// For shopId 3 the URL is API_SHOP_REVIEW followed by "3/".
		this.url = GetcaiSettings.GET_CAI_URL.API_SHOP_REVIEW + Integer.toString(shopId) + "/";
		this.setUrl(this.url);
	}

	@Override
	public HttpEntity getHttpEntity(String param) throws Exception {
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("csrfmiddlewaretoken", GetcaiApplication.persistentCookieStore.getToken()));
		// rate is sent as its decimal text, so 4 becomes "4"; no range is checked here.
		formparams.add(new BasicNameValuePair("rate", Integer.toString(this.rate)));
		formparams.add(new BasicNameValuePair("review_desc", this.reviewDesc));
		HttpEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
		return entity;
	}

}
