/*
 * Creates an anonymous account and logs the app in with it. run fetches a token first and posts to
 * the auto-register url. On HTTP 200 it stores the returned user id, the encrypted password and
 * any user name in AppSharedPreference, then flags the login as successful.
 */
package com.pi.common.runnable;

import android.content.Context;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.LoginApi;
import com.pi.common.api.PostFormApi;
import com.pi.common.http.PiUrl;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.util.NativeUtil;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * 自动注册匿名账户，保存账号和密码，注册后即为登录状态。
 * 消息：0 开始，1 成功，3 失败。
 */
public class AutoRegisterRunnable extends BaseRunnable {

	private Context context;

	public AutoRegisterRunnable(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		obtainMessage(0);
		try {
			LoginApi.getToken();
			PostFormApi api = new PostFormApi(false, PiUrl.AUTO_REGISTER);
			api.setContext(context);
			// With no cookie store, post() is never called. That case and any status other than
			// 200 fall through to message 3.
			if (GetcaiApplication.persistentCookieStore != null && api.post() == HttpStatus.SC_OK) {
				JSONObject obj = new JSONObject(api.getBody());
				AppSharedPreference pref = AppSharedPreference.getInstance();
				pref.setUserId(Long.toString(obj.getLong("user_id")));
				pref.setPassword(NativeUtil.encrypt(obj.getString("password")));
				pref.setWeiboLogin(false);
				if (!obj.isNull("username")) {
					pref.setUserName(obj.getString("username"));
				}
				GetcaiApplication.setLoginSuccess(true);
				obtainMessage(1);
				return;
			}
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
		}
		obtainMessage(3);
	}
}
