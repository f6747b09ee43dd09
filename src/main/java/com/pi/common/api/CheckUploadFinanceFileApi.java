/*
 * Asks the server which of the given image names it does not have yet and returns those names as a
 * list of strings.
 */
package com.pi.common.api;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 查询服务器上还没有的图片，names 以逗号分隔
 */
public class CheckUploadFinanceFileApi extends HttpGetResponse<List<String>> {

	public CheckUploadFinanceFileApi(String names) {
		setUrl(GetcaiSettings.GET_CAI_URL.API_IMAGE + GetcaiSettings.GET_CAI_URL.GET_REF_NAME + names);
	}

	@Override
	public void setResult(String data) throws Exception {
		// The list starts empty, so an empty body or an empty not_exists gives an empty list
		// rather than null; e.g. "a.jpg,b.jpg" gives two entries.
		result = new ArrayList<String>();
		if (!StringUtil.isEmpty(data)) {
			String notExists = new JSONObject(data).getString("not_exists");
			if (!StringUtil.isEmpty(notExists)) {
				result.addAll(Arrays.asList(notExists.split(",")));
			}
		}
	}
}
