/*
 * Tells whether the device runs API level 14 or later.
 */
package com.pi.common.image.cache;

import android.os.Build;

public class Utils {

	public static boolean hasICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
