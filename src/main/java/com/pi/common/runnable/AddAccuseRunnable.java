/*
 * Reports one picture on a worker thread by posting the record's id as finance_id, then tells the
 * handler from BaseRunnable how it went.
 */
package com.pi.common.runnable;

import com.drarivex.android.util.LogUtil;
import com.pi.common.api.PostFormApi;
import com.pi.common.http.PiUrl;
import com.pi.common.model.PiCommonInfo;

/**
 * 举报图片。消息：1 成功，3 失败。
 */
public class AddAccuseRunnable extends BaseRunnable {

	private PiCommonInfo pic;

	public AddAccuseRunnable(PiCommonInfo pic) {
		this.pic = pic;
	}

	@Override
	public void run() {
		try {
			new PostFormApi(true, PiUrl.API_ACCUSE, "finance_id", Integer.toString(pic.getId())).handleHttpPost();
			// Sent only when handleHttpPost returns without throwing; any exception ends in
			// message 3 instead.
			obtainMessage(1);
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
			obtainMessage(3);
		}
	}
}
