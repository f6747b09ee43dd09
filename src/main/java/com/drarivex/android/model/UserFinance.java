/*
 * Pairs a User with a Finance, both parsed from the same flat JSON record, and getListFromJson
 * does this for each array element in order.
 */
package com.drarivex.android.model;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友和finance模型类
 */
public class UserFinance implements Serializable {

	private static final long serialVersionUID = 1L;

	private User user;
	private Finance finance;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Finance getFinance() {
		return finance;
	}

	public void setFinance(Finance finance) {
		this.finance = finance;
	}

	public static List<UserFinance> getListFromJson(JSONArray jsonArray)
			throws Exception {
		List<UserFinance> friendList = new ArrayList<UserFinance>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			UserFinance userFinance = UserFinance.format(jsonObject);
			friendList.add(userFinance);
		}

		return friendList;
	}

	public static UserFinance format(JSONObject jsonObject)
			throws JSONException, ParseException {
		UserFinance userFinance = new UserFinance();
		User user = new User();
		Finance finance = new Finance();
		finance = Finance.format(jsonObject);
		user = User.Format(jsonObject);
		// All three parsers read the same object. A shop id of 0, including an absent shop_id, is
		// treated as no shop, and the finance's shop is then set to null.
		Shop shop = Shop.fromat(jsonObject);
		if (shop != null && shop.getShopId() != 0) {
			finance.setShop(shop);
		} else {
			finance.setShop(null);
		}
		userFinance.setUser(user);
		// 没有finance时只保留user
		if (finance.getFinanceId() != 0) {
			userFinance.setFinance(finance);
		}

		return userFinance;
	}

}
