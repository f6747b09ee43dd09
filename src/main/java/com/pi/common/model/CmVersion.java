/*
 * Parses the server's newest-version object into a serializable holder whose public fields are
 * filled once by format.
 */
package com.pi.common.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest client version the server offers.
 */
public class CmVersion implements Serializable {

	private static final long serialVersionUID = 1L;

	public int versionCode;
	public String versionName;
	public String apkUrl;

	public static CmVersion format(JSONObject obj) throws JSONException {
		CmVersion version = new CmVersion();
		// version_code is required, and getInt throws JSONException without it, while the name and
		// URL fall back to empty strings.
		version.versionCode = obj.getInt("version_code");
		version.versionName = obj.optString("version_name", "");
		version.apkUrl = obj.optString("apk_url", "");
		return version;
	}
}
