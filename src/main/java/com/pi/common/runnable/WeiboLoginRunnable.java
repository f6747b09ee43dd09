/*
 * Logs in or binds an account through Weibo. run posts the Weibo uid, the token and whether to use
 * Weibo profile data. On HTTP 200 it stores the returned user id, the Weibo credentials, the
 * encrypted Weibo password and any profile fields in AppSharedPreference, then flags the login.
 * The response's is_login value is passed on as a string so the caller can pick its next screen.
 */
package com.pi.common.runnable;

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
 * 微博登录。消息：0 开始；1 成功，obj 为 "true"（已有账户）或 "false"（新绑定）；3 失败。
 */
public class WeiboLoginRunnable extends BaseRunnable {

	private long weiboUid;
	private String token;
	private boolean useWeiboUserInfo;

	public WeiboLoginRunnable(Long weiboUid, String token, boolean useWeiboUserInfo) {
		this.weiboUid = weiboUid;
		this.token = token;
		this.useWeiboUserInfo = useWeiboUserInfo;
	}

	@Override
	public void run() {
		obtainMessage(0);
		try {
			// a logged-in session keeps its cookies so the Weibo uid binds to that account
			if (!GetcaiApplication.isLoginSuccess()) {
				LoginApi.getToken();
			}
			PostFormApi api = new PostFormApi(false, PiUrl.WEIBO_LOGIN, "weibo_uid", Long.toString(weiboUid),
					"weibo_token", token, "use_weibo_info", useWeiboUserInfo ? "1" : "0");
			// Any status other than 200, a missing user_id or weibo_password, or any other
			// exception ends in message 3.
			if (api.post() == HttpStatus.SC_OK) {
				JSONObject obj = new JSONObject(api.getBody());
				AppSharedPreference pref = AppSharedPreference.getInstance();
				pref.setUserId(Long.toString(obj.getLong("user_id")));
				pref.setWeiboUid(weiboUid);
				pref.setWeiboToken(token);
				pref.setWeiboLogin(true);
				pref.setWeiboPassword(NativeUtil.encrypt(obj.getString("weibo_password")));
				if (!obj.isNull("username"))
					pref.setUserName(obj.getString("username"));
				if (!obj.isNull("gender"))
					pref.setUserGender(obj.getInt("gender"));
				if (!obj.isNull("avatar"))
					pref.setUserAvatar(obj.getString("avatar"));
				if (!obj.isNull("email"))
					pref.setUserEmail(obj.getString("email"));
				GetcaiApplication.setLoginSuccess(true);
				// a new account is offered users to follow before the next screen is chosen
				if (!obj.optBoolean("is_login", false))
					new GetRandomUserRunnable().run();
				obtainMessage(1, String.valueOf(obj.optBoolean("is_login", false)));
				return;
			}
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
		}
		obtainMessage(3);
	}
}
