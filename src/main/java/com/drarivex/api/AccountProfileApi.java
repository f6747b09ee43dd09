/*
 * Fetches the signed-in account's profile by GET and maps the JSON reply onto a User held in
 * result. The constructor builds the URL from the stored account hash. handleHttpGet then reads
 * the body, saves any hash in the reply back to that same store, and copies each field that is
 * present in the nested dict object.
 */
package com.drarivex.api;

import android.util.Log;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.User;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.StringUtil;

import org.json.JSONObject;

public class AccountProfileApi extends HttpGetResponse<User> {
	
	public AccountProfileApi() {
		// The hash is read only here, so a hash stored later by handleHttpGet affects only
		// requests built after that.
		String hash = GetcaiApplication.spUtil.getAccountHash();
		
		String url = GetcaiSettings.GET_CAI_URL.API_ACCOUNTS_PROFILE + 
				GetcaiSettings.GET_CAI_URL.HASH_REF + hash;
		
		this.setUrl(url);
	}

	@Override
	public void handleHttpGet() throws Exception {
		
		Log.e(this.toString(), "handleHttpGet");
		String content = this.getContent();
		// An empty body gives a null result and leaves the stored hash as it was.
		if (StringUtil.IsEmpty(content)) {
			this.result = null;
		} else {
			this.result = new User();
			JSONObject jsonObject = new JSONObject(content);
			// The hash is saved before dict is parsed, so it is kept even if reading dict then
			// throws.
			if (!jsonObject.isNull("hash")) {
				 String hash = jsonObject.getString("hash");
				 GetcaiApplication.spUtil.setAccountHash(hash);
			}
			if (!jsonObject.isNull("dict")) {
				// The dict value is read as text and parsed again, so it works whether the server
				// sends a nested object or a JSON string; keys that are missing leave the User's
				// defaults in place.
				content = jsonObject.getString("dict");
				JSONObject dict = new JSONObject(content);
				if (!dict.isNull("avatar")) {
					String avatar = dict.getString("avatar");
					this.result.setAvatarUrl(avatar);
				}
				if (!dict.isNull("gender")) {
					int gender = dict.getInt("gender");
					this.result.setGender(gender);
				}
				if (!dict.isNull("username")) {
					String userName = dict.getString("username");
					this.result.setUserName(userName);
				}
				if (!dict.isNull("friend_verify_config")) {
					this.result.setFriendVerify(dict.getInt("friend_verify_config"));
				}
				if (!dict.isNull("default_share_config")) {
					this.result.setShare(dict.getInt("default_share_config"));
				}
				if (!dict.isNull("password")) {
					this.result.setPassword(dict.getString("password"));
				}
			}
		}
			
	}

}
