/*
 * Static helpers over a SharedPreferences instance supplied by the caller. setupDefaults fills in
 * any profile keys that are absent, and the getters read single keys back as strings. Running
 * setupDefaults first means the getters for id, email, name and gender find a value rather than
 * null.
 */
package com.drarivex.android.database;

import android.content.SharedPreferences;

public class GetcaiPreferences {
	private static final String TAG = "GetcaiPreferences";

	private static final boolean DEBUG = false;

	public static final String PREFERENCE_USER_ID = "user_id";
	public static final String PREFERENCE_USER_EMAIL = "user_email";
	public static final String PREFERENCE_USER_PASSWORD = "user_password";
	public static final String PREFERENCE_USER_NAME = "user_name";
	public static final String PREFERENCE_MOBILE = "mobile";
	public static final String PREFERENCE_GENDER = "gender";
	public static final String PREFERENCE_BIRTHDAY = "birthday";
	public static final String PREFERENCE_AVATAR = "avatar";

	/**
	 * Each key is written only when contains reports it missing, so values already stored are
	 * never overwritten. The literal keys match the PREFERENCE_ constants, and avatar gets no
	 * default.
	 */
	public static void setupDefaults(SharedPreferences sharedPreferences) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (!sharedPreferences.contains("user_id")) {
			editor.putString("user_id", "222");
		}
		if (!sharedPreferences.contains("user_email")) {
			editor.putString("user_email", "sample.user@mail.example");
		}
		if (!sharedPreferences.contains("user_password")) {
			editor.putString("user_password", "YOUR_PASSWORD");
		}
		if (!sharedPreferences.contains("user_name")) {
			editor.putString("user_name", "Sample User");
		}
		if (!sharedPreferences.contains("mobile")) {
			editor.putString("mobile", "10000000000");
		}
		if (!sharedPreferences.contains("gender")) {
			editor.putString("gender", "male");
		}
		if (!sharedPreferences.contains("birthday")) {
			editor.putString("birthday", "1970-01-01");
		}
		// commit writes all queued puts in one synchronous step. If every key was already present,
		// the editor is empty and the commit changes nothing.
		editor.commit();
	}

	public static String getUserId(SharedPreferences sharedPreferences) {
		// Returns null when the key was never set, for example when setupDefaults has not run.
		return sharedPreferences.getString(PREFERENCE_USER_ID, null);
	}

	public static String getUserEmail(SharedPreferences sharedPreferences) {
		return sharedPreferences.getString(PREFERENCE_USER_EMAIL, null);
	}

	public static String getUserName(SharedPreferences sharedPreferences) {
		return sharedPreferences.getString(PREFERENCE_USER_NAME, null);
	}

	public static String getGender(SharedPreferences sharedPreferences) {
		return sharedPreferences.getString(PREFERENCE_GENDER, null);
	}

}
