/*
 * Static helpers that report network state, read the app version and log memory figures.
 * isConnect, the no-argument isConnected and isConnectedType all funnel into isConnected(Context),
 * and getAppVersionCode delegates to getAppVersionNum. The version, memory and no-argument
 * connectivity helpers read GetcaiApplication.mContext, so that field must be set before they are
 * called.
 */
package com.drarivex.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.drarivex.android.GetcaiApplication;

public class ApplicationUtil {
	/** 网络状态 */
	public enum NetworkType {
		Wifi, /* wifi网络 */
		ThirdG, /* 数据连接 */
		NoConnect; /* 无连接 */
	}
	public static boolean isConnect(Context context){
		return isConnected(context) != NetworkType.NoConnect;
	}
	public static NetworkType isConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A missing active network or one that is not yet connected both count as NoConnect.
		if (info == null || !info.isConnected()) {
			return NetworkType.NoConnect;
		}
		// Any connected network other than Wi-Fi, such as mobile data, is reported as ThirdG.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.Wifi : NetworkType.ThirdG;
	}
	public static boolean isConnected() {
		return isConnect(GetcaiApplication.mContext);
	}
	public static NetworkType isConnectedType(Context context) {
		return isConnected(context);
	}
	public static int getAppVersionCode() {
		return getAppVersionNum();
	}
	public static String getAppVersionName() {
		String versionName = "";
		try {
			PackageManager pm = GetcaiApplication.mContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(
					GetcaiApplication.mContext.getPackageName(), 0);
			versionName = pi.versionName;
			// A null or empty version name becomes an empty string.
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			// The exception is logged, and the method returns whatever versionName held at that
			// point: an empty string if the lookup failed.
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}
	
	public static int getAppVersionNum() {
		int versionNum = 0;
		try {
			PackageManager pm = GetcaiApplication.mContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(
					GetcaiApplication.mContext.getPackageName(), 0);
			versionNum = pi.versionCode;
		} catch (Exception e) {
			// If the package lookup fails, the exception is logged and 0 is returned.
			Log.e("VersionInfo", "Exception", e);
		}
		return versionNum;
	}
	
	public static void displayBriefMemory() {  
        ActivityManager activityManager = (ActivityManager) GetcaiApplication.mContext  
                .getSystemService(Context.ACTIVITY_SERVICE);  
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();  
        activityManager.getMemoryInfo(info);  
        // Shifting right by 10 divides the byte count by 1024, so 2097152 bytes is logged as
        // 2048k.
        Log.i("memory", "系统剩余内存:" + (info.availMem >> 10) + "k");  
        Log.i("memory", "系统是否处于低内存运行："+info.lowMemory);  
        Log.i("memory", "当系统剩余内存低于" + (info.threshold >> 10) + "k时就看成低内存运行");  
    }
}
