/*
 * Centred confirm dialog that records which button closed it: OK sets toSend to true and Cancel to
 * false. Each show() resets it to false, so a dismissal by any other means reads as not sending.
 * Read getToSend after the dialog is dismissed.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.view.View;

import com.drarivex.android.R;

public class ResendCommentComfirmDialog extends CenterDialog {
	private View tvCancel;
	private View tvOK;
	private Boolean toSend = false;

	public ResendCommentComfirmDialog(Context context) {
		super(context);
		setContentView(R.layout.resend_comment_comfirm_dialog);
		initView();
	}

	private void initView() {
		tvCancel = findViewById(R.id.tv_cancel);
		tvOK = findViewById(R.id.tv_ok);

		tvCancel.setOnClickListener(cancelClick);
		tvOK.setOnClickListener(okClick);
	}

	private View.OnClickListener cancelClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			toSend = false;
			dismiss();
		}
	};

	private View.OnClickListener okClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			toSend = true;
			dismiss();
		}
	};

	@Override
	public void show() {
		toSend = false;
		super.show();
	}

	public boolean getToSend() {
		return toSend;
	}
}
