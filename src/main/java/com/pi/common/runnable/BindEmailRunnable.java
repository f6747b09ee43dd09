/*
 * Posts an email address to bind to the account and maps the HTTP status to a message: 200 gives
 * 1, 400 gives 3, and any other code or an exception gives 4.
 */
package com.pi.common.runnable;

import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.LogUtil;
import com.pi.common.api.PostFormApi;

import org.apache.http.HttpStatus;

/**
 * 绑定邮箱。消息：0 开始，1 成功，3 邮箱已被使用，4 网络错误。
 */
public class BindEmailRunnable extends BaseRunnable {

	private String email;

	public BindEmailRunnable(String email) {
		this.email = email;
	}

	@Override
	public void run() {
		obtainMessage(0);
		try {
			int code = new PostFormApi(true, GetcaiSettings.GET_CAI_URL.API_ACCOUNTS_EMAIL, "email", email).post();
			obtainMessage(code == HttpStatus.SC_OK ? 1 : code == HttpStatus.SC_BAD_REQUEST ? 3 : 4);
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
			obtainMessage(4);
		}
	}
}
