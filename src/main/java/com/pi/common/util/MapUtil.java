package com.pi.common.util;

import android.content.Context;
import android.os.Bundle;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.Shop;
import com.pi.common.location.PiLocation;
import com.pi.common.model.PiCommonInfo;

/**
 * Which map to show, and positions for the Baidu map.
 */
public class MapUtil {

	private static final String GOOGLE_MAPS_LIBRARY = "com.google.android.maps";

	/** Whether the device has the Google maps library, so the Google map screens can run. */
	public static boolean checkGoogleMap() {
		String[] libraries = GetcaiApplication.mContext.getPackageManager().getSystemSharedLibraryNames();
		if (libraries != null)
			for (String library : libraries)
				if (GOOGLE_MAPS_LIBRARY.equals(library))
					return true;
		return false;
	}

	/** A rough box around China (lon 73.66..135.05, lat 3.86..53.55). */
	public static boolean isInChina(double lon, double lat) {
		return lon >= 73.66 && lon <= 135.05 && lat >= 3.86 && lat <= 53.55;
	}

	/**
	 * The record's shop position if it has one, else its own. Positions found with Google's
	 * location are GPS ones, which the Baidu map draws after converting them.
	 */
	public static GeoPoint getBaiduGeoPoint(PiCommonInfo pic) {
		if (pic instanceof Finance) {
			Finance finance = (Finance) pic;
			Shop shop = finance.getShop();
			if (shop != null && shop.getShopLat() != 0 && shop.getShopLon() != 0)
				return new GeoPoint((int) (shop.getShopLat() * 1E6), (int) (shop.getShopLon() * 1E6));
			if (finance.getLocationSource() == PiLocation.LocationSource.GOOGLE) {
				Bundle b = CoordinateConvert.fromWgs84ToBaidu(new GeoPoint((int) (pic.getLat() * 1E6), (int) (pic.getLon() * 1E6)));
				return CoordinateConvert.bundleDecode(b);
			}
		}
		return new GeoPoint((int) (pic.getLat() * 1E6), (int) (pic.getLon() * 1E6));
	}

	/** The app's one Baidu map manager, made and given the key on first use. */
	public static synchronized BMapManager getBaiduMapManager() {
		if (GetcaiApplication.BaiduMapManager == null) {
			Context context = GetcaiApplication.mContext;
			GetcaiApplication.BaiduMapManager = new BMapManager(context);
			GetcaiApplication.BaiduMapManager.init(context.getString(R.string.baidu_map_api_key), GetcaiApplication.myGeneralListener);
		}
		return GetcaiApplication.BaiduMapManager;
	}
}
