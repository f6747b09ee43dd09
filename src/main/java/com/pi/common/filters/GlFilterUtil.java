package com.pi.common.filters;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;

import com.drarivex.android.GetcaiApplication;

/**
 * Whether the camera's real-time GL filters can run on this device.
 */
public class GlFilterUtil {

	/** Real-time filters need OpenGL ES 2.0 and Android 4.0 (ICS) or later. */
	public static boolean checkRealTimeFilterSupport() {
		if (Build.VERSION.SDK_INT < 14)
			return false;
		ActivityManager am = (ActivityManager) GetcaiApplication.mContext.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		return info != null && info.reqGlEsVersion >= 0x20000;
	}
}
