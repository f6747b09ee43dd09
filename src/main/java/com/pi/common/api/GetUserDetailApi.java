/*
 * Fetches one user's profile from API_USER plus the id and a slash, e.g. id 42 gives API_USER +
 * "42/", and parses it with PiUser.format.
 */
package com.pi.common.api;

import com.drarivex.android.http.HttpGetResponse;
import com.pi.common.http.PiUrl;
import com.pi.common.model.PiUser;

import org.json.JSONObject;

/**
 * 用户详情（含与我的关系）
 */
public class GetUserDetailApi extends HttpGetResponse<PiUser> {

	public GetUserDetailApi(long userId) {
		setUrl(PiUrl.API_USER + userId + "/");
	}

	@Override
	public void setResult(String data) throws Exception {
		result = PiUser.format(new JSONObject(data));
	}
}
