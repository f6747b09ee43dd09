/*
 * Posts a password change with the new, old and Weibo passwords all in the form, and adds rsa=1
 * when asked. On HTTP 200 it stores the new password in AppSharedPreference, passed through
 * NativeUtil.encrypt. A 400 is read as a wrong old password, and any other code or an exception as
 * a network error.
 */
package com.pi.common.runnable;

import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.LogUtil;
import com.pi.common.api.PostFormApi;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.util.NativeUtil;

import org.apache.http.HttpStatus;

/**
 * 修改密码：普通账户给旧密码，微博账户给微博密码（rsa 为真时是加密的微博 uid）。
 * 消息：0 开始，1 成功，4 网络错误，5 旧密码错误。
 */
public class EditPasswordRunnable extends BaseRunnable {

	private String newPassword;
	private String oldPassword;
	private String weiboPassword;
	private boolean rsa;

	public EditPasswordRunnable(String newPassword, String oldPassword, String weiboPassword) {
		// The three-argument form sends no rsa field.
		this(newPassword, oldPassword, weiboPassword, false);
	}

	public EditPasswordRunnable(String newPassword, String oldPassword, String weiboPassword, boolean rsa) {
		this.newPassword = newPassword;
		this.oldPassword = oldPassword;
		this.weiboPassword = weiboPassword;
		this.rsa = rsa;
	}

	@Override
	public void run() {
		obtainMessage(0);
		try {
			PostFormApi api = new PostFormApi(true, GetcaiSettings.GET_CAI_URL.API_ACCOUNTS_PASSWORD,
					"new_password", newPassword, "old_password", oldPassword, "weibo_password", weiboPassword);
			if (rsa) {
				api.add("rsa", "1");
			}
			int code = api.post();
			if (code == HttpStatus.SC_OK) {
				// Saved only after the server accepts the change, so a failed request leaves the
				// stored password untouched.
				AppSharedPreference.getInstance().setPassword(NativeUtil.encrypt(newPassword));
				obtainMessage(1);
			} else {
				obtainMessage(code == HttpStatus.SC_BAD_REQUEST ? 5 : 4);
			}
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
			obtainMessage(4);
		}
	}
}
