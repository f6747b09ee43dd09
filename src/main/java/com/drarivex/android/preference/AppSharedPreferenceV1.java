/*
 * Reads the first-version login and account settings from a preference file named after the
 * app_name string resource. For the user id and the password, it falls back to older plain keys
 * and passes their values through NativeUtil.encrypt so that callers get the same form as the
 * newer key. upgradeFromV1ToV2 copies every value into the AppSharedPreference singleton and then
 * wipes this file.
 */
package com.drarivex.android.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.util.NativeUtil;
import com.drarivex.android.util.StringUtil;

public class AppSharedPreferenceV1 {

	private static final String	LOGIN_USER_NAME_W		= "login_user_name_w";
	private static final String	LOGIN_PASSWORD_W		= "psswordw";
	private static final String	WPASSWORD				= "wpassword";
	private static final String	WEIBO_LOGIN				= "weibo_login";
	private static final String	UPLOADKEY				= "uploadkey";
	private static final String	USER_NAME				= "username";
	private static final String	AVATAR					= "avatar";
	private static final String	GENDER					= "gender";
	private static final String	EMAIL					= "email";
	private static final String	ACCOUNT_HASH			= "account_hash";
	private static final String	WEIBO_UID				= "uid";
	private static final String	WEIBO_ACCESS_TOKEN		= "access_token";
	private static final String	WEIBO_EXPIRES_IN		= "expires_in";
	private static final String	WEIBO_REMIND_TIME		= "weibo_exprise_time";
	private static final String	HASH					= "hash";
	private static final String	UC_HASH					= "uc_hash";
	private static final String	FRIEND_CNT_LIST_TIMESTAMP	= "friend_cnt_list_timestamp";
	private static final String	REMEMBER_SHARE_SETTING	= "remember_share_setting";
	private static final String	LOCAL_PASSWORD			= "local_password";
	
	private static final String	USER_ID					= "userid";
	private static final String	USER_ID_LONG			= "userid_long";
	private static final String	PASSWORD				= "password";
	
	private SharedPreferences	mPreferences;

	public AppSharedPreferenceV1(){
		// GetcaiApplication.mContext must already be set, or construction fails with a
		// NullPointerException.
		mPreferences = GetcaiApplication.mContext.getSharedPreferences(
				GetcaiApplication.mContext.getString(R.string.app_name), Context.MODE_MULTI_PROCESS);
	}

	/**
	 * Returns the stored string only when NativeUtil.decrypt of it parses to a positive long.
	 * Otherwise it tries the long key, then the int key, encrypting whichever is positive, and
	 * returns null when neither is.
	 */
	public String getUserId() {
		String id = mPreferences.getString(LOGIN_USER_NAME_W, null);
		long userId = 0;
		
		if(!StringUtil.isEmpty(id)){
			try {
				userId = Long.valueOf(NativeUtil.decrypt(id));
			} catch (Exception e) {
				// A decrypt or parse failure leaves userId at 0, which sends control to the
				// fallbacks below.
				e.printStackTrace();
			}
		}
		
		if(userId <= 0){
			long longUserId = mPreferences.getLong(USER_ID_LONG, 0);
			if(longUserId > 0){
				id = NativeUtil.encrypt(Long.toString(longUserId));
			}else{
				int intUserId = mPreferences.getInt(USER_ID, 0);
				if(intUserId > 0){
					id = NativeUtil.encrypt(Integer.toString(intUserId));
				}else
					id = null;
			}
		}

		return id;
	}

	/**
	 * An empty or missing value under the newer key falls back to the plain password key,
	 * encrypted; the result is null if that is empty too.
	 */
	public String getPassword() {
		String password = mPreferences.getString(LOGIN_PASSWORD_W, null);
		
		if(StringUtil.isEmpty(password)){
			String oldPwd = mPreferences.getString(PASSWORD, null);
			if(!StringUtil.isEmpty(oldPwd)){
				password = NativeUtil.encrypt(oldPwd);
			}else
				password = null;
		}
			
		return password;
	}

	public String getWeiboPassword() {
		return mPreferences.getString(WPASSWORD, null);
	}

	public boolean getWeiboLogin() {
		return mPreferences.getBoolean(WEIBO_LOGIN, false);
	}

	public String getUploadKey() {
		return mPreferences.getString(UPLOADKEY, null);
	}

	public String getUserName() {
		return mPreferences.getString(USER_NAME, null);
	}

	public String getUserAvatar() {
		return mPreferences.getString(AVATAR, null);
	}

	public int getUserGender() {
		return mPreferences.getInt(GENDER, 0);
	}

	public String getUserEmail() {
		return mPreferences.getString(EMAIL, null);
	}

	public String getUserHash() {
		return mPreferences.getString(ACCOUNT_HASH, null);
	}

	/**
	 * A missing or non-numeric uid gives 0, which makes upgradeFromV1ToV2 skip the weibo token and
	 * expiry.
	 */
	public long getWeiboUid() {
		String id = mPreferences.getString(WEIBO_UID, null);
		long userId = 0;

		if (!StringUtil.isEmpty(id)) {
			try {
				userId = Long.valueOf(id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return userId;
	}

	public String getWeiboToken() {
		return mPreferences.getString(WEIBO_ACCESS_TOKEN, null);
	}

	public long getWeiboExpire() {
		long remind = mPreferences.getLong(WEIBO_REMIND_TIME, 0);
		String seconds = mPreferences.getString(WEIBO_EXPIRES_IN, null);
		long newRemind = 0;

		if (!StringUtil.isEmpty(seconds)) {
			try {
				newRemind = Long.valueOf(seconds);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Adds expires_in, converted from seconds to milliseconds, to the stored remind time: a
		// remind time of 5000 and "60" give 65000. An unparseable value adds nothing.
		return remind + 1000 * newRemind;
	}

	public String getFollowHash() {
		return mPreferences.getString(HASH, null);
	}

	public long getUCHash() {
		return mPreferences.getLong(UC_HASH, 0);
	}

	public long getFollowFeedTimestamp() {
		return mPreferences.getLong(FRIEND_CNT_LIST_TIMESTAMP, 0);
	}

	public boolean getRememberShareSetting() {
		return mPreferences.getBoolean(REMEMBER_SHARE_SETTING, false);
	}

	public String getLocalPassword() {
		return mPreferences.getString(LOCAL_PASSWORD, null);
	}

	
	public void clear() {
		// commit writes synchronously, so the file is empty once this returns.
		mPreferences.edit().clear().commit();
	}

	/**
	 * True whenever getUserId yields a non-empty string, including a value that comes from the
	 * fallback keys.
	 */
	public boolean validate() {
		boolean b = false;

		String userId = getUserId();
		if (!StringUtil.isEmpty(userId)) {
			b = true;
		}

		return b;
	}
	
	/**
	 * The copy runs only when the V2 store has no valid user id and this file has one. After the
	 * final clear(), validate() returns false, so later calls do nothing. Values are copied even
	 * when null or 0.
	 */
	public void upgradeFromV1ToV2(){
		AppSharedPreference prefV2 = AppSharedPreference.getInstance();
		
		if(prefV2.validUserId() <= 0 && this.validate()){
			//v1
			prefV2.setUserId(this.getUserId());
			prefV2.setPassword(this.getPassword());
			prefV2.setWeiboPassword(this.getWeiboPassword());
			prefV2.setWeiboLogin(this.getWeiboLogin());
			prefV2.setUploadKey(this.getUploadKey());
			prefV2.setUserName(this.getUserName());
			prefV2.setUserAvatar(this.getUserAvatar());
			prefV2.setUserGender(this.getUserGender());
			prefV2.setUserEmail(this.getUserEmail());
	
			long weiboUid = this.getWeiboUid();
			if(weiboUid > 0){
				prefV2.setWeiboUid(weiboUid);
				prefV2.setWeiboToken(this.getWeiboToken());
				prefV2.setWeiboExpire(this.getWeiboExpire());
			}
			
			prefV2.setFollowHash(this.getFollowHash());
			prefV2.setUCHash(this.getUCHash());
			prefV2.setFollowFeedTimestamp(this.getFollowFeedTimestamp());
			prefV2.setRememberShareSetting(this.getRememberShareSetting());
			prefV2.setLocalPassword(this.getLocalPassword());
			
			//清除V1
			this.clear();
		}

	}
}
