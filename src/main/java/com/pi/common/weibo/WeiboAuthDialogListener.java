package com.pi.common.weibo;

import android.content.Context;
import android.os.Bundle;
import android.weibo.net.AccessToken;
import android.weibo.net.DialogError;
import android.weibo.net.Weibo;
import android.weibo.net.WeiboDialogListener;
import android.weibo.net.WeiboException;
import android.widget.Toast;

import com.drarivex.android.R;
import com.pi.common.preference.AppSharedPreference;

/**
 * Binds the authorised Weibo account to the signed-in user and reports the outcome. The binding is kept on
 * this device (the stored Weibo uid, token and expiry): an account already bound to another uid gives
 * errorThisUserBindOtherUid. There is no server call here, so errorOtherUserBindThisUid and errorNetwork
 * are not raised by this class.
 */
public abstract class WeiboAuthDialogListener implements WeiboDialogListener {
	private final Context mContext;
	private boolean mIsFirstComplete = true;

	public WeiboAuthDialogListener(Context context) {
		mContext = context;
	}

	/** Only the first completion after this is set is handled. */
	public void setIsFirstComplete(boolean isFirstComplete) {
		mIsFirstComplete = isFirstComplete;
	}

	@Override
	public void onComplete(Bundle values) {
		if (!mIsFirstComplete)
			return;
		mIsFirstComplete = false;
		long uid;
		long expiresIn;
		try {
			uid = Long.parseLong(values.getString("uid"));
			expiresIn = Long.parseLong(values.getString("expires_in"));
		} catch (NumberFormatException e) {
			onWeiboException(new WeiboException("bad authorisation values"));
			return;
		}
		AppSharedPreference pref = AppSharedPreference.getInstance();
		long boundUid = pref.getWeiboUid();
		if (boundUid > 0 && boundUid != uid) {
			errorThisUserBindOtherUid();
			return;
		}
		String token = values.getString("access_token");
		long expire = System.currentTimeMillis() + expiresIn * 1000;
		pref.setWeiboUid(uid);
		pref.setWeiboToken(token);
		pref.setWeiboExpire(expire);
		AccessToken accessToken = new AccessToken(token, WeiboUtil.APP_SECRET);
		accessToken.setExpiresTime(expire);
		Weibo.getInstance().setAccessToken(accessToken);
		Weibo.uid = Long.toString(uid);
		successBind();
	}

	@Override
	public void onWeiboException(WeiboException e) {
		Toast.makeText(mContext, R.string.weibo_auth_failed, Toast.LENGTH_SHORT).show();
		weiboError();
	}

	@Override
	public void onError(DialogError e) {
		Toast.makeText(mContext, R.string.weibo_auth_failed, Toast.LENGTH_SHORT).show();
		weiboError();
	}

	@Override
	public void onCancel() {
		weiboCancel();
	}

	public abstract void successBind();

	public abstract void errorThisUserBindOtherUid();

	public abstract void errorOtherUserBindThisUid();

	public abstract void errorNetwork();

	public abstract void weiboError();

	public abstract void weiboCancel();
}
