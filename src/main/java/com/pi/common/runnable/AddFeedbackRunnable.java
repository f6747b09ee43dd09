/*
 * Posts the user's feedback text on a worker thread. It sends message 0 before the request so the
 * caller can show progress, then 1 on success or the failure pair.
 */
package com.pi.common.runnable;

import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.LogUtil;
import com.pi.common.api.PostFormApi;

/**
 * 发送意见反馈。消息：0 开始，1 成功；失败时发 3 和 4（两个调用方各用其一）。
 */
public class AddFeedbackRunnable extends BaseRunnable {

	private String content;

	public AddFeedbackRunnable(String content) {
		this.content = content;
	}

	@Override
	public void run() {
		obtainMessage(0);
		try {
			new PostFormApi(true, GetcaiSettings.GET_CAI_URL.API_FEEDBACK, "feedback_note", content).handleHttpPost();
			obtainMessage(1);
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
			obtainMessage(3);
			obtainMessage(4);
		}
	}
}
