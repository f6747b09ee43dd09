package com.drarivex.android.util;

import com.drarivex.android.location.LocationUtil;

/**
 * Distances between two positions; the arithmetic lives in LocationUtil.
 */
public class DistanceUtil {

	/** Metres. */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		return LocationUtil.getDistance(lat1, lon1, lat2, lon2);
	}

	/** "340m" under 1 km, else whole km, e.g. "2km". */
	public static String getDistanceString(double lat1, double lon1, double lat2, double lon2) {
		return LocationUtil.getDistanceString(lat1, lon1, lat2, lon2);
	}
}
