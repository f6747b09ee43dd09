/*
 * Logs in with a numeric user id and either a password or a Weibo password. login fetches a token,
 * posts the login form, and then checks the session with a JSON GET to GET_CAI_URI. run turns the
 * outcome into the application's login flag, wakes every thread waiting on GetcaiApplication.lock
 * and sends the result code.
 */
package com.pi.common.runnable;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.HttpUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.LoginApi;
import com.pi.common.api.PostFormApi;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 登录：取 csrftoken，提交登录表单（密码或微博密码），再确认会话。
 * 消息：1 成功，3 账号或密码错误，4 网络错误。
 */
public class LoginRunnable extends BaseRunnable {

	private long userId;
	private String password;
	private String weiboPassword;

	public LoginRunnable(long userId, String password, String weiboPassword) {
		this.userId = userId;
		this.password = password;
		this.weiboPassword = weiboPassword;
	}

	@Override
	public void run() {
		// Defaults to the network-error code, so an exception in login reports 4.
		int what = 4;
		try {
			what = login();
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
		}
		// Set before notifyAll, so a thread woken from the lock finds the flag already updated.
		GetcaiApplication.setLoginSuccess(what == 1);
		synchronized (GetcaiApplication.lock) {
			GetcaiApplication.lock.notifyAll();
		}
		obtainMessage(what);
	}

	private int login() throws Exception {
		LoginApi.getToken();
		if (GetcaiApplication.persistentCookieStore == null) {
			return 4;
		}
		PostFormApi loginApi = new PostFormApi(false, GetcaiSettings.GET_CAI_URL.LOGIN_URL,
				"this_is_the_login_form", "1", "username", Long.toString(userId));
		// A non-null Weibo password takes precedence, and the plain password is then not sent.
		if (weiboPassword != null) {
			loginApi.add("weibo_password", weiboPassword);
		} else {
			loginApi.add("password", password);
		}
		int code = loginApi.post();
		// 401, 400 and 404 count as bad credentials (3); any other non-200 code counts as a
		// network problem (4).
		if (code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_BAD_REQUEST || code == HttpStatus.SC_NOT_FOUND) {
			return 3;
		}
		if (code != HttpStatus.SC_OK) {
			return 4;
		}
		// the session cookie is checked with an authenticated request
		DefaultHttpClient httpClient = HttpUtil.getThreadSafeHttpClient();
		// Shares GetcaiApplication's persistent cookie store, so the GET sends the cookies held
		// there.
		httpClient.setCookieStore(GetcaiApplication.persistentCookieStore);
		try {
			HttpGet get = new HttpGet(GetcaiSettings.GET_CAI_URL.GET_CAI_URI);
			get.setHeader("Accept", "application/json");
			HttpResponse response = httpClient.execute(get);
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN ? 3 : 4;
			}
			// The session counts only when the JSON has that key set to true, and a missing key
			// gives 3. A body that is not JSON throws and reaches run as 4.
			return new JSONObject(body).optBoolean("example get view", false) ? 1 : 3;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
