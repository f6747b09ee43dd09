package com.pi.common.util;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.util.LogUtil;
import com.pi.common.api.AddCmLogApi;

import java.io.File;
import java.io.FileInputStream;

/**
 * Sends the client's logs to the server, in the background.
 */
public class SystemLogUtil {

	/** The crash log UEHandler writes through LogUtil. */
	private static final String EXCEPTION_LOG = "exception.txt";
	/** Only the end of a long crash log is sent. */
	private static final int MAX_LOG_LENGTH = 20000;

	/** Sends a short client event ("b" start, "e" exit). */
	public static void sendCmLog(final String log) {
		ThreadPoolUtil.getInstance().runTask(new Runnable() {
			public void run() {
				send(log);
			}
		});
	}

	/** Uploads the crash log, and deletes it once the server has it. */
	public static void sendUEHandler() {
		ThreadPoolUtil.getInstance().runTask(new Runnable() {
			public void run() {
				File file = new File(LogUtil.dir, EXCEPTION_LOG);
				if (!file.exists() || file.length() == 0)
					return;
				String log;
				try {
					byte[] data = new byte[(int) file.length()];
					FileInputStream in = new FileInputStream(file);
					try {
						int off = 0, n;
						while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
							off += n;
					} finally {
						in.close();
					}
					log = new String(data, "UTF-8");
				} catch (Exception e) {
					return;
				}
				if (log.length() > MAX_LOG_LENGTH)
					log = log.substring(log.length() - MAX_LOG_LENGTH);
				if (send(log))
					file.delete();
			}
		});
	}

	private static boolean send(String log) {
		try {
			new AddCmLogApi(GetcaiApplication.mContext, log).handleHttpPost();
			return true;
		} catch (Exception e) {
			LogUtil.recordException("cmlog", e);
			return false;
		}
	}
}
