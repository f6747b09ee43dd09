// Stand-in for the Baidu map SDK 1.x CoordinateConvert: WGS-84 (GPS) and GCJ-02 (China's offset grid) positions to
// Baidu's BD-09, with the published approximation formulas. Results travel in a Bundle, as the callers expect.
package com.baidu.mapapi;

import android.os.Bundle;

public class CoordinateConvert {
	private static final String KEY_LAT = "y";
	private static final String KEY_LON = "x";
	private static final double X_PI = Math.PI * 3000.0 / 180.0;
	// Krasovsky 1940 ellipsoid, used by the GCJ-02 offset
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	public static Bundle fromGcjToBaidu(GeoPoint gcj) {
		double[] bd = gcjToBd(gcj.getLatitudeE6() / 1E6, gcj.getLongitudeE6() / 1E6);
		return toBundle(bd[0], bd[1]);
	}

	public static Bundle fromWgs84ToBaidu(GeoPoint wgs) {
		double[] gcj = wgsToGcj(wgs.getLatitudeE6() / 1E6, wgs.getLongitudeE6() / 1E6);
		double[] bd = gcjToBd(gcj[0], gcj[1]);
		return toBundle(bd[0], bd[1]);
	}

	public static GeoPoint bundleDecode(Bundle bundle) {
		if (bundle == null)
			return null;
		return new GeoPoint((int) Math.round(bundle.getDouble(KEY_LAT) * 1E6), (int) Math.round(bundle.getDouble(KEY_LON) * 1E6));
	}

	private static Bundle toBundle(double lat, double lon) {
		Bundle b = new Bundle();
		b.putDouble(KEY_LAT, lat);
		b.putDouble(KEY_LON, lon);
		return b;
	}

	private static double[] gcjToBd(double lat, double lon) {
		double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
		return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
	}

	private static double[] wgsToGcj(double lat, double lon) {
		// outside China no offset is applied
		if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271)
			return new double[] { lat, lon };
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lon + dLon };
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
