/*
 * Lets the user change the password by typing the old one and a new one twice, or recover it by
 * email or Weibo. checkStates runs on every resume and shows only the recovery buttons the stored
 * user can use, with backgrounds and padding to match. The save button checks the input locally
 * before sending an EditPasswordRunnable to the thread pool. EditPasswordHandler turns that
 * runnable's status codes into a progress dialog, toasts and finish. The Weibo flow is started for
 * a result and closes this screen when it reports success.
 */
package com.drarivex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.drarivex.android.ui.base.DialogResetPasswordComfirm;
import com.drarivex.android.ui.base.ProgressDialog;
import com.drarivex.android.ui.base.SwipeRightActivity;
import com.pi.common.model.PiUser;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.runnable.EditPasswordRunnable;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;
import com.pi.common.weibo.WeiboUtil;

public class EditPasswordActivity extends SwipeRightActivity {

	private Button btnSave;
	private EditText etOldPassword;
	private EditText etNewPassword;
	private EditText etCheckPassword;
	/**
	 * Message shown only when neither email nor Weibo recovery is available.
	 */
	private View tvNoEmailOrWeibo;

	private Button btnWeibo;
	private Button btnEmail;

	private ProgressDialog pd;

	/**
	 * Padding in pixels for the recovery buttons, worked out once from 9 dip when the class is
	 * initialised.
	 */
	private static final int btnPadding = ImageManageUtil.dip2pix(9.0f);
	/**
	 * Request code for the Weibo recovery screen, matched in onActivityResult.
	 */
	private static final int ForgetPasswordCode = 22332;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.activity_in_right,
				R.anim.activity_out_left);

		setContentView(R.layout.edit_passsword_activity);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Dims the activity behind this window to 75%.
		getWindow().getAttributes().dimAmount = 0.75f;
		initView();
		initClick();
	}

	@Override
	protected void onResume() {
		getWindow().getAttributes().height = WindowManager.LayoutParams.FILL_PARENT;
		super.onResume();
		// Re-checked on every resume, so the buttons reflect an email or Weibo link added while
		// this screen was in the background.
		checkStates();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful Weibo recovery closes this screen; a cancel or any other request code
		// leaves it open.
		if (requestCode == ForgetPasswordCode
				&& resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	private void initView() {
		initTouchView();
		btnSave = (Button) findViewById(R.id.btn_save);
		etOldPassword = (EditText) findViewById(R.id.et_old_password);
		etNewPassword = (EditText) findViewById(R.id.et_new_password);
		etCheckPassword = (EditText) findViewById(R.id.et_check_password);
		tvNoEmailOrWeibo = findViewById(R.id.tv_no_email_or_weibo);
		btnEmail = (Button) findViewById(R.id.btn_email);
		btnWeibo = (Button) findViewById(R.id.btn_weibo);

		findViewById(R.id.discard).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void checkStates() {
		PiUser myUser = (PiUser) AppSharedPreference.getInstance().getMyUser();
		// Weibo recovery needs both a positive stored Weibo uid and a true result from
		// WeiboUtil.checkSSO.
		boolean isWeiboEnabled = myUser.getWeiboUid() > 0
				&& WeiboUtil.checkSSO();
		boolean isEmailEnabled = !StringUtil.isEmpty(myUser.getEmail());
		if (isWeiboEnabled) {
			btnWeibo.setVisibility(View.VISIBLE);
			// When both buttons show, they stack as one group with email on top and Weibo at the
			// bottom; a lone button uses the single background.
			if (isEmailEnabled) {
				btnWeibo.setBackgroundResource(R.drawable.input_bottom_selector);
			} else {
				btnWeibo.setBackgroundResource(R.drawable.input_single_selector);
			}
		} else {
			btnWeibo.setVisibility(View.GONE);
		}

		if (isEmailEnabled) {
			btnEmail.setVisibility(View.VISIBLE);
			if (isWeiboEnabled) {
				btnEmail.setBackgroundResource(R.drawable.input_top_selector);
			} else {
				btnEmail.setBackgroundResource(R.drawable.input_single_selector);
			}
		} else {
			btnEmail.setVisibility(View.GONE);
		}

		if (!isEmailEnabled && !isWeiboEnabled) {
			tvNoEmailOrWeibo.setVisibility(View.VISIBLE);
		} else {
			tvNoEmailOrWeibo.setVisibility(View.GONE);
		}

		// Padding is set after the backgrounds, because setting a background can replace a view's
		// padding with the drawable's own padding.
		btnEmail.setPadding(btnPadding, btnPadding, btnPadding, btnPadding);
		btnWeibo.setPadding(btnPadding, btnPadding, btnPadding, btnPadding);
	}

	private void initClick() {
		btnWeibo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditPasswordActivity.this,
						EditPasswordWithWeiboActivity.class);
				// Started for a result so onActivityResult can close this screen after recovery.
				EditPasswordActivity.this.startActivityForResult(intent,
						ForgetPasswordCode);
			}
		});

		btnEmail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new DialogResetPasswordComfirm(EditPasswordActivity.this)
						.show();
			}
		});

		btnSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String oldPassword = etOldPassword.getText().toString();
				String newPassword = etNewPassword.getText().toString();
				String checkPassword = etCheckPassword.getText().toString();
				// Checks run in order and stop at the first failure: old equals new, new is empty,
				// new length outside 6 to 30, then confirmation mismatch. For example, both fields
				// empty fails the first check, not the empty-password one, and a five-character
				// new password fails the length check.
				if (oldPassword.equals(newPassword)) {
					Toast.makeText(EditPasswordActivity.this,
							getString(R.string.check_password_old),
							Toast.LENGTH_SHORT).show();
				} else {
					if (StringUtil.isEmpty(newPassword)) {
						Toast.makeText(EditPasswordActivity.this,
								getString(R.string.new_password_empty_error),
								Toast.LENGTH_SHORT).show();
					} else {
						if (newPassword.length() < 6 || newPassword.length() > 30) {
							Toast.makeText(EditPasswordActivity.this,
									getString(R.string.check_password_legth),
									Toast.LENGTH_SHORT).show();
						} else {
							if (newPassword.equals(checkPassword)) {
								// The runnable gets the new password first, then the old one, with
								// null as the third argument.
								EditPasswordRunnable runnable = new EditPasswordRunnable(
										newPassword, oldPassword, null);
								runnable.setHandler(new EditPasswordHandler());
								ThreadPoolUtil.getInstance().runTask(runnable);
							} else {
								Toast.makeText(EditPasswordActivity.this,
										getString(R.string.check_password),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Runs on the UI thread, because it is built inside a click listener. Any earlier dialog is
	 * dismissed before a new one is made.
	 */
	private class EditPasswordHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			// Status 0 means the request started; a fresh cancelable loading dialog replaces any
			// previous one.
			case 0:
				if (pd != null) {
					pd.dismiss();
				}
				pd = new ProgressDialog(EditPasswordActivity.this,
						getString(R.string.message_loading), null);
				pd.setCancelable(true);
				pd.show();
				break;
			case 1:
				if (pd != null) {
					pd.dismiss();
				}
				Toast.makeText(EditPasswordActivity.this,
						R.string.edit_password_success, Toast.LENGTH_SHORT)
						.show();
				// Success closes this screen through the overridden finish, so the exit animation
				// plays.
				finish();
				break;
			case 4:
				Toast.makeText(EditPasswordActivity.this,
						R.string.network_or_connection_error,
						Toast.LENGTH_SHORT).show();
				if (pd != null) {
					pd.dismiss();
				}
				break;
			// Status 5 shows the invalid-password message and leaves the screen open for another
			// try.
			case 5:
				Toast.makeText(EditPasswordActivity.this,
						R.string.login_status_invalid_password,
						Toast.LENGTH_SHORT).show();
				if (pd != null) {
					pd.dismiss();
				}
				break;
			// Any other status only dismisses the dialog, with no message.
			default:
				if (pd != null) {
					pd.dismiss();
				}
				break;
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_in_left,
				R.anim.activity_out_right);
	}
}
