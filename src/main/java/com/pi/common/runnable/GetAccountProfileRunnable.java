/*
 * Refreshes the account profile cached in AppSharedPreference. The last saved hash is added to the
 * profile url, so the server can answer with nothing when the profile is unchanged. A body with a
 * dict updates name, email, avatar and gender field by field, and a returned hash is saved for the
 * next call. Message 1 is sent whether or not anything changed.
 */
package com.pi.common.runnable;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.preference.AppSharedPreference;

import org.json.JSONObject;

/**
 * 取自己的资料存入 AppSharedPreference（hash 未变时服务器返回空内容）。消息：0 开始，1 完成，3 失败。
 */
public class GetAccountProfileRunnable extends BaseRunnable {

	@Override
	public void run() {
		obtainMessage(0);
		try {
			String hash = GetcaiApplication.spUtil.getAccountHash();
			final String url = GetcaiSettings.GET_CAI_URL.API_ACCOUNTS_PROFILE
					+ (StringUtil.isEmpty(hash) ? "" : GetcaiSettings.GET_CAI_URL.HASH_REF + hash);
			HttpGetResponse<String> api = new HttpGetResponse<String>() {
				{
					setUrl(url);
				}

				@Override
				public void setResult(String data) throws Exception {
					result = data;
				}
			};
			api.handleHttpGet();
			String content = api.getResult();
			// Empty content leaves every stored value as it was and still reports 1.
			if (!StringUtil.isEmpty(content)) {
				JSONObject obj = new JSONObject(content);
				if (!obj.isNull("dict")) {
					// dict may come as an object or as a JSON string
					JSONObject dict = new JSONObject(obj.getString("dict"));
					AppSharedPreference pref = AppSharedPreference.getInstance();
					if (!dict.isNull("username"))
						pref.setUserName(dict.getString("username"));
					if (!dict.isNull("email"))
						pref.setUserEmail(dict.getString("email"));
					if (!dict.isNull("avatar"))
						pref.setUserAvatar(dict.getString("avatar"));
					if (!dict.isNull("gender"))
						pref.setUserGender(dict.getInt("gender"));
				}
				if (!obj.isNull("hash")) {
					GetcaiApplication.spUtil.setAccountHash(obj.getString("hash"));
				}
			}
			obtainMessage(1);
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
			obtainMessage(3);
		}
	}
}
