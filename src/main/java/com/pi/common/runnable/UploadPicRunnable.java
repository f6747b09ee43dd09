/*
 * Checks the local finance database for records in the create or update lists. When there are any
 * and a listener is set, it asks the listener to sync. It sends no handler messages, and errors
 * are only logged.
 */
package com.pi.common.runnable;

import android.content.Context;

import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.util.LogUtil;
import com.pi.common.PiApplication;

/**
 * 启动时检查是否有未上传的记录（含图片），有则交给监听器开始同步
 */
public class UploadPicRunnable extends BaseRunnable {

	private Context context;
	private UploadPicListener uploadPicListener;

	public UploadPicRunnable(Context context) {
		this.context = context;
	}

	public void setUploadPicListener(UploadPicListener listener) {
		this.uploadPicListener = listener;
	}

	@Override
	public void run() {
		try {
			FinanceProvider financeProvider = new FinanceProvider(PiApplication.piApplication.getDbHelper());
			if (uploadPicListener != null
					&& (financeProvider.getCreateList().size() > 0 || financeProvider.getUpdateList().size() > 0)) {
				uploadPicListener.uploadPic(context);
			}
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
		}
	}
}
