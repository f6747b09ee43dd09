/*
 * Posts a share record with its note, info and share type as a logged-in form.
 */
package com.pi.common.api;

import com.pi.common.http.PiUrl;

/**
 * 分享记录，note 为 "微博uid/mid"
 */
public class ShareLogApi extends PostFormApi {

	public ShareLogApi(String note, String info, int shareType) {
		super(true, PiUrl.API_SHARE_LOG, "note", note, "info", info, "share_type", Integer.toString(shareType));
	}
}
