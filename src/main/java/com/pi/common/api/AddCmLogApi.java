/*
 * Posts one client log entry to the log endpoint as a logged-in form call, tagging it with this
 * build's cm_id as a decimal string.
 */
package com.pi.common.api;

import android.content.Context;

import com.pi.common.PiCommonSetting;
import com.pi.common.http.PiUrl;

/**
 * 客户端日志（ping、启动、退出）
 */
public class AddCmLogApi extends PostFormApi {

	public AddCmLogApi(Context context, String log) {
		super(true, PiUrl.API_CM_LOG, "log", log, "cm_id", Integer.toString(PiCommonSetting.APP_CM_TYPE.get()));
		setContext(context);
	}
}
