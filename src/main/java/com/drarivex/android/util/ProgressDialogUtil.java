/*
 * Holds one ProgressDialog built from the given context and message, applies the cancelable flag,
 * and forwards show, dismiss and the dismiss listener to it.
 */
package com.drarivex.android.util;

import android.content.Context;
import android.content.DialogInterface;

import com.drarivex.android.ui.base.ProgressDialog;

public class ProgressDialogUtil {
	
	private ProgressDialog progreeDialog;

	public ProgressDialogUtil(Context context, String msg, boolean isIndeterminate, boolean cancelable) {
		progreeDialog = new ProgressDialog(context,msg,null);
		progreeDialog.setCancelable(cancelable);
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		progreeDialog.setOnDismissListener(listener);
	}

	public void show() {
		progreeDialog.show();
	}

	public void dismiss() {
		
		progreeDialog.dismiss();
	}

}
