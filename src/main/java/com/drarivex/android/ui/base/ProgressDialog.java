/*
 * Shows a message beside a spinner in a CenterDialog: the constructor inflates progress_dialog,
 * turns off cancel by outside touch and fills the message view, which setMessage can change later.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.drarivex.android.R;

/**
 * A centred spinner with a message. The back key cancels it unless setCancelable(false).
 */
public class ProgressDialog extends CenterDialog {

	private TextView tvMessage;

	public ProgressDialog(Context context, String message, DialogInterface.OnCancelListener cancelListener) {
		super(context);
		setContentView(R.layout.progress_dialog);
		setCanceledOnTouchOutside(false);
		// The view must be found before setMessage runs on the next line.
		tvMessage = (TextView) findViewById(R.id.tv_message);
		setMessage(message);
		if (cancelListener != null) {
			setOnCancelListener(cancelListener);
		}
	}

	public void setMessage(String message) {
		tvMessage.setText(message);
	}
}
