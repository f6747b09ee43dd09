package com.drarivex.android.ui.base;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.drarivex.android.R;

/**
 * Asks a question: OK runs okTask, the cancel button runs cancelTask; both close the dialog. The
 * back key only cancels (the caller's OnCancelListener).
 */
public class DialogConfirmTask extends CenterDialog {

	public DialogConfirmTask(Activity activity, String message, final Runnable okTask, final Runnable cancelTask) {
		super(activity);
		setContentView(R.layout.dialog_task_comfirm);
		setCanceledOnTouchOutside(false);
		((TextView) findViewById(R.id.tv_comfirm_message)).setText(message);
		findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (okTask != null) {
					okTask.run();
				}
			}
		});
		findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (cancelTask != null) {
					cancelTask.run();
				}
			}
		});
	}
}
