/*
 * Exchanges a Weibo uid and token for the account's login password in a logged-in form post;
 * getWPassword then reads it from the response body.
 */
package com.pi.common.api;

import com.pi.common.http.PiUrl;

import org.json.JSONObject;

/**
 * 取微博账户的登录密码
 */
public class GetWPasswordApi extends PostFormApi {

	public GetWPasswordApi(long weiboUid, String token) {
		super(true, PiUrl.WEIBO_PASSWORD, "weibo_uid", Long.toString(weiboUid), "weibo_token", token);
	}

	public String getWPassword() throws Exception {
		return new JSONObject(getBody()).getString("weibo_password");
	}
}
