// Stand-in for the Baidu map SDK 1.x BMapManager: holds the API key and the started state; reports a missing key or
// network through MKGeneralListener. Maps are drawn locally, so nothing is fetched.
package com.baidu.mapapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

public class BMapManager {
	private static final int E_NETWORK_ERROR = 2;
	private static final int E_PERMISSIONCHECK_ERROR = 300;

	private final Context mContext;
	private String mKey;
	private MKGeneralListener mListener;
	private boolean mStarted;

	public BMapManager(Context context) {
		mContext = context;
	}

	public boolean init(String key, MKGeneralListener listener) {
		mKey = key;
		mListener = listener;
		if (TextUtils.isEmpty(key)) {
			if (listener != null)
				listener.onGetPermissionState(E_PERMISSIONCHECK_ERROR);
			return false;
		}
		return true;
	}

	public boolean start() {
		if (TextUtils.isEmpty(mKey))
			return false;
		mStarted = true;
		if (mListener != null && !isNetworkConnected())
			mListener.onGetNetworkState(E_NETWORK_ERROR);
		return true;
	}

	public boolean stop() {
		mStarted = false;
		return true;
	}

	public void destroy() {
		stop();
		mListener = null;
	}

	boolean isStarted() {
		return mStarted;
	}

	private boolean isNetworkConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (SecurityException e) {
			return true;
		}
	}
}
