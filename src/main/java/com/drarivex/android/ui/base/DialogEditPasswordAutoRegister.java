/*
 * Lets the user replace a password with a new one typed into a single box. A length of 6 to 30
 * characters is required. If the new value differs from the old one, both go to an
 * EditPasswordRunnable, which runs on the shared thread pool. The handler given to that runnable
 * drives the caller's progress view `pb` and text view `tv`, so the result appears in those views,
 * not in the dialog. The soft keyboard is requested shortly after show and hidden on every
 * dismiss.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.R;
import com.pi.common.runnable.EditPasswordRunnable;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;

/**
 * 修改密码Dialog
 * 
 */

public class DialogEditPasswordAutoRegister extends CenterDialog {

	private EditText etPassword;
	private View tvOk, tvCancel;
	private InputMethodManager imm;
	private View pb;
	private TextView tv;
	/**
	 * Compared with the typed value to skip a no-op change, and passed to the runnable alongside
	 * the new one.
	 */
	private String oldPassword;
	
	public DialogEditPasswordAutoRegister(Context context, View pb, TextView tv, String oldPassword) {
		super(context);
		setContentView(R.layout.dialog_edit_password_autoregister);
		this.pb = pb;
		this.tv = tv;
		this.oldPassword = oldPassword;
		initView();
	}

	private void initView() {
		etPassword = (EditText) findViewById(R.id.et_password);
		tvOk = findViewById(R.id.tv_ok);
		tvCancel = findViewById(R.id.tv_cancel);

		tvOk.setOnClickListener(okClick);

		tvCancel.setOnClickListener(cancelClick);

		imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

	}

	/**
	 * A field rather than a local so the handler can read it when message 1 arrives; a later OK
	 * click overwrites it.
	 */
	private String newPassword;
	private View.OnClickListener okClick = new View.OnClickListener() {

		public void onClick(View v) {
			newPassword = etPassword.getText().toString();
			if (StringUtil.isEmpty(newPassword)) {
				Toast.makeText(getContext(), getContext().getString(R.string.new_password_empty_error), Toast.LENGTH_SHORT)
						.show();
			} else if (newPassword.length() < 6 || newPassword.length() > 30) {
				// The length bounds are inclusive: "abcde" (5 chars) lands here, while "abcdef"
				// (6) and a 30-char string pass.
				Toast.makeText(getContext(), getContext().getString(R.string.check_password_legth), Toast.LENGTH_SHORT)
						.show();
			} else {
				// When StringUtil.compareString reports the two passwords equal, no task is queued
				// and the dialog just closes.
				if (StringUtil.compareString(oldPassword, newPassword)) {
					dismiss();
				}else{
					EditPasswordRunnable editPasswordRunnable = new EditPasswordRunnable(newPassword, oldPassword, null);
					editPasswordRunnable.setHandler(new Handler(){
						
						public void dispatchMessage(Message msg) {
							// Message 0 shows the progress view. Message 1 hides it and puts the
							// new password into `tv`. Every other code only hides it.
							switch (msg.what) {
							case 0:
								pb.setVisibility(View.VISIBLE);
								break;
							case 1:
								pb.setVisibility(View.GONE);
								tv.setText(newPassword);
								break;
							case 4:
								pb.setVisibility(View.GONE);
								break;
							case 5:
								pb.setVisibility(View.GONE);
								break;
							default:
								pb.setVisibility(View.GONE);
								break;
							}
						}
				
					});
					ThreadPoolUtil.getInstance().runTask(editPasswordRunnable);
					// Closes right after queuing, without waiting for the result; `pb` and `tv`
					// belong to the caller and keep receiving updates.
					dismiss();
				}
				
			}

		}
	};

	private View.OnClickListener cancelClick = new View.OnClickListener() {

		public void onClick(View v) {
			dismiss();
		}
	};

	@Override
	public void dismiss() {
		// The keyboard is hidden before super.dismiss, while etPassword is still attached and has
		// a window token.
		imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
		super.dismiss();
	}

	@Override
	public void show() {
		super.show();
		// The keyboard request is posted 100 ms after super.show, giving the new window time to
		// attach before showSoftInput targets the box.
		etPassword.postDelayed(new Runnable() {

			@Override
			public void run() {
				imm.showSoftInput(etPassword, 0);
			}
		}, 100);
	}

}
