/*
 * Lets a signed-in user attach an email address to the account, and closes at once if the stored
 * user already has one. The address is typed into an auto-complete field and submitted by the
 * confirm button or the keyboard's Done action; both paths go through bindEmail. bindEmail checks
 * the format, then runs a BindEmailRunnable on the shared thread pool. Its status messages come
 * back through a Handler on the UI thread, which shows or dismisses a progress dialog, shows
 * toasts, and on success saves the email and finishes.
 */
package com.drarivex.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.drarivex.android.adapter.EmailAdapter;
import com.drarivex.android.ui.base.ProgressDialog;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.runnable.BindEmailRunnable;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;

public class BindEmailActivity extends Activity {

	private AutoCompleteTextView etEmail;

	private Button btnComfirm;

	/**
	 * Created lazily on the first status 0 message and then reused, so repeated attempts show the
	 * same dialog instance.
	 */
	private ProgressDialog pd;

	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_in_right,
				R.anim.activity_out_left);

		setContentView(R.layout.bind_email_activity);

		// The email stored on the saved user decides whether binding is needed; any non-empty
		// value counts as already bound.
		if (!StringUtil.isEmpty(AppSharedPreference.getInstance().getMyUser()
				.getEmail())) {
			Toast.makeText(this, R.string.email_is_already_binded,
					Toast.LENGTH_SHORT).show();
			finish();
		}

		initView();
		initListener();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_in_left,
				R.anim.activity_out_right);
	}

	private void initView() {
		// Kept in a field so the discard listener can hide the keyboard with the window token of
		// the clicked view.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		findViewById(R.id.discard).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// The keyboard is hidden before finishing, and the exit animation is set right
				// after finish so the screen slides out to the right.
				finish();
				overridePendingTransition(R.anim.activity_in_left,
						R.anim.activity_out_right);
			}
		});

		etEmail = (AutoCompleteTextView) findViewById(R.id.et_email);
		btnComfirm = (Button) findViewById(R.id.btn_comfirm);

		etEmail.setDropDownBackgroundResource(R.drawable.input_bottom_default);
		// EmailAdapter supplies the drop-down suggestions for the field, shown over the
		// input_bottom_default background.
		etEmail.setAdapter(new EmailAdapter(this));
	}

	private void initListener() {
		etEmail.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done action submits; returning false for any other action leaves it to
				// the default editor handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					bindEmail();
					handled = true;
				}
				return handled;
			}
		});

		btnComfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bindEmail();
			}
		});
	}

	private void bindEmail() {
		String email = etEmail.getText().toString();
		// Invalid input stops here with a toast, so no runnable is created and no network work
		// starts.
		if (!StringUtil.validEmail(email)) {
			Toast.makeText(this, R.string.email_parttern_error,
					Toast.LENGTH_SHORT).show();
			return;
		}

		BindEmailRunnable runnable = new BindEmailRunnable(email);
		// The Handler is built on the thread that calls bindEmail, which is the UI thread because
		// only view listeners call it, so every case below may touch views. Overriding
		// dispatchMessage handles each message directly.
		runnable.setHandler(new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				// Codes come from BindEmailRunnable: 0 shows the progress dialog; 1, 3 and 4
				// dismiss it and toast success, the email_is_running text or a network error. Any
				// other code is ignored.
				switch (msg.what) {
				case 4:
					if (pd != null && pd.isShowing())
						pd.dismiss();
					Toast.makeText(BindEmailActivity.this,
							R.string.network_or_connection_error,
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					if (pd != null && pd.isShowing())
						pd.dismiss();
					Toast.makeText(BindEmailActivity.this,
							R.string.bind_email_success, Toast.LENGTH_SHORT)
							.show();
					// Only a successful result writes the email into preferences, so a later
					// onCreate check finds it and closes the screen.
					AppSharedPreference.getInstance().setUserEmail(
							etEmail.getText().toString());
					finish();
					overridePendingTransition(R.anim.activity_in_left,
							R.anim.activity_out_right);
					break;
				case 3:
					if (pd != null && pd.isShowing())
						pd.dismiss();
					Toast.makeText(BindEmailActivity.this,
							R.string.email_is_running, Toast.LENGTH_SHORT)
							.show();
					break;
				case 0:
					if (pd == null) {
						pd = new ProgressDialog(BindEmailActivity.this,
								getString(R.string.please_wait), null);
						pd.setCancelable(true);
					}
					pd.show();
					break;
				}
			};
		});
		// The request runs off the UI thread; its results reach the screen only through the
		// handler set above.
		ThreadPoolUtil.getInstance().runTask(runnable);
	}
}
