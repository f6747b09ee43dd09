/*
 * Tracks the device location through one instance created when the class loads. That instance
 * registers for updates from the best enabled provider and keeps the best fix by age, accuracy and
 * provider. getLocation returns that fix or falls back to the last known GPS or network position.
 * Static helpers compute distances, format them for display, and step a map's zoom toward a span.
 */
package com.drarivex.android.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;

public class LocationUtil {
	private static final LocationUtil m_instance = new LocationUtil();
	
	/**
	 * Updates arrive at most every 2000 ms or every 10 m of movement.
	 */
	private long LOCATION_MIN_TIME = 2000;
	private float LOCATION_MIN_DISTANCE = 10;
	
	private LocationManager locationManager;
	private LocationListener locationListener;
	private Location currentBestLocation;
	private Location newLication;
	/**
	 * Window in milliseconds, here 2000, inside which two fixes are compared by accuracy rather
	 * than by age alone.
	 */
	private long TWO_MINUTES = 2000;

	
	private LocationUtil(){
		locationManager = getLocationManager();
		SetLocationListener();
		registerLocationListener();
	}
	
	public static LocationUtil getInstance(){
		return m_instance;
	}

	/**
	 * Below max zoom / 2 + 2 it zooms straight in to that level and ignores the spans; a max of 18
	 * gives 11, so from zoom 8 it zooms in three times. Otherwise it takes one step: in if the
	 * larger point span is under half the smaller map span, out if it exceeds that map span.
	 */
	public static void slowZoomToSpan(MapView mapView, int latSpan, int lonSpan) {

		MapController Ctrl = mapView.getController();

		int minZoom = mapView.getMaxZoomLevel() / 2 + 2;

		if (mapView.getZoomLevel() < minZoom) {
			for (int i = mapView.getZoomLevel(); i < minZoom; i++) {
				Ctrl.zoomIn();
			}
			return;
		}

		int pointSpan = Math.max(latSpan, lonSpan);
		int mapSpan = Math.min(mapView.getLatitudeSpan(),
				mapView.getLongitudeSpan());

		if (pointSpan < (mapSpan / 2)) {
			Ctrl.zoomIn();
		} else if (pointSpan > (mapSpan)) {
			Ctrl.zoomOut();
		}
	}

	public boolean getLocationEnabled() {
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return true;
		}
		return false;
	}

	private void SetLocationListener() {
		locationListener = new LocationListener() {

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
			public void onLocationChanged(Location location) {
				if (isBetterLocation(location, currentBestLocation)) {
					currentBestLocation = location;
				}
				LogUtil.recordLocationLog("update", location);
			}
		};
	}

	/**
	 * Registers nothing if no enabled provider matches the criteria.
	 */
	public void registerLocationListener() {
		String locationProviders = getBestProvider(locationManager);
		if (!StringUtil.IsEmpty(locationProviders)) {
			locationManager.requestLocationUpdates(locationProviders, LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, locationListener);
		}
	}
	
	public void removeLocationListener(){
		if(locationManager != null){
			locationManager.removeUpdates(locationListener);
		}
	}

	private LocationManager getLocationManager() {
		return (LocationManager) GetcaiApplication.mContext
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Asks for a fine, low-power provider that may cost money, limited to enabled providers;
	 * returns null if none fits.
	 */
	private String getBestProvider(LocationManager locMan) {
		Criteria getCaiCri = new Criteria();
		getCaiCri.setAccuracy(Criteria.ACCURACY_FINE);
		getCaiCri.setAltitudeRequired(false);
		getCaiCri.setBearingRequired(false);
		getCaiCri.setCostAllowed(true);
		getCaiCri.setPowerRequirement(Criteria.POWER_LOW);
		String result = locMan.getBestProvider(getCaiCri, true);

		return result;
	}

	/**
	 * Age decides first, then accuracy, which is a radius, so smaller is better. For example, a
	 * fix 1000 ms newer with accuracy 150 against 30 is 120 worse; that is not over 200, so it
	 * wins only if it comes from the same provider.
	 */
	private boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		if (currentBestLocation == null) {
			return true;
		}

		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificatlyNewer = timeDelta > TWO_MINUTES;
		boolean isSigenificatlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		if (isSignificatlyNewer) {
			return true;
		} else if (isSigenificatlyOlder) {
			return false;
		}

		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
				.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccyrate = accuracyDelta < 0;
		boolean isSignificantyLessAccurate = accuracyDelta > 200;

		boolean isFormSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());

		if (isMoreAccyrate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantyLessAccurate
				&& isFormSameProvider) {
			return true;
		}
		return false;
	}

	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}

		return provider1.equals(provider2);
	}

	/**
	 * Seeds currentBestLocation with the last known fix, so later updates are compared against it;
	 * returns null when nothing is known.
	 */
	public Location getLocation() {
		Location result = null;
		if (currentBestLocation == null) {
			result = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(result == null){
				result = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} else {
			result = currentBestLocation;
		}

		currentBestLocation = result;

		return result;
	}

	/**
	 * Uses the platform's ellipsoid distance; the result is in metres.
	 */
	public static double getDistance(double lat1, double lon1, double lat2,
			double lon2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		return (double)results[0];
	}

	/**
	 * Under 1 km the result is metres truncated to tens, so 0.4567 km becomes 450m; otherwise it
	 * is whole kilometres truncated, so 3.9 becomes 3km.
	 */
	public static String getDistanceString(double lat1, double lon1,
			double lat2, double lon2) {
		double dis = getDistanceNoLocation(lat1, lon1, lat2, lon2);
		String distance;
		if (dis < 1) {
			distance = Integer.toString((int) (dis * 100) * 10) + "m";
		} else {
			distance = Integer.toString((int) dis) + "km";
		}

		return distance;
	}

	/**
	 * Spherical law of cosines, returning kilometres: degrees times 60 give nautical miles, times
	 * 1.1515 give statute miles, and times 1.609344 give km.
	 */
	private static double getDistanceNoLocation(double lat1, double lon1,
			double lat2, double lon2) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
				+ Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
				* Math.cos(deg2rad(theta));
		// Clamping keeps rounding from pushing the cosine past ±1, where acos would return NaN, as
		// can happen for identical points.
		dist = Math.acos(Math.max(-1.0, Math.min(1.0, dist)));
		dist = rad2deg(dist);
		double miles = dist * 60 * 1.1515 * 1.609344;
		return miles;
	}

	private static double deg2rad(double degree) {
		return (degree / 180.0 * Math.PI);
	}

	private static double rad2deg(double radian) {
		return (radian * 180.0 / Math.PI);
	}
}
