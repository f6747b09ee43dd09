/*
 * Adds a tag through AddTagApi. It sends message 0 first, then 1 carrying the tag on success, or
 * logs the exception and sends 3 on failure.
 */
package com.drarivex.android.runnable;

import com.pi.common.api.AddTagApi;
import com.pi.common.runnable.BaseRunnable;
import com.drarivex.android.util.LogUtil;

public class AddTagRunnable extends BaseRunnable {
	private String tag;

	public AddTagRunnable(String tag) {
		this.tag = tag;
	}

	@Override
	public void run() {
		obtainMessage(0);
		try {
			AddTagApi addTagApi = new AddTagApi(tag);
			addTagApi.handleHttpPost();
			obtainMessage(1, tag);
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
			obtainMessage(3);
		}
	}
}
