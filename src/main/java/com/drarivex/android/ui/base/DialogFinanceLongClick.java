/*
 * Shows view, edit and delete choices for a long-pressed list item. A tap records one choice and
 * closes the dialog, and the caller reads it through getAction after dismissal.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.view.View;

import com.drarivex.android.R;

/**
 * 拍得列表长按后的对话框
 * 
 */

public class DialogFinanceLongClick extends CenterDialog {

	/**
	 * The values are 1, 2 and 3; 0 means nothing was chosen.
	 */
	public static final int ActionView = 1;// 查看
	public static final int ActionEdit = ActionView + 1;// 编辑
	public static final int ActionDelete = ActionEdit + 1;// 删除

	private int action;

	public DialogFinanceLongClick(Context context) {
		super(context);
		setContentView(R.layout.dialog_finance_long_click);

		findViewById(R.id.tv_view).setOnClickListener(click);
		findViewById(R.id.tv_edit).setOnClickListener(click);
		findViewById(R.id.tv_delete).setOnClickListener(click);
	}

	private View.OnClickListener click = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_view:
				action = ActionView;
				break;

			case R.id.tv_edit:
				action = ActionEdit;
				break;

			case R.id.tv_delete:
				action = ActionDelete;
				break;

			default:
				action = 0;
				break;
			}
			dismiss();
		}
	};

	public void show() {
		// Reset on each show, so closing without a tap reads as 0 rather than the previous choice.
		action = 0;
		super.show();
	}

	public int getAction() {
		return action;
	}
}
