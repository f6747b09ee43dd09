/*
 * Posts a new tag name as a logged-in form call.
 */
package com.pi.common.api;

import com.pi.common.http.PiUrl;

/**
 * 添加标签
 */
public class AddTagApi extends PostFormApi {

	public AddTagApi(String tag) {
		super(true, PiUrl.API_TAG, "tag_name", tag);
	}
}
