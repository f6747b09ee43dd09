package com.pi.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.drarivex.android.exception.UEHandler;
import com.drarivex.android.model.User;
import com.drarivex.android.ui.base.DialogCropPhotoTransit;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.ShardPreferenceUtil;
import com.drarivex.api.LoginApi;
import com.pi.common.image.cache.FetcherHolder;
import com.pi.common.image.cache.ImageFetcher;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.preference.PersistentCookieStore;
import com.pi.common.runnable.LoginRunnable;
import com.pi.common.util.NativeUtil;

/**
 * Base of the application object: the app-wide context, the session state (cookie store, login
 * flag and the automatic re-login that http requests wait for), the signed-in user and the
 * database helper of the concrete app.
 */
public abstract class PiApplication extends Application {

	public static Context mContext;
	public static PiApplication piApplication;
	/** The first screen of the running app (MainActivity). */
	public static Activity initialActivity;

	public static ShardPreferenceUtil spUtil;
	/** The cookies the http clients send; null after a 403 until the next request makes a new one. */
	public static PersistentCookieStore persistentCookieStore;
	public static ImageFetcher mImageWorker;

	/** Waiters for a re-login (AbstractHttp.waitLogin) wait on this; it is notified when one ends. */
	public static final Object lock = new Object();
	public static volatile boolean isLoginRuning = false;
	private static volatile boolean loginSuccess = false;

	/** Set when a user signs in on a login screen (old screens). */
	public static boolean islonginFlag = false;
	public static boolean getUserFlag = true;
	/** Set when the signed-in user or his profile changed, so screens reload him. */
	public static boolean userIsChange = false;

	private static User mUser;
	private static Handler mCommentHandler;
	private static DialogCropPhotoTransit mDialogCropPhotoTransit;

	public UEHandler ueHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		piApplication = this;
		spUtil = new ShardPreferenceUtil(mContext);
		persistentCookieStore = new PersistentCookieStore(mContext);
		mImageWorker = FetcherHolder.getSmallImageFetcher();
	}

	/** The database of the concrete app. */
	public abstract SQLiteOpenHelper getDbHelper();

	/** Drops what belonged to the previous user when another one signs in. */
	public abstract void clearOldUserData();

	public static boolean isLoginSuccess() {
		return loginSuccess;
	}

	/** Wakes the requests waiting for a login when it succeeded. */
	public static void setLoginSuccess(boolean success) {
		loginSuccess = success;
		if (success) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	/**
	 * Signs in again in the background with the stored account (id and password, or the Weibo
	 * password for a Weibo account); at the end the waiters on lock are woken, whatever the result.
	 * Does nothing while a login runs.
	 */
	public static void callLogin() {
		synchronized (lock) {
			if (isLoginRuning) {
				return;
			}
			isLoginRuning = true;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AppSharedPreference pref = AppSharedPreference.getInstance();
					int userId = pref.validUserId();
					if (userId <= 0) {
						return;
					}
					if (pref.getWeiboLogin()) {
						String weiboPassword = decrypt(pref.getWeiboPassword());
						if (weiboPassword != null) {
							new LoginRunnable(userId, null, weiboPassword).run();
						}
					} else {
						String password = decrypt(pref.getPassword());
						if (password != null) {
							new LoginApi().validUser(userId, password);
							setLoginSuccess(true);
						}
					}
				} catch (Exception e) {
					LogUtil.recordException("PiApplication", e);
				} finally {
					isLoginRuning = false;
					synchronized (lock) {
						lock.notifyAll();
					}
				}
			}
		}, "callLogin").start();
	}

	private static String decrypt(String value) {
		if (value == null || value.length() == 0) {
			return null;
		}
		try {
			return NativeUtil.decrypt(value);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The signed-in user, read once from AppSharedPreference (with his plain password) and then
	 * kept, so changes made to it last until doSetUser.
	 */
	public static synchronized User getUserForPre() {
		if (mUser == null) {
			AppSharedPreference pref = AppSharedPreference.getInstance();
			mUser = pref.getMyUser();
			String password = pref.getWeiboLogin() ? null : decrypt(pref.getPassword());
			mUser.setPassword(password == null ? "" : password);
		}
		return mUser;
	}

	/** Makes this the signed-in user and stores his account (password encrypted). */
	public static synchronized void doSetUser(User user) {
		mUser = user;
		if (user == null) {
			return;
		}
		AppSharedPreference pref = AppSharedPreference.getInstance();
		if (user.getUserId() > 0) {
			pref.setUserId(Long.toString(user.getUserId()));
		}
		if (user.getPassword() != null && user.getPassword().length() > 0) {
			pref.setPassword(NativeUtil.encrypt(user.getPassword()));
			pref.setWeiboLogin(false);
		}
		if (user.getUserName() != null)
			pref.setUserName(user.getUserName());
		if (user.getEmail() != null)
			pref.setUserEmail(user.getEmail());
		if (user.getAvatarUrl() != null)
			pref.setUserAvatar(user.getAvatarUrl());
		if (user.getGender() > 0)
			pref.setUserGender(user.getGender());
	}

	/** The handler of the comment screen shown now, or null. */
	public static Handler getCommentHandler() {
		return mCommentHandler;
	}

	public static void setCommentHandler(Handler handler) {
		mCommentHandler = handler;
	}

	/** The dialog that carries a just-cropped photo into the record screen, or null. */
	public static DialogCropPhotoTransit getDialogCropPhotoTransit() {
		return mDialogCropPhotoTransit;
	}

	public static void setDialogCropPhotoTransit(DialogCropPhotoTransit dialog) {
		mDialogCropPhotoTransit = dialog;
	}
}
