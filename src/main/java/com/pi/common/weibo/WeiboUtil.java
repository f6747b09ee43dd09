package com.pi.common.weibo;

import android.app.Activity;
import android.text.TextUtils;
import android.weibo.net.AccessToken;
import android.weibo.net.Weibo;
import android.weibo.net.WeiboDialogListener;

import com.pi.common.preference.AppSharedPreference;

/**
 * Weibo sign-in state of the app: the app's Weibo key, the stored token, and starting an authorisation.
 */
public class WeiboUtil {
	// The app's Weibo key and secret, from -Dweibo.app_key / -Dweibo.app_secret; placeholders otherwise.
	private static final String APP_KEY = System.getProperty("weibo.app_key", "YOUR_WEIBO_APP_KEY");
	static final String APP_SECRET = System.getProperty("weibo.app_secret", "YOUR_WEIBO_APP_SECRET");

	/**
	 * Weibo sign-in (and so sharing) is offered only when the app has a Weibo key.
	 */
	public static boolean checkSSO() {
		return !TextUtils.isEmpty(APP_KEY);
	}

	/**
	 * True when a stored token has not expired yet; it is then handed to the Weibo SDK, if the SDK lacks it.
	 */
	public static boolean checkWeiboAuthed() {
		AppSharedPreference pref = AppSharedPreference.getInstance();
		String token = pref.getWeiboToken();
		long expire = pref.getWeiboExpire();
		if (TextUtils.isEmpty(token) || expire <= System.currentTimeMillis())
			return false;
		Weibo weibo = Weibo.getInstance();
		if (weibo.getAccessToken() == null) {
			AccessToken accessToken = new AccessToken(token, APP_SECRET);
			accessToken.setExpiresTime(expire);
			weibo.setAccessToken(accessToken);
			Weibo.uid = Long.toString(pref.getWeiboUid());
		}
		return true;
	}

	/**
	 * True when this account has a Weibo uid.
	 */
	public static boolean isBindWeibo() {
		return AppSharedPreference.getInstance().getWeiboUid() > 0;
	}

	/**
	 * Sets the app's key on the Weibo SDK and starts authorisation; the outcome goes to listener. The activity
	 * must pass its onActivityResult to Weibo.authorizeCallBack.
	 */
	public static void initWeiboInfo(Activity activity, WeiboDialogListener listener) {
		Weibo weibo = Weibo.getInstance();
		weibo.setupConsumerConfig(APP_KEY, APP_SECRET);
		weibo.authorize(activity, listener);
	}
}
