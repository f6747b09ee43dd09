/*
 * Confirms deletion of the item shown in large view. OK acts only when that item is a Finance. It
 * fills in the local id from the row found by getId when the local id is 0, reloads the stored row
 * and deletes it through FinanceProvider. It then asks GetcaiApplication to run its edit-finance
 * task. When hosted by PicDetailActivity, it finishes that activity with RESULT_OK. In every case
 * the dialog then closes.
 */
package com.drarivex.android.ui.base;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.PicDetailActivity;
import com.drarivex.android.R;
import com.drarivex.android.db.FinanceProvider;
import com.pi.common.PiApplication;
import com.drarivex.android.model.Finance;
import com.pi.common.model.PiCommonInfo;

/**
 * 大图删除时弹出的对话框
 * 
 */

public class DialogPicDeleteComfirm extends CenterDialog {

	private View tvOk, tvCancel;
	private FinanceProvider mFinanceProvider;
	private Context mContext;
	private PiCommonInfo mPic;

	public DialogPicDeleteComfirm(Context context,PiCommonInfo pic) {
		super(context);
		mContext = context;
		mPic = pic;
		setContentView(R.layout.dialog_pic_delete_comfirm);

		mFinanceProvider = new FinanceProvider(PiApplication.piApplication
				.getDbHelper());

		initView();
	}

	private void initView() {
		tvOk = findViewById(R.id.tv_ok);
		tvCancel = findViewById(R.id.tv_cancel);

		tvCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dismiss();
			}
		});

		tvOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mPic instanceof Finance) {
					Finance finance = (Finance) mPic;
					// For example, a local id of 0 with getId 42 looks up the row for 42 and
					// copies that row's local id.
					if (finance.getLocalId() == 0 && finance.getId() != 0) {
						finance.setLocalId(mFinanceProvider
								.queryFinanceForFinancId(finance.getId())
								.getLocalId());
					}
					// The row is reloaded by local id so deleteFinance receives the stored record,
					// not the passed-in object.
					finance = mFinanceProvider.queryFinance(finance.getLocalId());
					mFinanceProvider.deleteFinance(finance);
					((GetcaiApplication)getContext().getApplicationContext()).doEditFinanceTask(getContext());
					if (mContext instanceof PicDetailActivity) {
						PicDetailActivity activity = (PicDetailActivity) mContext;
						// The result is set before finish so it is delivered to the activity that
						// started PicDetailActivity.
						activity.setResult(Activity.RESULT_OK);
						activity.finish();
						activity.overridePendingTransition(0,R.anim.slide_out_bottom_left);
					}
				}
					
				// Reached for any item type, so a non-Finance item just closes the dialog.
				dismiss();
			}

		});
	}

}
