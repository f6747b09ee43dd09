/*
 * A screen for setting, changing or removing the local password kept in AppSharedPreference.
 * refresh() shows the open row when no password is stored, and the close and edit rows when one
 * is; it runs again after the edit dialog closes or the password is removed. If a password already
 * exists, a DialogPassword is shown at start, and the screen finishes unless that dialog reports a
 * correct entry when it is dismissed.
 */
package com.drarivex.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Toast;

import com.drarivex.android.ui.base.DialogEditPassword;
import com.drarivex.android.ui.base.DialogPassword;
import com.drarivex.android.ui.base.SwipeRightActivity;
import com.pi.common.preference.AppSharedPreference;
import com.drarivex.android.util.StringUtil;

public class LocalPasswordActivity extends SwipeRightActivity {

	private View btnOpen;
	private View btnClose;
	private View btnEdit;
	private View llOpen;
	private View llClose;
	private View llEdit;

	private AppSharedPreference mPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_password_activity);

		// Dims the content behind this window to a dim amount of 0.75.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().getAttributes().dimAmount = 0.75f;
		mPref = AppSharedPreference.getInstance();
		// initView() must run first, because refresh() and initClick() use the views it looks up.
		initView();
		refresh();
		initClick();
		if (!StringUtil.isEmpty(mPref.getLocalPassword())) {
			DialogPassword dialog = new DialogPassword(this, false);
			dialog.setCancelable(true);
			// Every dismissal is checked, including a cancel, since the dialog is cancelable.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					boolean isRight = ((DialogPassword) dialog)
							.getPasswordRight();
					if (!isRight) {
						finish();
					}
				}
			});
			dialog.show();
		}
	};

	@Override
	protected void onResume() {
		// Set before super.onResume() so the window spans the full screen height.
		getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		super.onResume();
	}

	private void initClick() {
		btnOpen.setOnClickListener(openClick);
		// Open and edit both show the same DialogEditPassword, and its dismissal triggers
		// refresh() so the visible rows follow the new state.
		btnEdit.setOnClickListener(openClick);
		btnClose.setOnClickListener(closeClick);
	}

	private OnClickListener openClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			DialogEditPassword dialog = new DialogEditPassword(
					LocalPasswordActivity.this);
			dialog.setOnDismissListener(refreshDismiss);
			dialog.show();
		}
	};

	private OnClickListener closeClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clears the stored password at once, then refresh() switches back to showing only the
			// open row.
			mPref.removeLocalPassword();
			Toast.makeText(getApplicationContext(),
					R.string.local_finance_no_longer_protected_by_password,
					Toast.LENGTH_SHORT).show();
			refresh();
		}
	};

	private DialogInterface.OnDismissListener refreshDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			refresh();
		}
	};

	private void refresh() {
		if (!StringUtil.isEmpty(mPref.getLocalPassword())) {
			llOpen.setVisibility(View.GONE);
			llClose.setVisibility(View.VISIBLE);
			llEdit.setVisibility(View.VISIBLE);
		} else {
			llOpen.setVisibility(View.VISIBLE);
			llClose.setVisibility(View.GONE);
			llEdit.setVisibility(View.GONE);
		}
	}

	private void initView() {
		initTouchView();
		btnOpen = findViewById(R.id.btn_open_local_password);
		btnClose = findViewById(R.id.btn_close_local_password);
		btnEdit = findViewById(R.id.btn_edit_local_password);

		llOpen = findViewById(R.id.ll_open_local_password);
		llClose = findViewById(R.id.ll_close_local_password);
		llEdit = findViewById(R.id.ll_edit_local_password);
		findViewById(R.id.discard).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
