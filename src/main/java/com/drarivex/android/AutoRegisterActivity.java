package com.drarivex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.drarivex.android.factory.WeiboLoginFactory;
import com.drarivex.android.ui.base.DialogEditPasswordAutoRegister;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.util.NativeUtil;

/**
 * Shown once after SplashActivity registered an account automatically: it shows the new id and
 * password, lets the user change the password or sign in with Weibo instead, and starts
 * MainActivity.
 */
public class AutoRegisterActivity extends Activity {

	private TextView tvPassword;
	private View pbPassword;
	private CheckBox cbxFollowGetcai;
	private WeiboLoginFactory weiboLoginFactory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GetcaiApplication.autoRegisterActivity = this;
		setContentView(R.layout.auto_register_activity);
		AppSharedPreference pref = AppSharedPreference.getInstance();

		((TextView) findViewById(R.id.tv_id)).setText(pref.getUserId());
		tvPassword = (TextView) findViewById(R.id.tv_password);
		pbPassword = findViewById(R.id.pb_password);
		// The password is stored encrypted; the dialog shows the new one here once it is saved.
		tvPassword.setText(NativeUtil.decrypt(pref.getPassword()));
		findViewById(R.id.ll_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogEditPasswordAutoRegister(AutoRegisterActivity.this, pbPassword, tvPassword,
						tvPassword.getText().toString()).show();
			}
		});

		cbxFollowGetcai = (CheckBox) findViewById(R.id.cbx_follow_getcai);
		findViewById(R.id.ll_follow_getcai).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cbxFollowGetcai.setChecked(!cbxFollowGetcai.isChecked());
			}
		});
		// A Weibo sign-in replaces this account; WeiboLoginFactory then opens the next screen and
		// finishes this one.
		findViewById(R.id.ll_import_from_weibo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				weiboLoginFactory = new WeiboLoginFactory(AutoRegisterActivity.this, false, true);
				weiboLoginFactory.setFollowGetcaiChecked(cbxFollowGetcai.isChecked());
				weiboLoginFactory.weiboLogin();
			}
		});

		// An existing user on a new phone logs in instead; LoginActivity then finishes this screen.
		findViewById(R.id.btn_change_user).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AutoRegisterActivity.this, LoginActivity.class));
			}
		});

		findViewById(R.id.btn_begin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AutoRegisterActivity.this, MainActivity.class));
				overridePendingTransition(R.anim.main_activity_in_zoom, R.anim.splash_slide_out_top);
				finish();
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

	@Override
	protected void onDestroy() {
		if (GetcaiApplication.autoRegisterActivity == this) {
			GetcaiApplication.autoRegisterActivity = null;
		}
		super.onDestroy();
	}
}
