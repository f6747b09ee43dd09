/*
 * Handles exceptions no thread caught: prints the stack trace into an in-memory stream, logs the
 * text to Android's log and LogUtil's record, then kills the current process.
 */
package com.drarivex.android.exception;

import android.util.Log;

import com.drarivex.android.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * 
 * @Description::异常处理
 * 
 */
public class UEHandler implements Thread.UncaughtExceptionHandler {



	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ByteArrayOutputStream baos = null;
		PrintStream ps = null;
		try {
			baos = new ByteArrayOutputStream();
			ps = new PrintStream(baos);
			ex.printStackTrace(ps);
			byte[] data = baos.toByteArray();
			String strError=new String(data);
			data = null;
			Log.e(toString(), strError);
			LogUtil.recordException(this.toString(), strError);
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
			// Runs only if formatting or logging threw; that failure is recorded and the process
			// is left running.
			LogUtil.recordException(this.toString(), e);
		} finally {
			try {
				if (ps != null)
					ps.close();

				if (baos != null)
					baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
