/*
 * Centered confirmation dialog that shows a message with OK and cancel controls. Each internal
 * listener forwards the click to the caller's listener when one was given, then dismisses. A null
 * listener therefore just closes the dialog.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drarivex.android.R;

public class AlertDialog extends CenterDialog {

	private View tvOk;
	private View tvCancel;
	private TextView tvMessage;

	private View.OnClickListener cancelClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mCancel != null) {
				mCancel.onClick(v);
			}
			dismiss();
		}
	};

	private View.OnClickListener okClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mOk != null) {
				mOk.onClick(v);
			}
			dismiss();
		}
	};

	private View.OnClickListener mCancel;
	private View.OnClickListener mOk;

	public AlertDialog(Context context, String message,
			View.OnClickListener ok, View.OnClickListener cancel) {
		super(context);
		setContentView(R.layout.dialog_task_comfirm);
		mOk = ok;
		mCancel = cancel;
		// initView has to run before the message is set, because tvMessage is only looked up
		// there.
		initView();
		tvMessage.setText(message);
	}

	private void initView() {
		tvOk = findViewById(R.id.tv_ok);
		tvCancel = findViewById(R.id.tv_cancel);
		tvMessage = (TextView) findViewById(R.id.tv_comfirm_message);

		tvOk.setOnClickListener(okClick);
		tvCancel.setOnClickListener(cancelClick);
	}

}
