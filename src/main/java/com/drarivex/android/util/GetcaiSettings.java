/*
 * Holds the app's server endpoints as static strings built on one base address. GET_CAI_URL
 * computes GET_CAI_URI from a system property through baseUri when the class is initialised, and
 * each endpoint prefixes that base. A few members are bare fragments that form an address only
 * when appended to another.
 */
package com.drarivex.android.util;

import com.drarivex.android.PiSetting;

/**
 * 全局设置：服务器地址与接口路径
 */
public class GetcaiSettings {

	/**
	 * Same value as PiSetting.MAX_FINANCE_AMT, read when this class is initialised.
	 */
	public final static Double MAX_FINANCE_AMT = PiSetting.MAX_FINANCE_AMT;

	/**
	 * baseUri is a method call, so these are not compile-time constants: they are computed once
	 * when GET_CAI_URL is first used, and the system property must be set before then. GET_CAI_URI
	 * is declared first, so it is set before the endpoints read it.
	 */
	public static class GET_CAI_URL {
		/** 服务器根地址，取系统属性 getcai.server，以 / 结尾 */
		public final static String GET_CAI_URI = baseUri();

		/**
		 * Each path starts without a slash and ends with one, so joining it to the base gives a
		 * single slash between parts.
		 */
		public final static String LOGIN_URL = GET_CAI_URI + "accounts/login/";
		public final static String REGISTER_URL = GET_CAI_URI + "accounts/register/";
		public final static String GET_USERID_URL = GET_CAI_URI + "accounts/userid/";
		public final static String API_ACCOUNTS_PROFILE = GET_CAI_URI + "api/accounts/profile/";
		public final static String API_ACCOUNTS_EMAIL = GET_CAI_URI + "api/accounts/email/";
		public final static String API_ACCOUNTS_PASSWORD = GET_CAI_URI + "api/accounts/password/";
		/**
		 * Query-string starts with no base; they form an address only when appended to one.
		 */
		public final static String HASH_REF = "?hash=";
		public final static String GET_REF_NAME = "?name=";

		public final static String API_FINANCE = GET_CAI_URI + "api/finance/";
		public final static String API_FINANCE_DETAIL_API = GET_CAI_URI + "api/finance/detail/";
		public final static String API_FINANCE_STAT = GET_CAI_URI + "api/finance/stat/";
		public final static String API_FINANCE_COMMENT = GET_CAI_URI + "api/finance/comment/";
		public final static String API_FINANCE_EMOTION = GET_CAI_URI + "api/finance/emotion/";

		public final static String API_IMAGE = GET_CAI_URI + "api/image/";
		public final static String GET_FINANCE_IMAGE = GET_CAI_URI + "image/finance/";
		/**
		 * A bare path segment with no base, unlike the image addresses around it.
		 */
		public final static String GET_PRE_FINANCE_IMAGE = "pre/";
		public final static String GET_AVATAR_URL = GET_CAI_URI + "image/avatar/";
		public final static String AVATAR_UPLOAD = GET_CAI_URI + "api/avatar/upload/";

		public final static String API_FEED_LIST = GET_CAI_URI + "api/feed/list/";
		public final static String API_FEED_CNT = GET_CAI_URI + "api/feed/cnt/";

		public final static String API_FRIEND_BASE = GET_CAI_URI + "api/friend/base/";
		public final static String GET_FRIEND_LIST = GET_CAI_URI + "api/friend/list/";
		public final static String API_FRIEND_DETAIL = GET_CAI_URI + "api/friend/detail/";
		public final static String API_FRIEND_FINANCE = GET_CAI_URI + "api/friend/finance/";
		public final static String API_FRIEND_FINANCE_CNT = GET_CAI_URI + "api/friend/finance_cnt/";
		public final static String API_FRIEND_CNT_LIST = GET_CAI_URI + "api/friend/cnt_list/";
		public final static String API_REIEND_NEWS = GET_CAI_URI + "api/friend/news/";
		public final static String API_FRIEND_FEED = GET_CAI_URI + "api/friend/feed/";
		public final static String API__FRIEND_FEED_CNT = GET_CAI_URI + "api/friend/feed_cnt/";
		public final static String API_ADD_FRIEND = GET_CAI_URI + "api/friend/add/";
		public final static String API_FRIEND_AGREE = GET_CAI_URI + "api/friend/agree/";
		public final static String API_REMOVE_FRIEND = GET_CAI_URI + "api/friend/remove/";
		public final static String APT_FRIEND_SEARCH = GET_CAI_URI + "api/friend/search/";

		public final static String API_SHOP_DETAIL = GET_CAI_URI + "api/shop/detail/";
		public final static String API_SHOP_LIST = GET_CAI_URI + "api/shop/list/";
		public final static String API_SHOP_SUGGEST = GET_CAI_URI + "api/shop/suggest/";
		public final static String API_SHOP_SELECT = GET_CAI_URI + "api/shop/select/";
		public final static String APT_SHOP_RSHOP = GET_CAI_URI + "api/shop/eshop/";
		public final static String API_SHOP_REVIEW = GET_CAI_URI + "api/shop/review/";

		public final static String API_TODO = GET_CAI_URI + "api/todo/";
		public final static String API_TODO_URL = GET_CAI_URI + "api/todo/item/";
		public final static String API_TODO_LIST = GET_CAI_URI + "api/todo/list/";

		public final static String API_FEEDBACK = GET_CAI_URI + "api/feedback/";

		private static String baseUri() {
			// Without the property a built-in default is used.
			String uri = System.getProperty("getcai.server", "http://localhost:8000/");
			// A base without a trailing slash gets one, so a value ending in "/api" becomes
			// "/api/" and "accounts/login/" lands after it instead of being glued to "api".
			return uri.endsWith("/") ? uri : uri + "/";
		}
	}
}
