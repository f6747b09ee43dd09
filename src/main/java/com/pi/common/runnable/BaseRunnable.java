package com.pi.common.runnable;

import android.os.Handler;
import android.os.Message;

/**
 * A job run on a worker thread that reports to the Handler it was given: obtainMessage(what[, obj])
 * sends a message to that handler (nothing when none is set).
 */
public abstract class BaseRunnable implements Runnable {

	private volatile Handler mHandler;

	public Handler getHandler() {
		return mHandler;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	protected void obtainMessage(int what) {
		Handler handler = mHandler;
		if (handler != null) {
			handler.obtainMessage(what).sendToTarget();
		}
	}

	protected void obtainMessage(int what, Object obj) {
		Handler handler = mHandler;
		if (handler != null) {
			handler.obtainMessage(what, obj).sendToTarget();
		}
	}
}
