/*
 * Handler that runs a share-to-Weibo flow from message codes. Code 0 shows the cancelable progress
 * dialog, 3 dismisses it, and 1 passes the stored text and file name, with that same dialog, to
 * ShareWeiboUtil.sendWeibo; any other code is ignored.
 */
package com.drarivex.android.assist;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.drarivex.android.R;
import com.drarivex.android.ui.base.ProgressDialog;
import com.drarivex.android.weibo.ShareWeiboUtil;

public class SendWeiboHandler extends Handler {
	private Activity mActivity;
	private ProgressDialog pd;
	private String mFileName;
	private String mShareString;

	public SendWeiboHandler(Activity activity, String fileName, String shareString) {
		mActivity = activity;
		mFileName = fileName;
		mShareString = shareString;

		pd = new ProgressDialog(mActivity, mActivity.getString(R.string.please_wait), null);
		pd.setCancelable(true);
	};

	/**
	 * Overriding dispatchMessage instead of handleMessage bypasses message callbacks and any
	 * Handler.Callback, so every message goes through this switch.
	 */
	public void dispatchMessage(Message msg) {
		switch(msg.what){
		case 0 :
			pd.show();
			break;
		case 3:
			pd.dismiss();
			break;
		case 1 :
			ShareWeiboUtil shareWeiboUtil = new ShareWeiboUtil(mActivity, pd);
			shareWeiboUtil.sendWeibo(mShareString, mFileName, "", "");
			break;
		}
	};
}
