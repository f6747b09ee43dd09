/*
 * Shows a dimmed reset-password screen where the user types or picks an email, which can be
 * prefilled from an intent extra. A valid address disables the confirm button and is passed to
 * SendmailResetpwdRunnable on the shared thread pool. The runnable reports back through a Handler,
 * whose codes 0, 1, 3 and 4 drive the progress dialog, the success dialog and the error toasts,
 * all sharing the pd field. onCreate must call initView before initListener, because initListener
 * uses the views that initView looks up.
 */
package com.drarivex.android;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.drarivex.android.adapter.EmailAdapter;
import com.drarivex.android.ui.base.DialogResetPasswordEmailSent;
import com.drarivex.android.ui.base.ProgressDialog;
import com.drarivex.android.ui.base.SwipeRightActivity;
import com.pi.common.runnable.SendmailResetpwdRunnable;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;

public class ResetPasswordActivity extends SwipeRightActivity {

	private AutoCompleteTextView etEmail;
	private Button btnReset;
	private ProgressDialog pd;
	/**
	 * Stays null when the intent carries no extras.
	 */
	private String intentEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_in_right,
				R.anim.activity_out_left);
		setContentView(R.layout.reset_password_activity);
		// FLAG_DIM_BEHIND is what makes the dimAmount of 0.75 set on the next line take effect.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().getAttributes().dimAmount = 0.75f;
		if (getIntent().getExtras() != null) {
			intentEmail = getIntent().getExtras().getString(
					PiSetting.INTENT_REF.EMAIL_PASS_VALUE_TAG);
		}
		initView();
		initListener();

		if (!StringUtil.isEmpty(intentEmail)) {
			etEmail.setText(intentEmail);
		}
	}

	/**
	 * 设置Activity退出时的动画
	 */
	@Override
	public void finish() {
		// The transition set right after super.finish() replaces the default close animation with
		// the mirror of the one used in onCreate.
		super.finish();
		// 设置退出和进入的动画
		overridePendingTransition(R.anim.activity_in_left,
				R.anim.activity_out_right);
	}

	@Override
	protected void onResume() {
		// The height is set before super.onResume(), so the window attributes already say
		// MATCH_PARENT when the activity resumes.
		getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		super.onResume();
	}

	private void initView() {
		initTouchView();
		findViewById(R.id.discard).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						ResetPasswordActivity.this.finish();
					}
				});
		etEmail = (AutoCompleteTextView) findViewById(
				R.id.et_user_email_edit);
		etEmail.setDropDownBackgroundResource(R.drawable.input_bottom_default);
		btnReset = (Button) findViewById(R.id.btn_comfirm);
	}

	private void initListener() {
		etEmail.setAdapter(new EmailAdapter(this));
		btnReset.setOnClickListener(resetPasswordClick);
	}

	private OnClickListener resetPasswordClick = new OnClickListener() {

		@Override
		public void onClick(View v) {

			String email = etEmail.getText().toString();
			if (StringUtil.validEmail(email)) {
				// Blocks repeat submissions while a request runs; handler cases 1, 3 and 4 make
				// the button clickable again.
				btnReset.setClickable(false);
				sendEmailRestPwd(email);
			} else {
				Toast.makeText(ResetPasswordActivity.this.getApplicationContext(), R.string.email_parttern_error, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void sendEmailRestPwd(final String email) {
		SendmailResetpwdRunnable reset = new SendmailResetpwdRunnable(email);
		// The no-arg Handler binds to the looper of the thread running onClick, the main thread,
		// so the dialog and toast work in dispatchMessage happens there.
		reset.setHandler(new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				// 开始发送
				case 0:
					pd = new ProgressDialog(ResetPasswordActivity.this,
							getString(R.string.please_wait), null);
					pd.setCancelable(false);
					pd.show();
					break;
				// 发送成功
				case 1:
					// pd is null if no code 0 has arrived in this activity.
					if (pd != null) {
						pd.dismiss();
					}
					DialogResetPasswordEmailSent dialog = new DialogResetPasswordEmailSent(ResetPasswordActivity.this,email);
					// Closing the success dialog also closes this activity.
					dialog.setOnDismissListener(new OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
					dialog.show();
					btnReset.setClickable(true);
					break;
				// 邮箱未注册
				case 3:
					if (pd != null) {
						pd.dismiss();
					}
					btnReset.setClickable(true);
					// Error toasts use the application context, so they do not depend on this
					// activity staying alive.
					Toast.makeText(GetcaiApplication.mContext,R.string.email_not_in_getcai,Toast.LENGTH_SHORT).show();
					break;
				// 网络或连接错误
				case 4:
					if (pd != null) {
						pd.dismiss();
					}
					btnReset.setClickable(true);
					Toast.makeText(GetcaiApplication.mContext,R.string.network_or_connection_error,Toast.LENGTH_SHORT).show();
 					break;
				default:
					if (pd != null) {
						pd.dismiss();
					}
					break;
				}
			}
		});
		// Only queues the work; results come back through the handler above.
		ThreadPoolUtil.getInstance().runTask(reset);
	}

}
