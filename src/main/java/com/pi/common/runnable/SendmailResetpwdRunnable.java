/*
 * Posts the email to the reset-password url and maps the HTTP status: 200 gives 1, 404 gives 3,
 * and any other code or an exception gives 4.
 */
package com.pi.common.runnable;

import com.drarivex.android.util.LogUtil;
import com.pi.common.api.PostFormApi;
import com.pi.common.http.PiUrl;

import org.apache.http.HttpStatus;

/**
 * 发送重置密码邮件。消息：0 开始，1 已发送，3 邮箱未注册，4 网络错误。
 */
public class SendmailResetpwdRunnable extends BaseRunnable {

	private String email;

	public SendmailResetpwdRunnable(String email) {
		this.email = email;
	}

	@Override
	public void run() {
		obtainMessage(0);
		try {
			int code = new PostFormApi(false, PiUrl.RESET_PASSWORD, "email", email).post();
			obtainMessage(code == HttpStatus.SC_OK ? 1 : code == HttpStatus.SC_NOT_FOUND ? 3 : 4);
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
			obtainMessage(4);
		}
	}
}
