/*
 * Suggests shops near a longitude and latitude one page at a time, optionally narrowed by name and
 * finance category. The constructor chooses between the suggest and select endpoints and builds
 * the whole URL. getShopList then runs handleHttpGet itself and returns the parsed shops, or an
 * empty list when none were set.
 */
package com.drarivex.api;

import android.util.Log;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.Shop;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONArray;

public class ShopSuggestApi extends HttpGetResponse {
	/**
	 * Kept from the constructor; the URL is already fully built from these values there.
	 */
	private double lat;
	private double lon;
	private String shopName;
	private int financeCategory;
	private List<Shop> shopList;

	public List<Shop> getShopList() throws Exception {
		// Runs the request on every call and never returns null.
		handleHttpGet();
		if (shopList == null)
			shopList = new ArrayList<Shop>();
		return shopList;
	}

	public ShopSuggestApi(double lon, double lat,
			String shopName, int financeCategory,int page) {
		// Pages below 1 are raised to 1, so 0 or -3 both request page 1.
		if(page < 1)
			page = 1;
		this.lat = lat;
		this.lon = lon;
		this.shopName = shopName;
		this.financeCategory = financeCategory;
		String financeCategoryStr = "";
		// Category 0 sends an empty "category=" value.
		if (financeCategory != 0)
			financeCategoryStr = Integer.toString(financeCategory);
		String url = GetcaiSettings.GET_CAI_URL.API_SHOP_SUGGEST;
		// without a name, use the select endpoint unless the category is 11
		if (StringUtil.IsEmpty(shopName)) {
			if(financeCategory != 11)
				url = GetcaiSettings.GET_CAI_URL.API_SHOP_SELECT;
		}
		// The path puts longitude before latitude. For example, lon 120.1, lat 30.2, page 1, name
		// "tea" and category 3 give ".../120.1/30.2/1/?name=tea&category=3".
		url = new StringBuilder().append(url).append(Double.toString(lon))
				.append("/").append(Double.toString(lat)).append("/")
				.append(Integer.toString(page)).append("/").append("?name=")
				.append(encodeParam(shopName)).append("&category=").append(financeCategoryStr)
				.toString();
		Log.e(toString(), url);
		setUrl(url);
	}

	private static String encodeParam(String s) {
		try {
			// String.valueOf turns null into the text "null" before encoding; if UTF-8 were
			// unsupported, the text would be returned unencoded.
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(s);
		}
	}

	@Override
	public void handleHttpGet() throws Exception {
		String str = getContent();
		// The body must be a JSON array, or JSONArray throws before shopList is set.
		JSONArray jArray = new JSONArray(str);
		shopList = Shop.formatShopList(jArray);
	}

	@Override
	public String getReponseValue(HttpResponse r) throws Exception {
		// Returns the entity text and rethrows any failure unchanged.
		try {
			HttpEntity entity = r.getEntity();
			String str = getEntityString(r, entity);
			return str;
		} catch (Exception e) {
			throw e;
		}
	}
}
