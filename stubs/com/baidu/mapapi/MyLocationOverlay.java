// Stand-in for the Baidu map SDK 1.x MyLocationOverlay: follows the device position from Android's LocationManager
// (GPS and network providers), converted to Baidu coordinates, and draws it as a dot.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager mLocationManager;
	private final MapView mMapView;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GeoPoint mMyLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mMapView = mapView;
	}

	/** Starts listening; true if some provider is enabled. */
	public boolean enableMyLocation() {
		boolean enabled = false;
		if (mLocationManager == null)
			return false;
		for (String provider : PROVIDERS) {
			try {
				if (!mLocationManager.isProviderEnabled(provider))
					continue;
				Location last = mLocationManager.getLastKnownLocation(provider);
				if (last != null && mMyLocation == null)
					onLocationChanged(last);
				mLocationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
				enabled = true;
			} catch (SecurityException e) {
				// no location permission
			} catch (IllegalArgumentException e) {
				// provider unknown on this device
			}
		}
		return enabled;
	}

	public void disableMyLocation() {
		if (mLocationManager != null)
			mLocationManager.removeUpdates(this);
	}

	public GeoPoint getMyLocation() {
		return mMyLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		GeoPoint wgs = new GeoPoint((int) Math.round(location.getLatitude() * 1E6), (int) Math.round(location.getLongitude() * 1E6));
		mMyLocation = CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(wgs));
		mMapView.postInvalidate();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mMyLocation == null)
			return;
		Point p = mapView.getProjection().toPixels(mMyLocation, null);
		float r = 6 * mapView.getResources().getDisplayMetrics().density;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.argb(60, 30, 110, 230));
		canvas.drawCircle(p.x, p.y, r * 2.5f, mPaint);
		mPaint.setColor(Color.rgb(30, 110, 230));
		canvas.drawCircle(p.x, p.y, r, mPaint);
	}
}
