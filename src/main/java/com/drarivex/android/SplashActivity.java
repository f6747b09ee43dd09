/*
 * Decides at launch whether a user is already stored; if so, it jumps straight to MainActivity,
 * otherwise it shows the splash and asks a remote SSO service for credentials. Credentials that
 * come back are saved to mPref and used for a login on a background thread. Missing credentials, a
 * failed bind or a remote error fall back to auto-registration, also on a background thread. Both
 * background jobs report status codes to a Handler. On success, handlerDelay keeps the splash
 * visible for about 1700 ms from the start time, then SplashHandler opens MainActivity or
 * AutoRegisterActivity according to mLoginFromPiSSO.
 */
package com.drarivex.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.android.preference.AppSharedPreferenceV1;
import com.drarivex.android.service.IRemoteBinder;
import com.drarivex.android.service.PiSSOInfo;
import com.drarivex.android.ui.base.DialogConfirmTask;
import com.drarivex.android.ui.base.NetworkDialog;
import com.drarivex.android.ui.base.ProgressDialog;
import com.drarivex.android.util.ServiceUtil;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.runnable.AutoRegisterRunnable;
import com.pi.common.runnable.LoginRunnable;
import com.drarivex.android.util.ApplicationUtil;
import com.pi.common.util.NativeUtil;
import com.drarivex.android.util.StringUtil;

public class SplashActivity extends Activity {
	private TextView tvVersionName;
	private ImageView ivSplash;
	private ProgressDialog pdDialog;

	private ServiceConnection connection = null;
	private AppSharedPreference mPref;

	/**
	 * True only while the current credentials came from the SSO service; SplashHandler reads it to
	 * choose the next screen.
	 */
	private boolean mLoginFromPiSSO = false;
	/**
	 * Set by the registration retry button, so that later register() runs show a progress dialog.
	 */
	private boolean isTryRegister = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPref = AppSharedPreference.getInstance();
		AppSharedPreferenceV1 prefV1 = new AppSharedPreferenceV1();
		// Either preference store is enough to skip the splash and SSO binding entirely.
		if (mPref.validUserId() > 0 || prefV1.validate()) {
			toMainActivity();
		} else {
			displaySplash();
			bindPiSSOService();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for request code 3023 starts a registration attempt, whatever resultCode is.
		if (requestCode == 3023) {
			tryRegister();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// connection is non-null only after setPiSSOConnection ran, so this unbinds only when a
		// bind was attempted.
		if (connection != null) getApplicationContext().unbindService(connection);
		super.onDestroy();
	}

	private void displaySplash() {
		setContentView(R.layout.splash_activity);
		tvVersionName = (TextView) findViewById(R.id.tv_version);
		ivSplash = (ImageView) findViewById(R.id.iv_splash);
		String versionName = null;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			tvVersionName.setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			((View) tvVersionName.getParent()).setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	private void handlerDelay(long beginTime) {
		Handler handler = new Handler();

		// Pads the splash to about 1700 ms from beginTime: a job that finished after 500 ms waits
		// 1200 ms, and one that took 2000 ms gives -300, which is clamped to 1 ms.
		long delayTime = 1700 - (System.currentTimeMillis() - beginTime);
		delayTime = delayTime < 0 ? 1 : delayTime;
		SplashHandler splashHandler = new SplashHandler();
		handler.postDelayed(splashHandler, delayTime);
	}

	private void toMainActivity() {
		Intent intent = new Intent(SplashActivity.this, MainActivity.class);
		startActivity(intent);
		// finish() after startActivity removes the splash from the back stack.
		overridePendingTransition(R.anim.main_activity_in_zoom, R.anim.splash_slide_out_top);
		finish();
	}

	private void toAutoRegisterActivity() {
		Intent intent = new Intent(SplashActivity.this, AutoRegisterActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.main_activity_in_zoom, R.anim.splash_slide_out_top);
		finish();
	}

	private void setPiSSOConnection() {
		// onServiceConnected is called asynchronously after bindService in bindPiSSOService
		// succeeds; disconnection is ignored.
		connection = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {}

			public void onServiceConnected(ComponentName name, IBinder service) {
				IRemoteBinder remoteSSOService = IRemoteBinder.Stub.asInterface(service);
				try {
					PiSSOInfo piSSOInfo = remoteSSOService.getPiSSOInfo();
					// Credentials count as missing when the login name is empty, or when both the
					// normal and the Weibo password are empty.
					if (StringUtil.isEmpty(piSSOInfo.getLoginName())
							|| (StringUtil.isEmpty(piSSOInfo.getPassword()) && StringUtil.isEmpty(piSSOInfo.getWeiboPassword()))) {
						tryRegister();
					} else {
						mLoginFromPiSSO = true;
						long beginTime = System.currentTimeMillis();
						mPref.setUserId(piSSOInfo.getLoginName());
						// Only one password is stored, chosen by the SSO isWeibo flag.
						if (piSSOInfo.isWeibo()) {
							mPref.setWeiboPassword(piSSOInfo.getWeiboPassword());
						} else {
							mPref.setPassword(piSSOInfo.getPassword());
						}
						loginUsePiSSOInfo(beginTime);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					tryRegister();
				}
			}
		};
	}

	private void loginUsePiSSOInfo(final long beginTime) {
		// Reads the values back from mPref; exactly one of password and weiboPassword is filled,
		// chosen by getWeiboLogin, and it is passed through NativeUtil.decrypt first.
		long userId = mPref.validUserId();
		String password = null;
		String weiboPassword = null;
		if (mPref.getWeiboLogin()) {
			weiboPassword = NativeUtil.decrypt(mPref.getWeiboPassword());
		} else {
			password = NativeUtil.decrypt(mPref.getPassword());
		}
		// Created on the calling thread, so the status codes posted by LoginRunnable are handled
		// there; case 3 clears mLoginFromPiSSO so that a later success leads to
		// AutoRegisterActivity.
		Handler loginHandler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
					// login succeeded
					case 1:
						handlerDelay(beginTime);
						break;
					// not logged in
					case 3:
						mLoginFromPiSSO = false;
						tryRegister();
						break;
					// network error
					case 4:
						loginFailedConfirm(beginTime);
						break;
					default:
						break;
				}
				super.dispatchMessage(msg);
			}
		};

		// The handler must be set before the thread starts so that the runnable can report back.
		Runnable loginRunnable = new LoginRunnable(userId, password, weiboPassword);
		((LoginRunnable) loginRunnable).setHandler(loginHandler);

		Thread loginThread = new Thread(loginRunnable);
		loginThread.start();
	}

	/**
	 * Retry reuses the original beginTime, so the minimum splash time counts from the first
	 * attempt; declining or cancelling closes this activity and any registered main activity.
	 */
	private void loginFailedConfirm(final long beginTime) {
		DialogConfirmTask dialogConfirmTask = new DialogConfirmTask(SplashActivity.this,
				getString(R.string.retry_auto_register), new Runnable() {
					public void run() {
						// Posted to the UI thread so that the new Handler in loginUsePiSSOInfo is
						// created there, whichever thread runs this Runnable.
						runOnUiThread(new Runnable() {

							public void run() {
								loginUsePiSSOInfo(beginTime);
							}
						});
					}
				}, new Runnable() {
					public void run() {
						if (GetcaiApplication.mainActivity != null) {
							GetcaiApplication.mainActivity.finish();
						}
						SplashActivity.this.finish();
					}
				});
		dialogConfirmTask.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				if (GetcaiApplication.mainActivity != null) {
					GetcaiApplication.mainActivity.finish();
				}
				SplashActivity.this.finish();
			}
		});
		dialogConfirmTask.show();
	}

	private void bindPiSSOService() {
		ivSplash.setVisibility(View.VISIBLE);
		ivSplash.setImageResource(R.drawable.splash_first);

		ivSplash.setVisibility(View.VISIBLE);
		// Offline shows NetworkDialog; when online, a missing picamera service or a false return
		// from bindService goes straight to registration.
		if (ApplicationUtil.isConnected()) {
			if (ServiceUtil.checkPicameraService()) {
				setPiSSOConnection();
				// Explicit package plus action, so the bind targets only that app's remote
				// service.
				Intent intent = new Intent("com.drarivex.picamera.service.RemoteService").setPackage("com.drarivex.picamera");
				// Bound through the application context; a false return means the system could not
				// bind.
				boolean flag = GetcaiApplication.mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
				if (!flag) {
					tryRegister();
				}
			} else {
				tryRegister();
			}
		} else {
			// Any exception while building or showing the dialog is swallowed, leaving the splash
			// on screen.
			try {
				NetworkDialog dialog = new NetworkDialog(this);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						if (GetcaiApplication.mainActivity != null) {
							GetcaiApplication.mainActivity.finish();
						}
						SplashActivity.this.finish();
					}
				});
				dialog.show();
			} catch (Exception e) {}
		}
	}

	private void register() {
		Runnable autoRegisterRunnable = new AutoRegisterRunnable(getApplicationContext());
		Thread t = new Thread(autoRegisterRunnable);
		// Captured before the thread starts, so the registration time counts toward the 1700 ms
		// splash.
		final long beginTime = System.currentTimeMillis();
		Handler handler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
					// registration started
					case 0:
						// The first attempt shows only the splash; a progress dialog appears only
						// after the user pressed retry.
						if (isTryRegister) {
							pdDialog = new ProgressDialog(SplashActivity.this, getString(R.string.please_wait), null);
							pdDialog.setCancelable(true);
							pdDialog.show();
						}
						break;
					// registration succeeded
					case 1:
						// SplashHandler later dismisses pdDialog and routes by mLoginFromPiSSO.
						handlerDelay(beginTime);
						break;
					// registration failed
					case 3:
						// Dismissed before offering a retry so that two dialogs do not stack.
						if (pdDialog != null) pdDialog.dismiss();
						try {
							DialogConfirmTask dialogComfirmTask = new DialogConfirmTask(SplashActivity.this,
									getString(R.string.retry_auto_register), new Runnable() {
										public void run() {

											runOnUiThread(new Runnable() {

												public void run() {
													// Marks the next attempt as a retry so that it shows
													// the progress dialog.
													isTryRegister = true;
													tryRegister();
												}
											});
										}
									}, new Runnable() {
										public void run() {
											if (GetcaiApplication.mainActivity != null) {
												GetcaiApplication.mainActivity.finish();
											}
											SplashActivity.this.finish();
										}
									});
							dialogComfirmTask.setOnCancelListener(new DialogInterface.OnCancelListener() {

								public void onCancel(DialogInterface dialog) {
									if (GetcaiApplication.mainActivity != null) {
										GetcaiApplication.mainActivity.finish();
									}
									SplashActivity.this.finish();
								}
							});
							dialogComfirmTask.show();
						} catch (Exception e) {}
						break;
					default:
						break;
				}
				super.dispatchMessage(msg);
			}
		};
		((AutoRegisterRunnable) autoRegisterRunnable).setHandler(handler);
		t.start();
	}

	/**
	 * Shared fallback: registers in the background when online, otherwise asks for a network with
	 * a dialog whose cancel closes the app screens.
	 */
	private void tryRegister() {
		if (ApplicationUtil.isConnected()) {
			register();
		} else {
			try {
				NetworkDialog dialog = new NetworkDialog(this);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						if (GetcaiApplication.mainActivity != null) {
							GetcaiApplication.mainActivity.finish();
						}
						SplashActivity.this.finish();
					}
				});
				dialog.show();
			} catch (Exception e) {}
		}
	}

	/**
	 * Runs on the main looper after the handlerDelay padding and performs the final navigation.
	 */
	private class SplashHandler implements Runnable {

		public void run() {
			if (pdDialog != null) {
				pdDialog.dismiss();
			}
			if (mLoginFromPiSSO) {
				toMainActivity();
			} else {
				toAutoRegisterActivity();
			}
		}
	}
}
