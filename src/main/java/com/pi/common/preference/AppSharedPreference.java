package com.pi.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivex.android.model.User;
import com.pi.common.PiApplication;
import com.pi.common.http.PiUrl;
import com.pi.common.util.NativeUtil;

/**
 * The app's settings and the signed-in account, in the "pi_app" preferences file (it replaces the
 * V1 file that AppSharedPreferenceV1 migrates from). The user id, the password and the Weibo
 * password are stored encrypted with NativeUtil: setPassword/getPassword and
 * setWeiboPassword/getWeiboPassword take and give the encrypted text, setUserId takes the id
 * encrypted (as V1 and the SSO service hand it over) or as plain digits, and getUserId gives it
 * back plain. The local (app lock) password is given and taken plain.
 */
public class AppSharedPreference {

	private static final String FILE_NAME = "pi_app";

	private static final String USER_ID = "user_id_w";
	private static final String PASSWORD = "password_w";
	private static final String WEIBO_PASSWORD = "weibo_password_w";
	private static final String WEIBO_LOGIN = "weibo_login";
	private static final String UPLOAD_KEY = "upload_key";
	private static final String USER_NAME = "username";
	private static final String AVATAR = "avatar";
	private static final String GENDER = "gender";
	private static final String EMAIL = "email";
	private static final String WEIBO_UID = "weibo_uid";
	private static final String WEIBO_TOKEN = "weibo_token";
	private static final String WEIBO_EXPIRE = "weibo_expire";
	private static final String FOLLOW_HASH = "follow_hash";
	private static final String UC_HASH = "uc_hash";
	private static final String FOLLOW_FEED_TIMESTAMP = "follow_feed_timestamp";
	private static final String REMEMBER_SHARE_SETTING = "remember_share_setting";
	private static final String LOCAL_PASSWORD = "local_password_w";
	private static final String VERSION_CODE = "version_code";
	private static final String AUTO_PUBLIC_FINANCE_WITH_PHOTO = "auto_public_finance_with_photo";
	private static final String CHANNEL_TYPE = "channel_type";
	private static final String PUSH_NOTIFICATION = "push_notification";

	private static AppSharedPreference mInstance;

	private final SharedPreferences mPreferences;

	private AppSharedPreference(Context context) {
		mPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_MULTI_PROCESS);
	}

	/** Needs PiApplication.mContext. */
	public static synchronized AppSharedPreference getInstance() {
		if (mInstance == null) {
			mInstance = new AppSharedPreference(PiApplication.mContext);
		}
		return mInstance;
	}

	private String getString(String key) {
		return mPreferences.getString(key, null);
	}

	private void putString(String key, String value) {
		mPreferences.edit().putString(key, value).commit();
	}

	private static String decryptOrNull(String value) {
		if (value == null || value.length() == 0) {
			return null;
		}
		try {
			return NativeUtil.decrypt(value);
		} catch (Exception e) {
			return null;
		}
	}

	// ---- account ----

	/** The id in plain digits, or null when none is stored. */
	public String getUserId() {
		String id = decryptOrNull(getString(USER_ID));
		return id == null || id.length() == 0 ? null : id;
	}

	/** Takes the id encrypted, or as plain digits (then it is encrypted here); null removes it. */
	public void setUserId(String userId) {
		if (userId == null || userId.length() == 0) {
			mPreferences.edit().remove(USER_ID).commit();
			return;
		}
		putString(USER_ID, userId.matches("\\d+") ? NativeUtil.encrypt(userId) : userId);
	}

	/** The stored id as a number, or 0 when there is none or it cannot be read. */
	public int validUserId() {
		String id = getUserId();
		if (id == null) {
			return 0;
		}
		try {
			return Integer.parseInt(id.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isMyself(long userId) {
		return userId > 0 && userId == validUserId();
	}

	/** The password, encrypted (NativeUtil.decrypt gives it plain), or null. */
	public String getPassword() {
		return getString(PASSWORD);
	}

	/** Takes the password encrypted. */
	public void setPassword(String password) {
		putString(PASSWORD, password);
	}

	/** The Weibo account's password, encrypted, or null. */
	public String getWeiboPassword() {
		return getString(WEIBO_PASSWORD);
	}

	/** Takes the Weibo account's password encrypted. */
	public void setWeiboPassword(String weiboPassword) {
		putString(WEIBO_PASSWORD, weiboPassword);
	}

	/** True when the account signs in with Weibo rather than a password. */
	public boolean getWeiboLogin() {
		return mPreferences.getBoolean(WEIBO_LOGIN, false);
	}

	public void setWeiboLogin(boolean weiboLogin) {
		mPreferences.edit().putBoolean(WEIBO_LOGIN, weiboLogin).commit();
	}

	public String getUploadKey() {
		return getString(UPLOAD_KEY);
	}

	public void setUploadKey(String uploadKey) {
		putString(UPLOAD_KEY, uploadKey);
	}

	public String getUserName() {
		return getString(USER_NAME);
	}

	public void setUserName(String userName) {
		putString(USER_NAME, userName);
	}

	public String getUserAvatar() {
		return getString(AVATAR);
	}

	public void setUserAvatar(String avatar) {
		putString(AVATAR, avatar);
	}

	public int getUserGender() {
		return mPreferences.getInt(GENDER, 0);
	}

	public void setUserGender(int gender) {
		mPreferences.edit().putInt(GENDER, gender).commit();
	}

	public String getUserEmail() {
		return getString(EMAIL);
	}

	public void setUserEmail(String email) {
		putString(EMAIL, email);
	}

	/**
	 * The signed-in user as stored here (a new object each call; the password is left out).
	 */
	public User getMyUser() {
		User user = new User();
		user.setUserId(validUserId());
		user.setUserName(getUserName());
		user.setEmail(getUserEmail());
		user.setAvatarUrl(getUserAvatar());
		user.setGender(getUserGender());
		user.setWeiboUid(getWeiboUid());
		return user;
	}

	/** 25 for each of: user name, email, avatar and gender that is set. */
	public int getMyUserProfileCompletion() {
		int completion = 0;
		if (getUserName() != null && getUserName().length() > 0)
			completion += 25;
		if (getUserEmail() != null && getUserEmail().length() > 0)
			completion += 25;
		if (getUserAvatar() != null && getUserAvatar().length() > 0)
			completion += 25;
		if (getUserGender() > 0)
			completion += 25;
		return completion;
	}

	/** The app-lock password in plain text, or null when none is set. */
	public String getLocalPassword() {
		return decryptOrNull(getString(LOCAL_PASSWORD));
	}

	public void setLocalPassword(String localPassword) {
		if (localPassword == null || localPassword.length() == 0) {
			removeLocalPassword();
		} else {
			putString(LOCAL_PASSWORD, NativeUtil.encrypt(localPassword));
		}
	}

	public void removeLocalPassword() {
		mPreferences.edit().remove(LOCAL_PASSWORD).commit();
	}

	// ---- Weibo ----

	/** 0 when no Weibo account is bound. */
	public long getWeiboUid() {
		return mPreferences.getLong(WEIBO_UID, 0);
	}

	public void setWeiboUid(long weiboUid) {
		mPreferences.edit().putLong(WEIBO_UID, weiboUid).commit();
	}

	public String getWeiboToken() {
		return getString(WEIBO_TOKEN);
	}

	public void setWeiboToken(String token) {
		putString(WEIBO_TOKEN, token);
	}

	/** When the token expires, in epoch ms. */
	public long getWeiboExpire() {
		return mPreferences.getLong(WEIBO_EXPIRE, 0);
	}

	public void setWeiboExpire(long expire) {
		mPreferences.edit().putLong(WEIBO_EXPIRE, expire).commit();
	}

	// ---- sync state ----

	/** The hash of the follow list last fetched, or null. */
	public String getFollowHash() {
		return getString(FOLLOW_HASH);
	}

	public void setFollowHash(String hash) {
		putString(FOLLOW_HASH, hash);
	}

	public void removeFollowHash() {
		mPreferences.edit().remove(FOLLOW_HASH).commit();
	}

	public long getUCHash() {
		return mPreferences.getLong(UC_HASH, 0);
	}

	public void setUCHash(long hash) {
		mPreferences.edit().putLong(UC_HASH, hash).commit();
	}

	public long getFollowFeedTimestamp() {
		return mPreferences.getLong(FOLLOW_FEED_TIMESTAMP, 0);
	}

	public void setFollowFeedTimestamp(long timestamp) {
		mPreferences.edit().putLong(FOLLOW_FEED_TIMESTAMP, timestamp).commit();
	}

	// ---- settings ----

	public boolean getRememberShareSetting() {
		return mPreferences.getBoolean(REMEMBER_SHARE_SETTING, false);
	}

	public void setRememberShareSetting(boolean remember) {
		mPreferences.edit().putBoolean(REMEMBER_SHARE_SETTING, remember).commit();
	}

	/** The app version that last ran (0 on a first start). */
	public int getVersionCode() {
		return mPreferences.getInt(VERSION_CODE, 0);
	}

	public void setVersionCode(int versionCode) {
		mPreferences.edit().putInt(VERSION_CODE, versionCode).commit();
	}

	/** Whether a new record with a photo is made public by default (on unless turned off). */
	public boolean getAutoPublicFinanceWithPhoto() {
		return mPreferences.getBoolean(AUTO_PUBLIC_FINANCE_WITH_PHOTO, true);
	}

	public void setAutoPublicFinanceWithPhoto(boolean autoPublic) {
		mPreferences.edit().putBoolean(AUTO_PUBLIC_FINANCE_WITH_PHOTO, autoPublic).commit();
	}

	/** The channel last chosen; ALL when none or unknown. */
	public PiUrl.ChannelType getChannelType() {
		String name = getString(CHANNEL_TYPE);
		if (name != null) {
			try {
				return PiUrl.ChannelType.valueOf(name);
			} catch (IllegalArgumentException e) {
				// an old or unknown name
			}
		}
		return PiUrl.ChannelType.ALL;
	}

	public void setChannelType(PiUrl.ChannelType channelType) {
		putString(CHANNEL_TYPE, channelType == null ? null : channelType.name());
	}

	/** Whether new events are notified (on unless turned off). */
	public boolean getPushNotifcation() {
		return mPreferences.getBoolean(PUSH_NOTIFICATION, true);
	}

	public void setPushNotification(boolean push) {
		mPreferences.edit().putBoolean(PUSH_NOTIFICATION, push).commit();
	}

	/** Forgets everything, the account included (signing out). */
	public void clear() {
		mPreferences.edit().clear().commit();
	}
}
