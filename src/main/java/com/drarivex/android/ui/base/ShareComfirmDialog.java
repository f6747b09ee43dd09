/*
 * Asks the user to confirm sharing a finance item, with a Cancel and an OK button. show takes two
 * flags that hide or reveal a "private" notice and a "no photo" notice before the dialog appears.
 * Each button records the answer in toShare and closes the dialog. A touch outside leaves toShare
 * false, so callers read getToShare after dismissal.
 */
package com.drarivex.android.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.drarivex.android.R;

public class ShareComfirmDialog extends Dialog {

	private Window mWindow;

	private View tvPrivate;
	private View tvNoPhoto;
	private View tvCancel;
	private View tvOK;

	/**
	 * Reset to false by every show and set true only by OK.
	 */
	private Boolean toShare = false;

	private View.OnClickListener cancelClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			toShare = false;
			dismiss();
		}
	};

	private View.OnClickListener okClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			toShare = true;
			dismiss();
		}
	};

	public ShareComfirmDialog(Context context) {
		super(context, R.style.tipsDialog);
		setCanceledOnTouchOutside(true);
		mWindow = getWindow();

		mWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		setContentView(R.layout.dialog_comfirm_to_share_finance);
		initView();
	}

	public Boolean getToShare() {
		return toShare;
	}

	private void initView() {
		tvPrivate = findViewById(R.id.tv_private);
		tvNoPhoto = findViewById(R.id.tv_no_photo);
		tvCancel = findViewById(R.id.tv_cancel);
		tvOK = findViewById(R.id.tv_ok);

		tvCancel.setOnClickListener(cancelClick);
		tvOK.setOnClickListener(okClick);
	}

	/**
	 * Each notice shows only when its condition fails. For example, show(false, true) shows the
	 * private notice and hides the no-photo one.
	 */
	public void show(boolean notPrivate, boolean hasPhoto) {
		toShare = false;
		if (notPrivate) {
			tvPrivate.setVisibility(View.GONE);
		} else {
			tvPrivate.setVisibility(View.VISIBLE);
		}

		if (hasPhoto) {
			tvNoPhoto.setVisibility(View.GONE);
		} else {
			tvNoPhoto.setVisibility(View.VISIBLE);
		}
		super.show();
	}
}
