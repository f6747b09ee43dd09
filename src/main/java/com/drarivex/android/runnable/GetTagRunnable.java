/*
 * Fetches tags from the server, passing maxTagId to the API, and sends the list with code 1 after
 * a code-0 start. Failures send code 3 and are logged.
 */
package com.drarivex.android.runnable;

import com.pi.common.api.GetTagApi;
import com.pi.common.model.Tag;
import com.pi.common.runnable.BaseRunnable;
import com.drarivex.android.util.LogUtil;

import java.util.List;

public class GetTagRunnable extends BaseRunnable {
	private int maxTagId;

	public GetTagRunnable(int maxTagId) {
		this.maxTagId=maxTagId;
	}

	@Override
	public void run() {
		obtainMessage(0);
		try {
			GetTagApi getTagApi = new GetTagApi(maxTagId);
			getTagApi.handleHttpGet();
			List<Tag> tagList = getTagApi.getResult();
			obtainMessage(1, tagList);
		} catch (Exception e) {
			obtainMessage(3);
			LogUtil.recordException(this.toString(), e);
		}
	}
}
