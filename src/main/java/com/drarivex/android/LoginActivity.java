/*
 * Signs a user in with an all-digit number or an email plus a password, or hands off to
 * WeiboLoginFactory. login() resolves an email to a numeric id on a pool thread and then runs
 * LoginRunnable on that same thread, and loginHandler receives its result codes. On success
 * loginHandler writes the new account to AppSharedPreference, clears the old profile fields and
 * starts GetAccountProfileRunnable. profileHandler then ends the flow by either resetting the
 * application or opening MainActivity. userId and password are written on the pool thread and read
 * in the handlers.
 */
package com.drarivex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.drarivex.android.adapter.EmailAdapter;
import com.drarivex.android.factory.WeiboLoginFactory;
import com.drarivex.android.ui.base.ProgressDialog;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;
import com.drarivex.api.GetUseridAPI;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.runnable.GetAccountProfileRunnable;
import com.pi.common.runnable.LoginRunnable;
import com.pi.common.util.NativeUtil;
import com.pi.common.util.ThreadPoolUtil;

/**
 * Logs in with the 得财号 or the email and the password, or with Weibo. Opened from More's "change
 * user" (is_reset_user: the old user's data goes and the main screen restarts) or on a new phone.
 */
public class LoginActivity extends Activity {

	private AutoCompleteTextView etAccount;
	private EditText etPassword;
	private ProgressDialog pd;
	private WeiboLoginFactory weiboLoginFactory;
	/**
	 * Read from the is_reset_user extra and false when that is absent; it is passed to
	 * WeiboLoginFactory and chooses how profileHandler ends.
	 */
	private boolean isResetUser;

	/**
	 * Volatile because the pool thread writes it and loginHandler reads it on the main thread.
	 */
	private volatile long userId;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		isResetUser = getIntent().getBooleanExtra("is_reset_user", false);

		etAccount = (AutoCompleteTextView) findViewById(R.id.et_user_email_edit);
		etPassword = (EditText) findViewById(R.id.et_password_edit);
		etAccount.setAdapter(new EmailAdapter(this));

		findViewById(R.id.btn_signin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.ll_weibo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				weiboLoginFactory = new WeiboLoginFactory(LoginActivity.this, isResetUser);
				weiboLoginFactory.weiboLogin();
			}
		});
		findViewById(R.id.tv_forget_password).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
				String account = etAccount.getText().toString().trim();
				// Only a valid email is handed to the reset screen, so a typed number is not
				// prefilled.
				if (StringUtil.validEmail(account))
					intent.putExtra(PiSetting.INTENT_REF.EMAIL_PASS_VALUE_TAG, account);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (weiboLoginFactory != null) {
			weiboLoginFactory.OnActivityResult(requestCode, resultCode, data);
		}
	}

	private void login() {
		final String account = etAccount.getText().toString().trim();
		password = etPassword.getText().toString();
		// An empty account or password stops before the dialog shows or any network call is made.
		if (StringUtil.isEmpty(account) || StringUtil.isEmpty(password)) {
			Toast.makeText(this, R.string.login_status_null_username_or_password, Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog is built on the first attempt and reused for later ones.
		if (pd == null) {
			pd = new ProgressDialog(this, getString(R.string.logining), null);
			pd.setCancelable(true);
		}
		pd.show();
		// An email is turned into the 得财号 first; LoginRunnable takes the number.
		ThreadPoolUtil.getInstance().runTask(new Runnable() {
			@Override
			public void run() {
				try {
					// All-digit input is taken as the number itself, e.g. "10086" becomes 10086,
					// and anything else is looked up. Digits too long for a long make parseLong
					// throw, which is reported as code 4.
					userId = account.matches("\\d+") ? Long.parseLong(account) : new GetUseridAPI(account).getUserid();
				} catch (Exception e) {
					LogUtil.recordException(toString(), e);
					loginHandler.sendEmptyMessage(4);
					return;
				}
				// A lookup giving 0 or less means no such account and sends code 2.
				if (userId <= 0) {
					loginHandler.sendEmptyMessage(2);
					return;
				}
				LoginRunnable login = new LoginRunnable(userId, password, null);
				login.setHandler(loginHandler);
				// run() is called directly, so the login runs on this same pool thread.
				login.run();
			}
		});
	}

	/**
	 * 1 logged in, 2 no such email, 3 wrong password, 4 network error. LoginRunnable stores no
	 * account, so on success the new one is stored here and its profile replaces the old user's.
	 */
	private Handler loginHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what == 1) {
				AppSharedPreference pref = AppSharedPreference.getInstance();
				// The new id and encrypted password replace the old account, and the old Weibo,
				// name, email, avatar, gender and account hash are cleared before the profile
				// fetch fills them in for the new user.
				pref.setUserId(Long.toString(userId));
				pref.setPassword(NativeUtil.encrypt(password));
				pref.setWeiboLogin(false);
				pref.setWeiboUid(0);
				pref.setUserName(null);
				pref.setUserEmail(null);
				pref.setUserAvatar(null);
				pref.setUserGender(0);
				GetcaiApplication.spUtil.setAccountHash("");
				GetAccountProfileRunnable profile = new GetAccountProfileRunnable();
				profile.setHandler(profileHandler);
				ThreadPoolUtil.getInstance().runTask(profile);
				return;
			}
			if (pd != null)
				pd.dismiss();
			// Codes 2 and 3 get their own texts; 4 and any other code show the network error.
			int text = msg.what == 2 ? R.string.login_status_invalid_username
					: msg.what == 3 ? R.string.login_status_invalid_password : R.string.network_or_connection_error;
			Toast.makeText(LoginActivity.this, text, Toast.LENGTH_SHORT).show();
		}
	};

	private Handler profileHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// 0 is the start; a failed fetch still goes on, the Me page fetches again.
			if (msg.what == 0)
				return;
			if (pd != null)
				pd.dismiss();
			// drops the cached user so it is read again from the stored account
			GetcaiApplication.doSetUser(null);
			if (isResetUser) {
				((GetcaiApplication) getApplication()).clearOldUserData();
				GetcaiApplication.resetApplication(LoginActivity.this);
				return;
			}
			startActivity(new Intent(LoginActivity.this, MainActivity.class));
			// AutoRegisterActivity sets this field in its onCreate, so when login started there
			// that screen is closed too and is not left under MainActivity.
			if (GetcaiApplication.autoRegisterActivity != null) {
				GetcaiApplication.autoRegisterActivity.finish();
			}
			finish();
		}
	};
}
