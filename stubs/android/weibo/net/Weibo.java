// Stand-in for the Sina Weibo Android SDK's Weibo: sign-in and posting, answered in-process. authorize() shows
// AuthorizeActivity (request code 32973, finished through authorizeCallBack) or, when that screen is not
// registered, completes at once; either way the token is made here from the app key, the device and the time.
// Requests under SERVER are checked and answered with the JSON the app reads; nothing leaves the device.
package android.weibo.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class Weibo {
	public static final String SERVER = "weibo://api/2/";
	public static String uid;

	static final int SSO_REQUEST_CODE = 32973;
	private static final long EXPIRES_IN_SECONDS = 7 * 24 * 3600;
	private static final String BASE62 = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String TAG = "Weibo";

	private static Weibo sInstance;
	private static String sAppKey = "";
	private static String sAppSecret = "";

	private AccessToken mAccessToken;
	private WeiboDialogListener mAuthListener;
	private long mLastStatusId;

	public static synchronized Weibo getInstance() {
		if (sInstance == null)
			sInstance = new Weibo();
		return sInstance;
	}

	public static String getAppKey() {
		return sAppKey;
	}

	public void setupConsumerConfig(String appKey, String appSecret) {
		sAppKey = appKey;
		sAppSecret = appSecret;
	}

	public void setAccessToken(AccessToken token) {
		mAccessToken = token;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	public void authorize(Activity activity, final WeiboDialogListener listener) {
		Intent intent = new Intent(activity, AuthorizeActivity.class);
		if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
			mAuthListener = listener;
			activity.startActivityForResult(intent, SSO_REQUEST_CODE);
			return;
		}
		final Bundle values = issueToken(activity);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				complete(listener, values);
			}
		});
	}

	/** Finishes an authorize() that went through AuthorizeActivity; false for any other result. */
	public boolean authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != SSO_REQUEST_CODE || mAuthListener == null)
			return false;
		WeiboDialogListener listener = mAuthListener;
		mAuthListener = null;
		if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null)
			complete(listener, data.getExtras());
		else
			listener.onCancel();
		return true;
	}

	private void complete(WeiboDialogListener listener, Bundle values) {
		AccessToken token = new AccessToken(values.getString("access_token"), sAppSecret);
		token.setExpiresTime(System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000);
		setAccessToken(token);
		listener.onComplete(values);
	}

	/** The Weibo account of this device for this app key, with a fresh token. */
	static Bundle issueToken(Context context) {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		long accountUid = 1000000000L + (((sAppKey + "/" + device).hashCode() & 0x7fffffffL) % 1000000000L);
		long issued = System.currentTimeMillis();
		Bundle values = new Bundle();
		values.putString("uid", Long.toString(accountUid));
		values.putString("access_token", "2.00" + Long.toHexString(accountUid) + Long.toHexString(issued));
		values.putString("expires_in", Long.toString(EXPIRES_IN_SECONDS));
		return values;
	}

	/** Blocking; call off the UI thread. */
	public String request(Context context, String url, WeiboParameters params, String httpMethod, AccessToken token) throws WeiboException {
		try {
			return call(url, params, httpMethod, token);
		} catch (IOException e) {
			throw new WeiboException(e.getMessage());
		}
	}

	String call(String url, WeiboParameters params, String httpMethod, AccessToken token) throws WeiboException, IOException {
		if (token == null || !token.isValid())
			throw new WeiboException("21332: invalid_access_token");
		Log.i(TAG, httpMethod + " " + url + " " + params + " (" + Utility.getAuthorization(token) + ")");
		String path = url.startsWith(SERVER) ? url.substring(SERVER.length()) : url;
		try {
			if (path.equals("statuses/upload.json") && "POST".equals(httpMethod))
				return upload(params);
			if (path.equals("statuses/querymid.json") && "GET".equals(httpMethod))
				return queryMid(params);
			if (path.equals("friendships/create.json") && "POST".equals(httpMethod))
				return follow(params);
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage());
		}
		// Unlike the real SDK, which sends each request to the Weibo server, this stub answers
		// only these three path-and-method pairs and throws 10014 for every other one.
		throw new WeiboException("10014: unsupported request " + httpMethod + " " + path);
	}

	private synchronized String upload(WeiboParameters params) throws WeiboException, IOException, JSONException {
		String status = params.getValue("status");
		if (status == null || status.trim().length() == 0)
			throw new WeiboException("20008: content is null");
		String pic = params.getValue("pic");
		if (pic == null || pic.length() == 0)
			throw new WeiboException("20016: pic is null");
		File file = new File(pic);
		if (!file.isFile() || !file.canRead())
			throw new IOException("cannot read " + pic);
		// status ids grow with time and never repeat
		long id = Math.max(System.currentTimeMillis() * 1000, mLastStatusId + 1);
		mLastStatusId = id;
		JSONObject result = new JSONObject();
		result.put("id", id);
		result.put("mid", Long.toString(id));
		result.put("text", status);
		result.put("pic_size", file.length());
		return result.toString();
	}

	private String queryMid(WeiboParameters params) throws WeiboException, JSONException {
		long id;
		try {
			id = Long.parseLong(params.getValue("id"));
		} catch (NumberFormatException e) {
			throw new WeiboException("10008: id is invalid");
		}
		return new JSONObject().put("mid", toBase62Mid(id)).toString();
	}

	/** Follows the account named by uid or screen_name; answers that account with following true. */
	private String follow(WeiboParameters params) throws WeiboException, JSONException {
		String uid = params.getValue("uid"), name = params.getValue("screen_name");
		if ((uid == null || uid.length() == 0) && (name == null || name.length() == 0))
			throw new WeiboException("10016: miss required parameter (uid or screen_name)");
		long id = uid != null && uid.length() > 0 ? Long.parseLong(uid) : 1000000000L + ((name.hashCode() & 0x7fffffffL) % 1000000000L);
		return new JSONObject().put("id", id).put("screen_name", name == null ? "" : name).put("following", true).toString();
	}

	/** The id in groups of 7 digits from the right, each written in base 62 (4 characters, except the first). */
	static String toBase62Mid(long id) {
		String digits = Long.toString(id);
		StringBuilder mid = new StringBuilder();
		for (int end = digits.length(); end > 0; end -= 7) {
			int start = Math.max(0, end - 7);
			long group = Long.parseLong(digits.substring(start, end));
			StringBuilder part = new StringBuilder();
			do {
				part.insert(0, BASE62.charAt((int) (group % 62)));
				group /= 62;
			} while (group > 0);
			while (start > 0 && part.length() < 4)
				part.insert(0, '0');
			mid.insert(0, part);
		}
		return mid.toString();
	}
}
