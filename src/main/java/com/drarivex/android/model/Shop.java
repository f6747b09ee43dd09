/*
 * Holds a shop's identity, location, address, category string, average rating, and the current
 * user's own rating and reviews, and builds shops from JSON. fromat reads one flat object, and
 * formatShopList applies it to each array element in order. Shops also carry an order key and a
 * local-origin flag that are not read from JSON. compareTo orders by that key, so sorting a list
 * of shops puts smaller order values first.
 */
package com.drarivex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shop implements Serializable, Comparable<Shop> {

	/** Sort key (smaller first), set by ShopProvider.query. */
	private int order;
	/** Found in the local database rather than by a server search. */
	private boolean fromLocal;

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isFromLocal() {
		return fromLocal;
	}

	public void setFromLocal(boolean fromLocal) {
		this.fromLocal = fromLocal;
	}

	@Override
	public int compareTo(Shop another) {
		// Compares instead of subtracting, so extreme keys such as Integer.MIN_VALUE against a
		// positive value cannot overflow. Equal keys return 0, which keeps them in input order
		// under a stable sort such as Collections.sort.
		return order < another.order ? -1 : (order == another.order ? 0 : 1);
	}

	private int mShopId;
	private String mShopName;
	private double mShopLon;
	private double mShopLat;
	/**
	 * Kept as the raw finance_category_list string; no splitting happens here.
	 */
	private String mFinanceCategoryList;
	private String mShopAddress;
	/**
	 * Exposed through getRate and setRate, and filled from the avg_rate key.
	 */
	private double rating;

	// 用户点评相关信息
	private double userRate;
	private Date userRateTime;
	private String userRateDesc;

	/**
	 * Not filled by fromat, like the userRate fields above; it stays null until setReviewList is
	 * called.
	 */
	private List<Review> reviewList;

	public double getUserRate() {
		return userRate;
	}

	public void setUserRate(double userRate) {
		this.userRate = userRate;
	}

	public Date getUserRateTime() {
		return userRateTime;
	}

	public void setUserRateTime(Date userRateTime) {
		this.userRateTime = userRateTime;
	}

	public String getUserRateDesc() {
		return userRateDesc;
	}

	public void setUserRateDesc(String userRateDesc) {
		this.userRateDesc = userRateDesc;
	}

	public List<Review> getReviewList() {
		return reviewList;
	}

	public void setReviewList(List<Review> reviewList) {
		this.reviewList = reviewList;
	}

	public int getShopId() {
		return mShopId;
	}

	public void setShopId(int shopId) {
		mShopId = shopId;
	}

	public String getShopName() {
		return mShopName;
	}

	public void setShopName(String shopName) {
		mShopName = shopName;
	}

	public double getShopLon() {
		return mShopLon;
	}

	public void setShopLon(double shopLon) {
		mShopLon = shopLon;
	}

	public double getShopLat() {
		return mShopLat;
	}

	public void setShopLat(double shopLat) {
		mShopLat = shopLat;
	}

	public String getFinanceCategoryList() {
		return mFinanceCategoryList;
	}

	public void setFinanceCategoryList(String financeCategoryList) {
		mFinanceCategoryList = financeCategoryList;
	}

	public String getShopAddress() {
		return mShopAddress;
	}

	public void setShopAddress(String shopAddress) {
		mShopAddress = shopAddress;
	}

	public double getRate() {
		return rating;
	}

	public void setRate(double rate) {
		this.rating = rate;
	}

	/**
	 * Fields whose keys are absent or null keep their defaults, so a record without shop_id gives
	 * id 0, which UserFinance.format treats as no shop.
	 */
	public static Shop fromat(JSONObject jsonObject) throws JSONException {
		Shop shop = new Shop();

		if (!jsonObject.isNull("finance_category_list")) {
			String finannceCategoryList = jsonObject
					.getString("finance_category_list");
			shop.setFinanceCategoryList(finannceCategoryList);
		}
		if (!jsonObject.isNull("shop_id")) {
			shop.setShopId(jsonObject.getInt("shop_id"));
		}
		if (!jsonObject.isNull("shop_lat")) {
			shop.setShopLat(jsonObject.getDouble("shop_lat"));
		}
		if (!jsonObject.isNull("shop_lon")) {
			shop.setShopLon(jsonObject.getDouble("shop_lon"));
		}
		if (!jsonObject.isNull("shop_name")) {
			shop.setShopName(jsonObject.getString("shop_name"));
		}
		if (!jsonObject.isNull("shop_address")) {
			shop.setShopAddress(jsonObject.getString("shop_address"));
		}
		if (!jsonObject.isNull("avg_rate")) {
			shop.setRate(jsonObject.getDouble("avg_rate"));
		}
		return shop;
	}

	public static List<Shop> formatShopList(JSONArray jsonArray) throws Exception {
		List<Shop> shopList = new ArrayList<Shop>();
		// An empty array yields an empty list, and any element that fails to parse aborts the
		// whole call.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject JosnObj = jsonArray.getJSONObject(i);
			shopList.add(Shop.fromat(JosnObj));
		}
		return shopList;
	}

}
