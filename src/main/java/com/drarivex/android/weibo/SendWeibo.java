/*
 * Gates a weibo post behind a usable access token. sendWeibo(Activity) either goes straight ahead
 * with the shared Weibo token, rebuilds that token from stored preferences, or starts an
 * authorization flow with a progress dialog. In each case that may continue, it ends by calling
 * the registered SendWeiboListener. The caller then posts through sendWeibo(content, ...), which
 * hands the same dialog to ShareWeiboUtil. OnActivityResult must be forwarded so the authorization
 * flow can finish.
 */
package com.drarivex.android.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.weibo.net.AccessToken;
import android.weibo.net.Oauth2AccessTokenHeader;
import android.weibo.net.Utility;
import android.weibo.net.Weibo;
import android.weibo.net.WeiboException;

import com.drarivex.android.R;
import com.drarivex.android.ui.base.ProgressDialog;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.weibo.WeiboAuthDialogListener;
import com.pi.common.weibo.WeiboUtil;

public class SendWeibo {

	/**
	 * Created lazily by authWeibo with the current activity as its context, then reused when
	 * posting.
	 */
	private ProgressDialog pd;
	private AppSharedPreference mPref = AppSharedPreference.getInstance();
	private SendWeiboListener mSendWeiboListener;
	/**
	 * Rebuilt on every sendWeibo(Activity) call so its callbacks use the current activity as
	 * context.
	 */
	private WeiboAuthDialogListener authDialogListener;
	
	private Activity mContext;
	
	public SendWeibo(Activity activity) {
		this.mContext = activity;
		initListener(activity);
	}
	
	public void setSendWeiboListener(SendWeiboListener listener) {
		mSendWeiboListener = listener;
	}
	
	public void sendWeibo(Activity activity) throws WeiboException {
		// The existing dialog was built on the previous activity, so clearing it makes authWeibo
		// build one on the new activity.
		if (activity != mContext)
			pd = null;
		this.mContext = activity;
		initListener(activity);
		
		Weibo mWeibo=Weibo.getInstance();
		
		final long expires_in = mPref.getWeiboExpire();
		// The token is rebuilt, or authorization started, only when none is in memory or no expiry
		// is stored; a token in memory with a nonzero expiry goes straight to the listener.
		if (mWeibo.getAccessToken() == null || expires_in == 0) {
			// The expiry is compared with currentTimeMillis, so it is an absolute time in
			// milliseconds, and zero means it was never stored; e.g. a stored value 1000 ms in the
			// past triggers authorization.
			if (expires_in == 0 || System.currentTimeMillis() > expires_in) {
				// the listener is notified once authorization finishes
				authWeibo();
				return;
	    	} else {
	    		// The stored token is still valid, so the shared Weibo instance is rebuilt from
	    		// preferences without asking the user again.
	    		Utility.setAuthorization(new Oauth2AccessTokenHeader());
	    		
				String token = mPref.getWeiboToken();
				String uid = Long.toString(mPref.getWeiboUid());
				
				AccessToken accessToken = new AccessToken(token, "YOUR_WEIBO_APP_SECRET");
				accessToken.setExpiresTime(expires_in);
				Weibo.getInstance().setAccessToken(accessToken);
				// ShareWeiboUtil reads this uid later to build the share log note.
				Weibo.uid = uid;
	    	}
		}
		if (mSendWeiboListener != null)
			mSendWeiboListener.sendWeibo();
	}
	
	/** Posts the text (and picture) through ShareWeiboUtil. */
	public void sendWeibo(String content, String picPath, String lon, String lat) {
		// pd is null unless authWeibo ran with this activity; ShareWeiboUtil checks for null
		// before dismissing.
		new ShareWeiboUtil(mContext, pd).sendWeibo(content, picPath, lon, lat);
	}

	private void authWeibo() {
		if(pd==null){
			pd = new ProgressDialog(mContext, mContext.getString(R.string.please_wait),null);
			pd.setCancelable(true);
		}
		pd.show();
		
		authDialogListener.setIsFirstComplete(true);
		WeiboUtil.initWeiboInfo(mContext, authDialogListener);
	}
	
	private void initListener(Context context){
		// successBind, errorNetwork and both bind-conflict callbacks still let posting go ahead;
		// weiboError and weiboCancel only close the dialog.
		authDialogListener = new WeiboAuthDialogListener(context) {
			
			@Override
			public void successBind() {
				if(pd!=null&&pd.isShowing())
					pd.dismiss();
				
				if (mSendWeiboListener != null)
					mSendWeiboListener.sendWeibo();
			}
			
			@Override public void weiboError() {
				if(pd!=null&&pd.isShowing())
					pd.dismiss();
			}
			
			@Override public void weiboCancel() {
				if(pd!=null&&pd.isShowing())
					pd.dismiss();
			}
			
			@Override public void errorThisUserBindOtherUid() {
				if(pd!=null&&pd.isShowing())
					pd.dismiss();
				
				if (mSendWeiboListener != null)
					mSendWeiboListener.sendWeibo();
			}
			
			@Override public void errorOtherUserBindThisUid() {
				if(pd!=null&&pd.isShowing())
					pd.dismiss();
				
				if (mSendWeiboListener != null)
					mSendWeiboListener.sendWeibo();
			}
			
			@Override public void errorNetwork() {
				if(pd!=null&&pd.isShowing())
					pd.dismiss();
			
				if (mSendWeiboListener != null)
					mSendWeiboListener.sendWeibo();
			}
		};
	}
	
	
	/**
	 * Must be called from the hosting activity's onActivityResult, or the authorization started by
	 * authWeibo never completes.
	 */
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
		Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
	}

}
