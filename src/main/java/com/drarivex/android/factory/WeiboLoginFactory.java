/*
 * Runs a Weibo authorization and turns its result into the next screen. weiboLogin opens
 * authorization with AuthDialogListener, and the host activity must forward its activity results
 * to OnActivityResult so the SDK can finish. On success the listener keeps the uid, token and
 * expiry in fields, installs the access token, and starts WeiboLoginRunnable on a new thread that
 * reports back through weiboLoginHandler. The handler saves the credentials to preferences, then
 * either restarts the application or starts the next activity and finishes the current one.
 */
package com.drarivex.android.factory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.weibo.net.AccessToken;
import android.weibo.net.DialogError;
import android.weibo.net.Weibo;
import android.weibo.net.WeiboDialogListener;
import android.weibo.net.WeiboException;
import android.widget.Toast;

import com.drarivex.android.FollowRandomUserActivity;
import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.MainActivity;
import com.drarivex.android.R;
import com.drarivex.android.ui.base.ProgressDialog;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.runnable.WeiboFriendsShipRunnable;
import com.pi.common.runnable.WeiboLoginRunnable;
import com.pi.common.util.ThreadPoolUtil;
import com.pi.common.weibo.WeiboUtil;

public class WeiboLoginFactory {

	private Activity mActivity;

	private AppSharedPreference mPref = AppSharedPreference.getInstance();
	/**
	 * Lets only one login run at a time. It is set to true in the constructor and set back to true
	 * only by the handler's error branch.
	 */
	private boolean mIsFirstComplete;
	private String mWeiboToken;
	private long mWeiboUid;
	private long mWeiboExipre;
	private ProgressDialog mProgressDialog;
	private boolean mFollowGetcaiChecked;
	private Runnable mAuthErrorRunnable;
	/**
	 * When true, a successful login restarts the application and clears the old user's data if the
	 * user id changed.
	 */
	private boolean mIsReset;
	private boolean mUseWeiboUserInfo;
	private String mOldUserId;
	
	public WeiboLoginFactory(Activity activity, boolean isReset, boolean useWeiboUserInfo) {
		mActivity = activity;
		mIsFirstComplete = true;
		mFollowGetcaiChecked = false;
		mIsReset = isReset;
		mUseWeiboUserInfo = useWeiboUserInfo;
		mOldUserId = mPref.getUserId();
	}

	public WeiboLoginFactory(Activity activity, boolean isReset) {
		this(activity, isReset, false);
	}

	public void setFollowGetcaiChecked(boolean checked) {
		mFollowGetcaiChecked = checked;
	}

	public void setAuthErrorHandle(Runnable authErrorRunnable) {
		mAuthErrorRunnable = authErrorRunnable;
	}
	
	public void OnActivityResult(int requestCode, int resultCode, Intent data)
	{
		Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
	}

	public void weiboLogin()
	{
		// 调用初始化微博授权信息，按钮事件。
		WeiboUtil.initWeiboInfo(mActivity, new AuthDialogListener());
	}

	/**
	 * Created during construction, so it runs on that thread's Looper; the login thread only sends
	 * to it. Message what 0 shows the dialog, 1 carries the server's boolean answer in obj, and
	 * any other value is a failure.
	 */
	private Handler weiboLoginHandler = new Handler()
	{
		@Override
		public void dispatchMessage(Message msg)
		{
			super.dispatchMessage(msg);
			switch (msg.what)
			{
			case 0:
				if (mProgressDialog != null)
					mProgressDialog.show();
				break;
			// String.valueOf turns a null old id into "null", so the account-switch comparison
			// below never throws.
			case 1:
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				// 切换到另一个账号时清掉旧账号的数据
				if (mIsReset && !String.valueOf(mOldUserId).equals(mPref.getUserId()))
					((GetcaiApplication) mActivity.getApplication()).clearOldUserData();
				// 设置微博登陆账号等信息
				mPref.setWeiboUid(mWeiboUid);
				mPref.setWeiboToken(mWeiboToken);
				mPref.setWeiboExpire(mWeiboExipre);
				// obj must be non-null. Only the text "true", in any case, takes the direct path
				// to MainActivity; anything else goes the registration way.
				boolean isLogin = Boolean.valueOf(msg.obj.toString());

				// 如果服务器返回false，说明是普通登陆、如果true说明是认证登录
				boolean registed = !isLogin;
                Intent intent = null;
				// 已经认证，直接登陆进入程序主界面
                if (isLogin)
                {
                    AccessToken accessToken = new AccessToken(mWeiboToken, "WEIBO_APP_SECRET_PLACEHOLDER");
                    accessToken.setExpiresTime(mWeiboExipre);
                    Weibo.getInstance().setAccessToken(accessToken);
                    intent = new Intent(mActivity, MainActivity.class);
                    intent.putExtra("weibo_register", false);
				}
                else
                {
                    // 优化微博注册,寻找达人
					if (!mUseWeiboUserInfo
							|| !GetcaiApplication
							.canToFollowRandomUserActivity()) {
						intent = new Intent(mActivity, MainActivity.class);
					} else {
						intent = new Intent(mActivity,
								FollowRandomUserActivity.class);
					}
					// registed is always true here, because this branch runs only when isLogin is
					// false.
					intent.putExtra("weibo_register", registed);

                    // 勾选了关注得财时，建立微博关注关系
                    if (mFollowGetcaiChecked)
					{
						// The follow request runs on the shared pool and is not awaited before the
						// screen changes.
						ThreadPoolUtil.getInstance().runTask(
								new WeiboFriendsShipRunnable());
					}
				}
                // 重启动程序
                if (mIsReset)
				{
					// With mIsReset set, the intent built above goes unused and the application
					// restarts instead.
					GetcaiApplication.resetApplication(mActivity);
				}
                else
                {
					mActivity.startActivity(intent);

					if (GetcaiApplication.autoRegisterActivity != null) {
						GetcaiApplication.autoRegisterActivity.finish();
					}
					mActivity.finish();
					mActivity.overridePendingTransition(
							R.anim.login_activity_in,
							R.anim.top_selected_activity_out);
				}
				break;
			default:
				// Re-arms onComplete so the user can authorize again after a failed login.
				mIsFirstComplete = true;
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				Toast.makeText(mActivity,
						mActivity.getString(R.string.network_or_connection_error), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}

	};

	// 微博授权回调事件
	private class AuthDialogListener implements WeiboDialogListener
	{

		@Override
		public void onComplete(Bundle values)
		{
			// Only the first completion starts a login. Later ones are ignored until a login
			// attempt fails with a network error.
			if (mIsFirstComplete)
			{
				mIsFirstComplete = false;
				String uid = values.getString("uid");
				String token = values.getString("access_token");
				// expires_in is in seconds, so "3600" received at time T gives an expiry of T +
				// 3,600,000 ms, both in mWeiboExipre and on the token.
				long expiresTime = Long.valueOf(values.getString("expires_in"));
				mWeiboUid = Long.valueOf(uid);
				mWeiboToken = token;
				mWeiboExipre = System.currentTimeMillis() + Long.valueOf(expiresTime) * 1000;
				AccessToken accessToken = new AccessToken(token, "WEIBO_APP_SECRET_PLACEHOLDER");
				// 设置微博授权过期时间
				accessToken.setExpiresTime(System.currentTimeMillis() + expiresTime * 1000);
				Weibo.uid = uid;
				Weibo.getInstance().setAccessToken(accessToken);

				// 通过线程根据微博的Token和uid调用得财微博登陆api
				WeiboLoginRunnable weiboLoginRunnable = new WeiboLoginRunnable(Long.valueOf(uid), token, mUseWeiboUserInfo);
				weiboLoginRunnable.setHandler(weiboLoginHandler);
				Thread weiboLoginThread = new Thread(weiboLoginRunnable);
				// The dialog is created before the thread starts, so it already exists when
				// message what 0 arrives.
				mProgressDialog = new ProgressDialog(mActivity, mActivity.getString(R.string.message_loading), null);
				mProgressDialog.setCancelable(true);
				weiboLoginThread.start();
			}
		}

		@Override
		public void onWeiboException(WeiboException e)
		{
			Toast.makeText(mActivity, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
			// Each of the three failure callbacks shows a toast and, if one is set, runs the error
			// runnable on the UI thread; none of them resets mIsFirstComplete.
			if (mAuthErrorRunnable != null)
				mActivity.runOnUiThread(mAuthErrorRunnable);
		}

		@Override
		public void onError(DialogError e)
		{
			Toast.makeText(mActivity, "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
			if (mAuthErrorRunnable != null)
				mActivity.runOnUiThread(mAuthErrorRunnable);
		}

		@Override
		public void onCancel()
		{
			Toast.makeText(mActivity, "Auth cancel", Toast.LENGTH_LONG).show();
			if (mAuthErrorRunnable != null)
				mActivity.runOnUiThread(mAuthErrorRunnable);
		}
	}
}
